/*
 * Stores values under int keys in a big-endian Patricia trie whose nodes never change after
 * construction; an IntMap wrapper holds the root and replaces it with a new root on each update.
 * Nil is the empty tree, Tip holds one key and value and is also the Map.Entry handed out by
 * iteration, and Bin splits its keys on the one bit given by its mask. The static helpers mask,
 * zero, match, nomatch, shorter and branchMask decide which branch a key takes and where new
 * leaves join. The entry count is cached and recounted only when asked for after an update.
 */
package edu.melnerix.ling.puce.data;

import edu.melnerix.ling.puce.functional.F;
import edu.melnerix.ling.puce.functional.Fmap;
import edu.melnerix.ling.puce.util.ButCloneIsSupportedError;
import edu.melnerix.ling.puce.util.iterator.NullIterator;
import edu.melnerix.ling.puce.util.iterator.SingletonIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Map inspired by <code>Data.IntMap</code> from the haskell libraries.
 * Cannot map to <code>null</code> values.
 */
public class IntMap<A> implements Cloneable, Fmap<Integer, A>, Map<Integer, A>, Iterable<Map.Entry<Integer, A>> {
	/**
	 * Kind of an internal tree node.
	 */
	@SuppressWarnings("unused")
    private enum Tag { NIL, TIP, BIN };
	/*
	 * Tree node class.  Integer keys are unique and used for key ordering.
	 */
	private static abstract class IntMap_<A> implements Iterable<Map.Entry<Integer, A>> {
		/*
		 * Building blocks.
		 */
		protected abstract Tag getTag();
		protected abstract boolean isEmpty();
		protected abstract long trueSize();
		protected abstract boolean member(int k);
		protected abstract A lookup(int k);
		/**
		 * insert and delete return the resulting subtree and leave this node as it was; callers
		 * must keep the returned node.
		 */
		protected abstract IntMap_<A> insert(int k, A v);
		protected abstract IntMap_<A> delete(int k);
		protected abstract boolean isSubmapOf(IntMap_<A> that);
		protected abstract <B> IntMap_<B> fmap(F<A,B> f);
	
	} // End class IntMap_
	
	/**
	 * Empty node.
	 */
	private static final class Nil<A> extends IntMap_<A> {
		protected Nil() {
			super();
		}
		
		@Override
	    protected Tag getTag() {
			return Tag.NIL;
		}
		
		@Override
		protected boolean isEmpty() {
			return true;
		}
		
		@Override
		protected long trueSize() {
			return 0L;
		}
		
		@Override
		protected boolean member(int k) {
			return false;
		}
		
		@Override
		protected A lookup(int k) {
			return null;
		}
		
		@Override
		protected IntMap_<A> insert(int k, A v) {
			return new Tip<A>(k,v);
		}
		
		@Override
		protected IntMap_<A> delete(int k) {
			return this;
		}
		
		@Override
		protected boolean isSubmapOf(IntMap_<A> that) {
			// The empty map is a submap of any map.
			return true;
		}
		
		@Override
		protected <B> IntMap_<B> fmap(F<A,B> f) {
			return new Nil<B>();
		}
		
	        @Override
	        public Iterator<Map.Entry<Integer, A>> iterator() {
		        return new NullIterator<Map.Entry<Integer, A>>();
	        }
	        
	        @Override
		public boolean equals(Object o) {
			// All empty nodes are equal, which is why their hash code is a constant.
			return o instanceof Nil;
		}
	        
	        @Override
	        public int hashCode() {
	                return 0;
	        }
		
	} // End class Nil
	
	/*
	 * Leaf node with one key-value pair.  Doubles as a map entry.
	 */
	private static final class Tip<A> extends IntMap_<A> implements Map.Entry<Integer, A> {
		private final int key;
		private final A value;
		
		protected Tip(int k, A v) {
			super();
			assert null != v;
			this.key = k;
			this.value = v;
		}
		
		@Override
	    protected Tag getTag() {
			return Tag.TIP;
		}
		
		@Override
		protected boolean isEmpty() {
			return false;
		}
		
		@Override
		protected long trueSize() {
			return 1L;
		}
		
