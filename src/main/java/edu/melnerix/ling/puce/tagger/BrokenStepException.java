package edu.melnerix.ling.puce.tagger;

/**
 * Thrown if a step is taken where no viterbi paths can be traversed.
 */
public final class BrokenStepException
  extends RuntimeException
{
  /**
   * Unchecked, so the listed throws clauses do not force callers to catch it.
   */
  public BrokenStepException(int i)
  { super("All paths are broken at index: " + i); }
}
