package edu.melnerix.ling.puce.util.iterator;

import edu.melnerix.ling.puce.util.ButCloneIsSupportedError;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the first n elements of an array from the last down to the first: array[n-1],
 * array[n-2], ..., array[0]. A clone advances on its own.
 */
public final class ArrayIterator<A> implements Iterator<A>, Cloneable {

  private final A[] array;
  private int next; // index of the next element; -1 once done

  public ArrayIterator(final A[] array, final int n) {
    this.array = array;
    next = n - 1;
  }

  public boolean hasNext() { return next >= 0; }

  public A next() throws NoSuchElementException {
    if(next < 0) throw new NoSuchElementException();
    return array[next--];
  }

  @SuppressWarnings("unchecked")
  @Override
  public ArrayIterator<A> clone() {
    try {
      return (ArrayIterator<A>) super.clone();
    } catch(CloneNotSupportedException err) {
      throw new ButCloneIsSupportedError(err);
    }
  }

}