		@Override
		protected boolean member(int k) {
			return k == this.key;
		}
		
		@Override
		protected A lookup(int k) {
			return (k == this.key) ? this.value : null;
		}
		
		@Override
		protected IntMap_<A> insert(int k, A v) {
			assert null != v;
			// The same key replaces the leaf; a different key joins the two leaves under a new Bin
			// that branches on their highest differing bit.
			return (k == this.key)
			     ? new Tip<A>(k,v)
			     : Bin.join(k, new Tip<A>(k,v), this.key, this);
		}
		
		@Override
		protected IntMap_<A> delete(int k) {
			return (k == this.key) ? new Nil<A>() : this;
		}
		
		@Override
		protected boolean isSubmapOf(IntMap_<A> that) {
			assert null != that;
			A v = that.lookup(this.key);
			// lookup gives null only for an absent key, since null values are never stored, so
			// null means this entry is missing from that.
			return (null == v) ? false : this.value.equals(v);
		}
		
		@Override
		protected <B> IntMap_<B> fmap(F<A,B> f) {
			return new Tip<B>(this.key, f.f(this.value));
		}
		
	        @Override
	        public Iterator<Map.Entry<Integer, A>> iterator() {
		        return new SingletonIterator<Map.Entry<Integer, A>>(this);
	        }
	        
	        @Override
	        public boolean equals(Object o) {
			if (o instanceof Tip) {
				Tip that = (Tip) o;
				return this.key == that.key && this.value.equals(that.value);
			} else {
				return false;
			}
		}
	        
	        @Override
	        public int hashCode() {
	                // Matches the Map.Entry hash rule, since the hash of an Integer key is the key
	                // itself.
	                return this.key ^ this.value.hashCode();
	        }
		
		/* Map.Entry members. */
        public Integer getKey() {
		        return this.key;
	        }
        public A getValue() {
		        return this.value;
	        }
        /**
         * Entries are tree nodes with final fields, so they cannot be changed through this
         * interface.
         */
        public A setValue(A value) throws UnsupportedOperationException {
		        throw new UnsupportedOperationException();
	        }
        
	} // End class Tip
	
	/*
	 * Internal node.
	 */
	private static final class Bin<A> extends IntMap_<A> {
		private final int prefix;
		/**
		 * Holds exactly one set bit, the highest bit where keys below this node differ; prefix
		 * keeps the key bits above it, with that bit and all lower bits cleared.
		 */
		private final int mask;
		private final IntMap_<A> left; // Always non-null
		private final IntMap_<A> right; // Always non-null
		
		protected Bin(int prefix, int mask, IntMap_<A> left, IntMap_<A> right) {
			super();
			assert null != left;
			assert null != right;
			this.prefix = prefix;
			this.mask = mask;
			this.left = left;
			this.right = right;
		}
		
		/**
		 * Create a new Bin from two non-empty and non-overlapping IntMap_ instances.
		 */
		protected static <A> Bin<A> join(int prefix1, IntMap_<A> tree1,
		                                 int prefix2, IntMap_<A> tree2) {
			assert null != tree1;
			assert null != tree2;
			// For keys 5 (101) and 7 (111) m is 2 and p is 4; 5 has bit 1 clear, so its tree goes
			// left.
			int m = IntMap.branchMask(prefix1, prefix2);
			int p = IntMap.mask(prefix1, m);
			return IntMap.zero(prefix1, m) ? new Bin<A>(p, m, tree1, tree2)
			                               : new Bin<A>(p, m, tree2, tree1);
		}
		
		/**
		 * Create a non-empty Bin, or IntMap_ if either subnode is empty.
		 */
		protected static <A> IntMap_<A> bin(int prefix, int mask,
		                                    IntMap_<A> left, IntMap_<A> right) {
			assert null != left;
			assert null != right;
			/*
			 * When one subnode is empty, the other one takes the place of this Bin.
			 */
			return right.isEmpty() ? left : left.isEmpty() ? right : new Bin<A>(prefix, mask, left, right);
		}
		
		@Override
	        protected Tag getTag() {
			return Tag.BIN;
		}
		
