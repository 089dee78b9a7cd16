package edu.melnerix.ling.puce.util;

import java.util.Comparator;

/**
 * Orders Comparables by their own compareTo.
 */
public final class NaturalComparator<T extends Comparable<T>> implements Comparator<T> {

  public int compare(final T a, final T b) {
    return a.compareTo(b);
  }

}
