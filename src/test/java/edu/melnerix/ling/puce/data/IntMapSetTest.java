/*
 * Tests IntMap, IntSet and InternTable. It checks iteration in signed ascending order across the
 * whole int range, in-place difference and chained delete, that a clone keeps its own elements,
 * and ids handed out from Integer.MIN_VALUE upward.
 */
package edu.melnerix.ling.puce.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

public class IntMapSetTest {

  /**
   * Includes both int extremes and their neighbours, where ordering by subtraction would overflow.
   */
  static final int[] MIXED = { 5, Integer.MIN_VALUE, -3, Integer.MAX_VALUE, 0, Integer.MIN_VALUE + 1, -1, 12 };
  static final List<Integer> ASCENDING =
    Arrays.asList(Integer.MIN_VALUE, Integer.MIN_VALUE + 1, -3, -1, 0, 5, 12, Integer.MAX_VALUE);

  @Test
  public void mapsAndSetsIterateInSignedAscendingOrder() {
    IntMap<String> map = new IntMap<String>();
    IntSet set = new IntSet();
    for(int x : MIXED) { map.insert(x, "v" + x); set.insert(x); }
    List<Integer> keys = new ArrayList<Integer>();
    for(Map.Entry<Integer,String> e : map) {
      keys.add(e.getKey());
      assertEquals("v" + e.getKey(), e.getValue());
    }
    assertEquals(ASCENDING, keys);
    List<Integer> elems = new ArrayList<Integer>();
    for(int x : set) elems.add(x);
    assertEquals(ASCENDING, elems);
    assertEquals(8, map.size());
    assertEquals(8, set.size());
    assertEquals("v-3", map.get(-3));
    assertNull(map.get(4));
    // An equal value under a second key stays in values(); a HashSet of the same ints is equal.
    map.insert(4, "v5");
    assertEquals(9, map.values().size());
    assertTrue(set.equals(new HashSet<Integer>(ASCENDING)));
  }

  @Test
  public void differenceAndDeleteChangeTheSetInPlace() throws Exception {
    IntSet set = new IntSet();
    for(int x : MIXED) set.insert(x);
    IntSet copy = set.clone();
    // The constructor seeds one element and insert returns the set for chaining; 7 is not in the
    // set, so only three elements are removed, leaving 5.
    IntSet removed = new IntSet(Integer.MIN_VALUE).insert(0).insert(12).insert(7);
    assertSame(set, set.difference(removed));
    assertEquals(5, set.size());
    assertFalse(set.contains(Integer.MIN_VALUE));
    assertTrue(set.contains(-3));
    // Deleting the absent 99 changes nothing, so four elements remain.
    set.delete(-3).delete(99);
    assertEquals(Arrays.asList(Integer.MIN_VALUE + 1, -1, 5, Integer.MAX_VALUE), Arrays.asList(set.toArray()));
    // The clone keeps every element.
    assertEquals(8, copy.size());
    assertTrue(set.isSubsetOf(copy));
    assertTrue(copy.difference(copy.clone()).isEmpty());
  }

  @Test
  public void internTableHandsOutIdsFromMinValueAndGivesWordsBack() throws Exception {
    InternTable<String> it = new InternTable<String>();
    // Ids are handed out from Integer.MIN_VALUE in order of first request, and a repeated request
    // returns the same id.
    assertEquals(Integer.MIN_VALUE, it.getID(""));
    assertEquals(Integer.MIN_VALUE + 1, it.getID("dog"));
    assertEquals(Integer.MIN_VALUE, it.getID(""));
    assertEquals("dog", it.fromID(Integer.MIN_VALUE + 1));
    // lookupID gives null for an unknown word and assigns no id, which is why Integer.MIN_VALUE +
    // 2 is still invalid below.
    assertNull(it.lookupID("cat"));
    assertTrue(it.isValidID(Integer.MIN_VALUE + 1));
    assertFalse(it.isValidID(Integer.MIN_VALUE + 2));
  }
}
