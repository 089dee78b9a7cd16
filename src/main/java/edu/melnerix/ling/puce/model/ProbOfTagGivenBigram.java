/*
 * Probability of tag tk given two earlier tags; ChenGoodmanTrigramModel takes tj as previous and
 * ti as oldest.
 */
package edu.melnerix.ling.puce.model;

public interface ProbOfTagGivenBigram {
    public double probOfTagGivenBigram(int tk, int tj, int ti);
}
