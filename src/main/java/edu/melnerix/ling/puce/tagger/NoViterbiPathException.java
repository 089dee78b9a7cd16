/*
 * Unchecked exception raised when no stored best path reaches a state; one constructor takes a
 * window, the other a single tag, which is shown as a Unigram.
 */
package edu.melnerix.ling.puce.tagger;

import edu.melnerix.ling.puce.model.Unigram;

public final class NoViterbiPathException extends RuntimeException {

  public NoViterbiPathException(int i, SlidingWindow ts){
    super("There's no Viterbi path to state "+ts.toString()+" at position "+i);
  }

  public NoViterbiPathException(int i, int ti){
    super("There's no Viterbi path to state "+new Unigram(ti).toString()+" at position "+i);
  }

}
