package edu.melnerix.ling.puce.util;

/**
 * Thrown where a class that implements Cloneable is told by Object.clone that it does not.
 */
public final class ButCloneIsSupportedError extends Error {

  public ButCloneIsSupportedError(final CloneNotSupportedException cause) {
    super(cause);
  }

}
