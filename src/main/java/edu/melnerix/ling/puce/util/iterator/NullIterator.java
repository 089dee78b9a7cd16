/*
 * An iterator that is exhausted from the start: hasNext is always false and next always throws.
 */
package edu.melnerix.ling.puce.util.iterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator over no element.
 */
public final class NullIterator<T> implements Iterator<T> {

  public boolean hasNext() { return false; }

  public T next() throws NoSuchElementException { throw new NoSuchElementException(); }

}
