/*
 * Immutable window of three tags, built back, middle, front. slideWindow adds a new front tag and
 * drops the back one, and unslideWindow does the reverse: (A,B,C) slides to (B,C,D) and unslides
 * to (Z,A,B). Only the back and front tags have getters.
 */
package edu.melnerix.ling.puce.model;

import edu.melnerix.ling.puce.tagger.SlidingWindow;

public class Trigram
    implements SlidingWindow<Trigram> {

    protected final int frontTag;
    protected final int middleTag;
    protected final int backTag;

    public Trigram(int backTag, int middleTag, int frontTag) {
        this.frontTag = frontTag;
        this.middleTag = middleTag;
        this.backTag = backTag;
    }


    public Trigram slideWindow(int frontTag) {
        return new Trigram(middleTag,this.frontTag,frontTag);
    }

    public Trigram unslideWindow(int backTag) {
        return new Trigram(backTag,this.backTag,middleTag);
    }
  
    public int getBackTag() { return backTag; }
    public int getFrontTag() { return frontTag; }
    
}
