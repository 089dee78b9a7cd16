package edu.melnerix.ling.puce.util;

import java.util.Comparator;

/**
 * Orders the other way round from the comparator it is made from.
 */
public final class ConverseComparator<T> implements Comparator<T> {

  private final Comparator<T> comparator;

  public ConverseComparator(final Comparator<T> comparator) {
    this.comparator = comparator;
  }

  public int compare(final T a, final T b) {
    return comparator.compare(b, a);
  }

}
