/*
 * Keeps a mutable set of ints as an immutable big-endian Patricia tree whose nodes are an empty
 * node, a single-element leaf, or a branch holding a shared prefix, the one bit where its two
 * halves differ, and two subtrees. The outer set holds the current root and swaps in a rebuilt
 * root on each change, so an update copies only the path from the root to the touched leaf and
 * clones share structure. Static bit helpers steer lookups, inserts, deletes and differences. An
 * explicit stack in the iterator walks leaves from left to right. The element count is cached and
 * recomputed lazily after changes.
 */
package edu.melnerix.ling.puce.data;

import edu.melnerix.ling.puce.util.ButCloneIsSupportedError;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * The Set methods that take an Object accept only Integer values; any other object is reported
 * absent rather than rejected.
 */
public class IntSet
  implements Cloneable, Set<Integer>, Iterable<Integer>
  // Big Endian Patricia Tree
{
  // use of mask = the largest power of two of the xor of our subtrees.
  private static enum Tag { NIL, TIP, BIN };
  /**
   * Insert, delete and difference never modify the receiver; they return the node to use in its
   * place, which may be the receiver itself, the shared empty node or a new subtree.
   */
  private static abstract class IntSet_
    implements Iterable<Integer>
  {
    protected abstract Tag    getTag();
    protected abstract boolean    isEmpty();
    protected abstract long       trueSize();
    protected abstract boolean    member    ( int  x  );
    protected abstract IntSet_    insert    ( int  x  );
    protected abstract IntSet_    delete    ( int  x  );
    protected abstract IntSet_    difference( IntSet_ that  );
    protected abstract boolean   isSubsetOf( IntSet_ that  );
    public    abstract IntSetIterator       iterator  (  );
  }

  private static final class Nil
    extends IntSet_
  { private Nil (  ) { super(); }
    protected        Tag        getTag    (  ) { return Tag.NIL; }
    protected        boolean    isEmpty    (  ) { return true; }
    protected        long       trueSize  (  ) { return 0; }
    protected        boolean    member    ( int x  )
    { return false; }
    protected        IntSet_    insert    ( int x  )
    { return new Tip(x); }
    protected        IntSet_    delete    ( int x  )
    { return this; }
    protected        IntSet_    difference( IntSet_ that  )
    { return this; }
    protected        boolean   isSubsetOf( IntSet_ that  )
    { return true; }
    public           IntSetIterator       iterator  (  )
    { return new IntSetIterator(this); }
    @Override
    public boolean equals( Object o )
    { return o instanceof Nil; }
    @Override
    public int hashCode(  )
    { return 0; }
    /**
     * One shared instance stands for every empty tree, and it is what delete and difference hand
     * back when nothing remains.
     */
    public static final Nil  THE_NIL = new Nil();
  }

  private static final class Tip
    extends IntSet_
  { private final int        elem;
    protected Tip(int x) { super(); elem = x; }
    protected        Tag        getTag    (  ) { return Tag.TIP; }
    protected        boolean    isEmpty    (  ) { return false; }
    protected        long       trueSize  (  ) { return 1; }
    protected        boolean    member    ( int  x    )
    { return x == elem; }
    /**
     * Inserting a different value builds a two-leaf branch through join, which places the leaves
     * by the highest bit where they differ.
     */
    protected        IntSet_    insert    ( int  x    )
    { return x == elem ? new Tip(x) : Bin.join( x, new Tip(x), elem, this ); }
    protected        IntSet_    delete    ( int  x    )
    { return x == elem ? Nil.THE_NIL : this; }
    protected        IntSet_    difference( IntSet_ that    )
    { assert null != that;
      // The lone element either survives untouched or is removed entirely, leaving the shared
      // empty node.
      return that.member(elem) ? Nil.THE_NIL : this; }
    protected        boolean   isSubsetOf( IntSet_ that    )
    { assert null != that; return that.member(elem); }
    public           IntSetIterator       iterator  (    )
    { return new IntSetIterator(this); }
    @Override
    public boolean equals( Object o )
    { if( o instanceof Tip )
       return elem == ((Tip)o).elem;
      return false; }
    @Override
    public int hashCode(  )
    { return elem; }
  }

  private static final class Bin
    extends IntSet_
  { private final int        prefix;
    private final int        mask;
    private final IntSet_    left;
    private final IntSet_    right;
    protected Bin( int p, int m, IntSet_ l, IntSet_ r )
    { super(); assert null != l; assert null != r;
      prefix = p; mask = m; left = l; right = r; }
    /**
     * For p1 = 5 (binary 101) and p2 = 7 (binary 111), branchMask gives 2, the prefix is mask(5,
     * 2) = 4, and because bit 2 of 5 is clear, t1 goes left and t2 goes right.
     */
    protected static Bin      join( int p1, IntSet_ t1
                                  , int p2, IntSet_ t2
                                  )
    { assert null != t1; assert null != t2;
      int m; int p;
      m = IntSet.branchMask( p1, p2 ); p = IntSet.mask( p1, m );
      return IntSet.zero(p1, m)
        ? new Bin(p, m, t1, t2)
        : new Bin(p, m, t2, t1); }
    /**
     * Collapses a branch whose child became empty into the other child, so no branch is left with
     * an empty child.
     */
    protected static IntSet_ bin( int p, int m
                                , IntSet_ l, IntSet_ r
                                )
    { assert null != l; assert null != r;
      return r.isEmpty() ? l : l.isEmpty() ? r : new Bin(p, m, l, r); }
    protected        Tag        getTag    (  ) { return Tag.BIN; }
    protected        boolean    isEmpty    (  ) { return false; }
    protected        long       trueSize  (  )
    { return left.trueSize() + right.trueSize(); }
    /**
     * A value whose bits above the mask differ from the prefix cannot lie in this subtree, so the
     * lookup stops without descending.
     */
    protected        boolean    member    ( int  x    )
    { return IntSet.nomatch( x, prefix, mask )
        ? false
        : IntSet.zero(x, mask) ? left.member(x) : right.member(x); }
    /**
     * A value outside the prefix becomes a sibling of this whole branch under a new, higher
     * branch; otherwise only the child on the value's side is rebuilt and the other child is
     * shared.
     */
    protected        IntSet_    insert    ( int  x    )
    { return IntSet.nomatch( x, prefix, mask )
        ? join( x, new Tip(x), prefix, this )
        : IntSet.zero(x, mask)
          ? new Bin(prefix, mask, left.insert(x), right)
          : new Bin(prefix, mask, left, right.insert(x)); }
    /**
     * Only the child on the value's side is rebuilt, and bin removes this branch if that child
     * empties.
     */
    protected        IntSet_    delete    ( int  x    )
    { return IntSet.nomatch( x, prefix, mask )
        ? this
        : IntSet.zero(x, mask)
          ? bin( prefix, mask, left.delete(x), right )
          : bin( prefix, mask, left, right.delete(x) ); }
    /**
     * If this branch splits on a higher bit, only the child on the other tree's side can lose
     * elements. If the other tree splits higher, this branch is subtracted from whichever child of
     * the other could overlap. Equal masks and prefixes subtract the children pairwise. Any
     * remaining case means the two trees share no elements.
     */
    protected        IntSet_    difference( IntSet_ that   )
    { assert null != that;
      switch( that.getTag() )
      { case NIL:
         return this;
        case TIP:
         return delete( ((Tip)that).elem );
        case BIN:
         { Bin dat = (Bin)that;
           if( IntSet.shorter(mask, dat.mask) )
            { return IntSet.nomatch(dat.prefix, prefix, mask)
               ? this
               : IntSet.zero(dat.prefix, mask)
                 ? bin( prefix, mask, left.difference(dat), right )
                 : bin( prefix, mask, left, right.difference(dat) );
            }
           else if( IntSet.shorter(dat.mask, mask) )
            { return IntSet.nomatch(prefix, dat.prefix, dat.mask)
               ? this
               : IntSet.zero(prefix, dat.mask)
                 ? difference(dat.left)
                 : difference(dat.right);
            }
           else if( prefix == dat.prefix )
            { return bin
                ( prefix, mask
                , left.difference(dat.left)
                , right.difference(dat.right)
                );
            }
           return this;
         }
        default:
         throw new Error("Impossible constructor");
      }
    }
    /**
     * A branch has two non-empty children and so at least two elements, which rules out a leaf or
     * empty node as a superset. A branch splitting on a higher bit holds elements that differ
     * above the other's mask, so it cannot fit inside the other.
     */
    protected        boolean    isSubsetOf( IntSet_ that  )
    { if( that instanceof Bin )
       { Bin dat = (Bin)that;
         return IntSet.shorter(mask, dat.mask)
           ? false
           : IntSet.shorter(dat.mask, mask)
             ? IntSet.match(prefix, dat.prefix, dat.mask)
               && ( IntSet.zero(prefix, dat.mask)
                  ? isSubsetOf(dat.left)
                  : isSubsetOf(dat.right)
                  )
             : prefix == dat.prefix
               && left.isSubsetOf(dat.left) && right.isSubsetOf(dat.right);
       }
      return false; }
    @Override
    public boolean equals( Object o )
    { if( o instanceof Bin )
       { Bin that = (Bin)o;
         return this.prefix == that.prefix && this.mask == that.mask
             && this.left.equals(that.left) && this.right.equals(that.right);
       }
      return false; }
    /**
     * Adds up the leaf hashes, so the result is the int-overflowing sum of the elements.
     */
    @Override
    public int hashCode(  )
    { return left.hashCode() + right.hashCode(); }
    /**
     * A root splitting on the sign bit has mask 0x80000000, which is negative as an int, and
     * prefix zero, with non-negatives on the left. Visiting the right child first therefore yields
     * negative values before non-negative ones.
     */
    public           IntSetIterator       iterator  (  )
    { return prefix == 0 && mask < 0
        ? new IntSetIterator(right).push(left)
        : new IntSetIterator(left).push(right);
    }
  }

  /**
   * here is the subtree being descended and context holds the right siblings still to visit. The
   * stack frames never change, so a clone continues independently from the same position.
   */
  public static final class IntSetIterator
    implements    Iterator<Integer>
    ,             Cloneable
  { private static final class Stack
    { private final IntSet_ head;
      private final Stack  tail;
      protected Stack( IntSet_ hd, Stack tl )
      { assert null != hd; head = hd; tail = tl; }
    }
    private Stack    context;
    private IntSet_ here;
    protected IntSetIterator(IntSet_ root)
    { assert null != root; context = null; here = root; }
    private IntSetIterator push(IntSet_ hd)
    { assert null != hd; context = new Stack(hd, context); return this; }
    @Override
    public IntSetIterator clone(  )
    { try {
          return (IntSetIterator) super.clone();
      } catch(CloneNotSupportedException err) {
          throw new ButCloneIsSupportedError(err);
      }
    }
    @Override
    public boolean          hasNext    (  )
    { if( here.isEmpty() ) { assert null == context; return false; }
      return true; }
    public int              nextInt    (  ) throws NoSuchElementException
    { while( true )
      { switch( here.getTag() )
         { case NIL:
            throw new NoSuchElementException();
           case TIP:
            { int x = ((Tip)here).elem;
              // After a leaf the next pending sibling is popped; with none left, the iterator ends
              // on the empty node.
              if( null == context ) { here = Nil.THE_NIL; }
              else { here = context.head; context = context.tail; }
              return x;
            }
           case BIN:
            { Bin bin = (Bin)here;
              // The right child is pushed before descending left so that it is visited only after
              // the whole left subtree.
              push(bin.right); here = bin.left;
            }
           continue;
           default:
            throw new Error("Impossible constructor");
         }
      } }
    @Override
    public Integer          next       (  )
    { return nextInt(  ); }
    @Override
    public void             remove     (  )
    throws UnsupportedOperationException
    { throw new UnsupportedOperationException(  ); }
  }
  /**
   * A clear branch bit sends a value to the left child.
   */
  private static final boolean zero(int x, int m) { return 0 == (x&m); }
  private static final boolean nomatch(int x, int p, int m) { return mask(x,m) != p; }
  private static final boolean match  (int x, int p, int m) { return mask(x,m) == p; }
  /**
   * Masks are compared as unsigned so that the sign bit 0x80000000 ranks above every other bit; a
   * larger mask means a shorter shared prefix, nearer the root.
   */
  private static final boolean shorter(int m1, int m2) { return (m1 & 0xFFFFFFFFL) > (m2 & 0xFFFFFFFFL); }
  /**
   * Keeps only the bits above m: for m = 8 the keep pattern is ...11110000, so 45 (binary 101101)
   * becomes 32.
   */
  private static final int     mask   (int x, int m) { return (x & (~(m-1) ^ m)); }
  /**
   * Smears the highest differing bit downward and then isolates it: 5 ^ 7 = 2 smears to 3, and 3 ^
   * 1 = 2.
   */
  private static final int     branchMask(int p1, int p2)
  { int x = p1 ^ p2;
    x |= x >>> 1; x |= x >>> 2; x |= x >>> 4; x |= x >>> 8; x |= x >>> 16;
    return x ^ (x >>> 1);
  }

  private IntSet_ self;
  /**
   * A value of -1 marks the count unknown; trueSize refills it by walking the whole tree.
   */
  private long    sizeCache;
  public IntSet() { self = Nil.THE_NIL; sizeCache = 0; }
  public IntSet(int x) { self = new Tip(x); sizeCache = 1; }
  /**
   * Copies only the root reference and the cached count. Nodes are never changed and updates
   * replace the root, so the copy and the original change independently.
   */
  @Override
  public IntSet clone(  ) throws CloneNotSupportedException
  { try {
        return (IntSet) super.clone();
    } catch(CloneNotSupportedException err) {
        throw new ButCloneIsSupportedError(err);
    }
  }
  @Override
  public boolean        add        ( Integer e )
  throws NullPointerException
  { return add( e.intValue() ); }
  /**
   * Checks membership first so it can report whether anything changed and keep the cached count
   * when nothing did.
   */
  public boolean        add        ( int x )
  { if( self.member(x) ) return false;
    sizeCache = -1;
    self = self.insert(x); return true; }
  /**
   * This chainable form skips the membership check and always discards the cached count.
   */
  public IntSet         insert     ( int x )
  { sizeCache = -1; self = self.insert(x); return this; }
  /**
   * Each element is unboxed, so a null element throws NullPointerException; a null collection
   * counts as no change.
   */
  @Override
  public boolean        addAll     ( Collection<? extends Integer> xs )
  { if( null == xs ) return false;
    boolean changed = false;
    for(int x: xs)
    { if( !self.member(x) ) { self = self.insert(x); changed = true; } }
    if( changed ) sizeCache = -1;
    return changed; }
  public IntSet         insertAll  ( Collection<? extends Integer> xs )
  { if( null != xs )
    { for(int x: xs)
      { self = self.insert(x); }
      sizeCache = -1;
    }
    return this; }
  @Override
  public void           clear      (  )
  { self = Nil.THE_NIL; sizeCache = 0; }
  @Override
  public boolean        contains   ( Object o )
  { if( o instanceof Integer ) return self.member( (Integer)o );
    return false; }
  public boolean        contains   ( int x )
  { return self.member(x); }
  /**
   * A null collection is treated as empty, so the result is true.
   */
  @Override
  public boolean        containsAll( Collection<?> c )
  { if( null != c )
    { for(Object o: c)
      { if( !contains(o) ) return false; } }
    return true; }
  public boolean        isSubsetOf ( IntSet that )
  throws NullPointerException
  { return self.isSubsetOf(that.self); }
  /**
   * Another IntSet is compared by tree shape, node by node; any other Set falls back to a size
   * check plus containment of each of its elements.
   */
  @Override
  public boolean        equals     ( Object o )
  { if( o instanceof IntSet )
    { IntSet that = (IntSet)o; return self.equals(that.self); }
    if( o instanceof Set )
    { Set<?> that = (Set<?>)o; return size() == that.size() && containsAll(that); }
    return false; }
  @Override
  public int            hashCode   (  )
  { return self.hashCode(  ); }
  @Override
  public boolean        isEmpty    (  )
  { return self.isEmpty(  ); }
  @Override
  public IntSetIterator       iterator   (  )
  { return self.iterator(  ); }
  @Override
  public boolean        remove     ( Object o )
  { if( o instanceof Integer )
    { return remove(((Integer) o).intValue());
    }
    else return false;
  }
  public boolean        remove     ( int x )
  { if( self.member(x) )
    { sizeCache = -1;
      self = self.delete(x); return true; }
    return false; }
  public IntSet         delete     ( int x )
  { sizeCache = -1; self = self.delete(x); return this; }
  @Override
  public boolean        removeAll  ( Collection<?> c )
  throws UnsupportedOperationException
  { throw new UnsupportedOperationException(  ); }
  /**
   * Removes in place every element of that and returns this set for chaining.
   */
  public IntSet  difference ( IntSet that )
  { sizeCache = -1; self = self.difference(that.self); return this; }
  @Override
  public boolean        retainAll   ( Collection<?> c )
  throws UnsupportedOperationException
  { throw new UnsupportedOperationException(  ); }
  /**
   * An int set can hold up to 2^32 elements, more than an int can count, so the long count is
   * clamped here.
   */
  @Override
  public int            size       (  )
  { return (int)Math.min( Integer.MAX_VALUE, trueSize(  ) ); }
  public long           trueSize   (  )
  { if( sizeCache < 0 ) sizeCache = self.trueSize();
    return sizeCache; }
  @Override
  public Object[]       toArray    (    )
  { if( trueSize(  ) > Integer.MAX_VALUE )
      throw new Error("There are too many elements to fit in an array");
    Object[] os = new Object[ size(  ) ];
    int i = 0;
    for(int j: this)
    { os[i++] = j; }
    return os; }
  public int[]          toIntArray (  )
  { if( trueSize(  ) > Integer.MAX_VALUE )
      throw new Error("There are too many elements to fit in an array");
    int[] is = new int[ size(  ) ];
    int i = 0;
    for(int j: this)
    { is[i++] = j; }
    return is; }
  @Override
  @SuppressWarnings("unchecked")
  public <T> T[]        toArray    ( T[] a  )
  { throw new RuntimeException("Unimplemented"); }
}
