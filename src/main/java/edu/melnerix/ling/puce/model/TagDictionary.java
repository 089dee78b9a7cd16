package edu.melnerix.ling.puce.model;

import edu.melnerix.ling.puce.data.IntSet;

/**
 * AbstractTrigramModel treats a word as unseen when knownTagDict has no entry for it.
 */
public interface TagDictionary {
    /** return a set of tags known for a word,
     * or the tags possible for an out of vocabulary word.
     */
    public IntSet getTagDict(int word);
}
