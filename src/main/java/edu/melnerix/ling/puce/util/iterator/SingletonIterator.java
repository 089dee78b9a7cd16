/*
 * Yields its one element once: the first next sets done, after which hasNext is false and next
 * throws; a null element is returned like any other.
 */
package edu.melnerix.ling.puce.util.iterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator over a single element.
 */
public final class SingletonIterator<T> implements Iterator<T> {

  private final T element;
  private boolean done;

  public SingletonIterator(final T element) {
    this.element = element;
    done = false;
  }

  public boolean hasNext() { return !done; }

  public T next() throws NoSuchElementException {
    if(done) throw new NoSuchElementException();
    done = true;
    return element;
  }

}