		@Override
		protected boolean isEmpty() {
			return false;
		}
		
		@Override
		protected long trueSize() {
			// Walks every leaf, so the cost grows with the number of entries; IntMap caches the
			// result.
			return this.left.trueSize() + this.right.trueSize();
		}
		
		@Override
		protected boolean member(int k) {
			return IntMap.zero(k, this.mask)
			     ? this.left.member(k)
			     : this.right.member(k);
		}
		
		@Override
		protected A lookup(int k) {
			return IntMap.zero(k, this.mask)
			     ? this.left.lookup(k)
			     : this.right.lookup(k);
		}
		
		@Override
		protected IntMap_<A> insert(int k, A v) {
			assert null != v;
			// The key lies outside this node's prefix, so a new leaf is joined beside the whole
			// subtree; otherwise only the nodes on the path to the key are rebuilt.
			if (IntMap.nomatch(k, prefix, mask)) {
				return join(k, new Tip<A>(k,v), this.prefix, this);
			} else if (IntMap.zero(k, this.mask)) {
				return new Bin<A>(prefix, mask, this.left.insert(k,v), this.right);
			} else {
				return new Bin<A>(prefix, mask, this.left, this.right.insert(k,v));
			}
		}
		
		@Override
		protected IntMap_<A> delete(int k) {
			// A key outside the prefix cannot be present, so the tree is returned unchanged.
			if (IntMap.nomatch(k, prefix, mask)) {
				return this;
			} else if (IntMap.zero(k, mask)) {
				return bin(prefix, mask, this.left.delete(k), this.right);
			} else {
				return bin(prefix, mask, this.left, this.right.delete(k));
			}
		}
		
		@Override
		protected boolean isSubmapOf(IntMap_<A> that) {
			if (that instanceof Bin) {
				Bin<A> dat = (Bin<A>) that;
				// A higher mask bit means a shorter shared prefix covering more keys; if this node
				// covers more than that node, it cannot fit inside it, and if it covers less, it
				// must fit wholly inside the matching branch of that node.
				if (IntMap.shorter(this.mask, dat.mask)) {
					return false;
				} else if (IntMap.shorter(dat.mask, this.mask)) {
					return (IntMap.match(this.prefix, dat.prefix, dat.mask))
					    && (IntMap.zero(this.prefix, dat.mask)
					       ? this.isSubmapOf(dat.left)
					       : this.isSubmapOf(dat.right));
				} else {
					return (this.prefix == dat.prefix)
					    && this.left.isSubmapOf(dat.left)
					    && this.right.isSubmapOf(dat.right);
				}
			} else {
				// A Bin holds at least two keys, while a Tip or Nil holds at most one.
				return false;
			}
		}
		
		@Override
		protected <B> IntMap_<B> fmap(F<A,B> f) {
			return new Bin<B>(this.prefix, this.mask,
			                  this.left.fmap(f), this.right.fmap(f));
		}
		
	        @Override
	        public boolean equals(Object o) {
			if (o instanceof Bin) {
				Bin that = (Bin) o;
				return this.prefix == that.prefix && this.mask == that.mask
			    	&& this.left.equals(that.left) && this.right.equals(that.right);
			} else {
			        return false;
			}
		}
	        
	        @Override
	        public int hashCode() {
	                return this.left.hashCode() + this.right.hashCode();
	        }

		@Override
        public Iterator<Map.Entry<Integer, A>> iterator() {
		        /*
		         * Traverse smaller values first assuming
		         * that the nodes are not redundant.
		         */
		        if (0 == this.prefix && this.mask < 0) {
		        	return new IntMapIterator<A>(this.right).push(this.left);
		        } else {
		        	return new IntMapIterator<A>(this.left).push(this.right);
		        }
	        }
		/**
		 * In-order tree iterator.
		 */
		private final static class IntMapIterator<A> implements Iterator<Map.Entry<Integer, A>> {
			/*
			 * Keep track of where to look next.
			 */
			private static final class Stack<A> {
			        private final IntMap_<A> head;
				private final Stack<A> tail;
				protected Stack(IntMap_<A> head, Stack<A> tail) {
					super();
					assert null != head;
					this.head = head;
					this.tail = tail;
				}
			}
			
