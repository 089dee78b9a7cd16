/*
 * Probability of tag tk given the single previous tag tj.
 */
package edu.melnerix.ling.puce.model;

public interface ProbOfTagGivenUnigram {
    public double probOfTagGivenUnigram(int tk, int tj);
}
