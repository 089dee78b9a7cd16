/*
 * Gives each distinct non-null value a unique int ID, counting up from Integer.MIN_VALUE. A hash
 * map from values to IDs is kept alongside an IntMap from IDs back to values.
 */
package edu.melnerix.ling.puce.data;

import java.util.HashMap;
import java.util.Map;

public class InternTable<A>
{
  public static class CapacityExceededException extends Exception
  { public CapacityExceededException()
    { super("Capacity exceeded"); }
  }
  protected int   lastUsedID;
  protected Map<A,Integer> a2i;
  protected IntMap<A>      i2a;

  public InternTable()
  {   lastUsedID  = Integer.MIN_VALUE;
      a2i         = new HashMap<A,Integer>();
      i2a         = new IntMap<A>();
  }

  /**
   * Returns the existing ID or hands out the next one; once the counter reaches Integer.MAX_VALUE,
   * new values are refused, so that value is never issued.
   */
  public int getID( A a ) throws IllegalArgumentException
  , CapacityExceededException
  {
    if( null == a )
        throw new java.lang.IllegalArgumentException();
    Integer i = a2i.get(a);
    if( null == i )
    { if( lastUsedID == Integer.MAX_VALUE )
          throw new CapacityExceededException();
        int j = lastUsedID;
        lastUsedID++;
        a2i.put( a, j );
        i2a.put( j, a );
        return j;
    }
    return i.intValue();
  }

  public Integer lookupID( A a )
  {
    return a2i.get(a);
  }

  public A fromID( int i )
  {
    return i2a.get(i);
  }

  /**
   * Every ID below the counter has already been issued.
   */
  public boolean isValidID( int i )
  { return i < lastUsedID;
  }
}
