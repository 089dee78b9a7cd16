/*
 * Probability that word wi is emitted under tag ti.
 */
package edu.melnerix.ling.puce.model;

public interface ProbOfWordGivenTag {
    public double probOfWordGivenTag(int wi, int ti);
}
