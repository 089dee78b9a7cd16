/*
 * Interface for a sentence-by-sentence tagger that gives a first-best tagging and then next-best
 * taggings.
 */
package edu.melnerix.ling.puce.tagger;

import java.util.List;

public interface Tagger<A> {

  public boolean isSentenceFinished();
  public void startNextSentence();
  public List<A> getNewFirstBest();
  public boolean willNewFirstBestChange();
  public List<A> getNextBest();

}