			/**
			 * Stack of subtrees still to visit, nearest first; here is the subtree being consumed.
			 */
			private Stack<A> context;
			private IntMap_<A> here;
			
			protected IntMapIterator(IntMap_<A> root) {
				super();
				assert null != root;
				this.context = null;
				this.here = root;
			}
			
			private IntMapIterator<A> push(IntMap_<A> node) {
				assert null != node;
				this.context = new Stack<A>(node, this.context);
				return this;
			}
			
			/* Iterator members */
			
			public boolean hasNext() {
				return !(this.here instanceof Nil);
			}
			
			@SuppressWarnings("unchecked")
            public Map.Entry<Integer, A> next() {
				// A Bin is split by saving its right side and descending left until a leaf is
				// reached.
				while (true)
				switch (here.getTag()) {
					case NIL: throw new NoSuchElementException();
					case TIP: {
						Tip<A> e = (Tip<A>) this.here;
						if (null == this.context) {
							// Nothing is pending, so the iterator moves to an empty node and
							// hasNext turns false.
							this.here = new Nil<A>();
						} else {
							this.here = this.context.head;
							this.context = this.context.tail;
						}
						return e;
					}
					case BIN: {
						Bin<A> bin = (Bin<A>) this.here;
						this.push(bin.right);
						this.here = bin.left;
						break;
					}
					default: throw new Error("Impossible constructor");
				}
				
			}
			
			public void remove() throws UnsupportedOperationException {
				throw new UnsupportedOperationException();
			}
			
		} // End class IntMapIterator
		
	} // End class Bin
	
	private static final boolean zero(int x, int mask) {
		return 0 == (x & mask);
	}
	
	private static final boolean nomatch(int x, int p, int mask) {
		return mask(x,mask) != p;
	}
	
	private static final boolean match(int x, int p, int mask) {
		return mask(x,mask) == p;
	}
	
	private static final boolean shorter(int m1, int m2) {
		// Masks are compared as unsigned numbers so the sign-bit mask, 2^31, counts as the
		// largest, that is the shortest prefix.
		return (m1 & 0xFFFFFFFFL) > (m2 & 0xFFFFFFFFL);
	}
	
	private static final int mask(int x, int mask) {
		// Keeps only the bits above the mask bit: for x = 13 (1101) and mask 4 (100) the result is
		// 8 (1000).
		return x & (~(mask-1) ^ mask);
	}
	
	private static final int branchMask(int prefix1, int prefix2) {
		// Smears the highest differing bit downward and then keeps only that bit: for 5 and 7 the
		// XOR is 2, smeared to 3, and 3 ^ 1 gives 2.
		int x = prefix1 ^ prefix2;
		x |= x >>> 1;
		x |= x >>> 2;
		x |= x >>> 4;
		x |= x >>> 8;
		x |= x >>> 16;
		x ^= x >>> 1;
		return x;
	}
	
	/* IntMap data. */
	
	private IntMap_<A> self;
	/**
	 * A negative value means the count is stale and must be recounted by trueSize.
	 */
	private long sizeCache;
	
	public IntMap() {
		super();
		this.self = new Nil<A>();
		this.sizeCache = 0L;
        }
	
	public IntMap(int k, A v) throws NullPointerException {
		super();
		if (null == v) {
			throw new NullPointerException();
		} else {
			this.self = new Tip<A>(k,v);
			this.sizeCache = 1;
		}
        }
	
	@SuppressWarnings("unchecked")
    @Override
	public IntMap<A> clone() throws CloneNotSupportedException {
		try {
			// The copy shares the root; nodes are never changed in place and updates replace the
			// root field, so the two maps diverge after the next update.
			return (IntMap<A>) super.clone();
		} catch (CloneNotSupportedException err) {
			throw new ButCloneIsSupportedError(err);
		}
	}
	
	/* Fmap */
	
	public <B> IntMap<B> fmap(F<A,B> f) {
		IntMap<B> that = new IntMap<B>();
		that.self = this.self.fmap(f);
		// fmap keeps the same keys and tree shape, so the cached count stays valid.
		that.sizeCache = sizeCache;
		return that;
	}
	
