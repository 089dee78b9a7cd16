/*
 * Probability of a tag given a sliding window of earlier tags; AbstractTrigramModel uses a Bigram
 * window.
 */
package edu.melnerix.ling.puce.model;

import edu.melnerix.ling.puce.tagger.SlidingWindow;

public interface ProbOfTagGivenTags<W extends SlidingWindow<W>> {
    public double probOfTagGivenTags(final int tag, final W window);
}
