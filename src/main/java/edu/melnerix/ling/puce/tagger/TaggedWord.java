/*
 * Immutable pairing of a word string with its tag string; the constructor rejects null for either
 * value.
 */
package edu.melnerix.ling.puce.tagger;

public final class TaggedWord {

  public final String word;
  public final String tag;

  public TaggedWord(final String w,
                    final String t) throws IllegalArgumentException {
    if(null == w || null == t)
      throw new IllegalArgumentException();
    else {
      word = w;
      tag  = t;
    }
  }

}
