/*
 * Tag window that shifts one tag forward or back and exposes the tags at its two ends.
 */
package edu.melnerix.ling.puce.tagger;

public interface SlidingWindow<W extends SlidingWindow<W>> {

  public abstract W slideWindow(int t);
  public abstract W unslideWindow(int t);
  public abstract int getBackTag();
  public abstract int getFrontTag();

}