	/* Map members */
	
	public void clear() {
		this.self = new Nil<A>();
		this.sizeCache = 0L;
	}
	
	public boolean isEmpty() {
		return this.self.isEmpty();
	}
	
	public boolean containsKey(Object o) {
		if (o instanceof Integer) {
			return this.self.member(((Integer) o).intValue());
		} else {
			return false;
		}
	}
	
	public boolean containsKey(int k) {
		return this.self.member(k);
	}
	
	public boolean containsValue(Object o) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof IntMap) {
			// Two IntMaps are compared tree against tree; any other Map is compared by entry sets.
			IntMap<A> that = (IntMap<A>) o;
			return this.self.equals(that.self);
		} else if (o instanceof Map) {
			return this.entrySet().equals(((Map<?, ?>) o).entrySet());
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
	        int hash = 0;
	        // Summing entry hashes follows the Map hash rule, so equal maps of different kinds can
	        // hash the same.
	        for (Entry<Integer, A> e: this) {
	        	hash += e.hashCode();
		}
	        return hash;
	}
	
	public A get(Object o) {
		if (o instanceof Integer) {
			return this.self.lookup(((Integer) o).intValue());
		} else {
			return null;
		}
	}
	
	public A get(int k) {
		return this.self.lookup(k);
	}
	
	public A put(Integer k, A v) throws NullPointerException {
		if (null == v) {
			throw new NullPointerException();
		} else {
			// The old value is read first because insert returns only the new tree.
			A old = this.self.lookup(k);
			this.self = this.self.insert(k, v);
			this.sizeCache = -1L;
			return old;
		}
	}
	
	/**
	 * Same as put but returns this, so calls can be chained.
	 */
	public IntMap insert(int k, A v) throws NullPointerException {
		if (null == v) {
			throw new NullPointerException();
		} else {
			this.self = this.self.insert(k, v);
			this.sizeCache = -1L;
			return this;
		}
	}
	
	public void putAll(Map<? extends Integer, ? extends A> m) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}
	
	public A remove(Object o) {
		if (o instanceof Integer) {
			int key = ((Integer) o).intValue();
			A old = this.self.lookup(key);
			this.self = this.self.delete(key);
			this.sizeCache = -1L;
			return old;
		} else {
			return null;
		}
	}
	
	public A remove(int k) {
		A old = this.self.lookup(k);
		this.self = this.self.delete(k);
		this.sizeCache = -1L;
		return old;
	}
	
	public IntMap delete(int k) {
		this.self = this.self.delete(k);
		this.sizeCache = -1L;
		return this;
	}
	
	@Override
	public int size() {
		// Counts above Integer.MAX_VALUE are clamped to it, as Map.size requires.
		return (int) Math.min(Integer.MAX_VALUE, this.trueSize());
	}
	
	public long trueSize() {
		// A negative cache means the size must be recounted.
		if (this.sizeCache < 0L) {
			this.sizeCache = this.self.trueSize();
		}
		return this.sizeCache;
	}
	
        /* Iterable */
	
	public Iterator<Map.Entry<Integer, A>> iterator() {
	        return this.self.iterator();
        }
	
	/* Sets of keys and values */
	
	public Set<Map.Entry<Integer, A>> entrySet() {
		// The set holds the Tip nodes themselves as its entries.
		HashSet<Map.Entry<Integer, A>> set = new HashSet<Map.Entry<Integer, A>>(this.size());
	        for (Map.Entry<Integer, A> e: this) {
	        	set.add(e);
		} 
	        return set;
	}
	
	public IntSet keySet() {
		IntSet set = new IntSet();
	        for (Map.Entry<Integer, A> e: this) {
	        	set.insert(e.getKey());
		} 
	        return set;
	}
	
	public Collection<A> values() {
		ArrayList<A> list = new ArrayList<A>(this.size());
	        for (Map.Entry<Integer, A> e: this) {
	        	list.add(e.getValue());
		} 
	        return list;
	}
	
} // End class IntMap
