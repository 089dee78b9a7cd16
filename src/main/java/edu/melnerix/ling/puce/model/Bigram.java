/*
 * Immutable window of the two latest tags, built back tag first. Sliding forward drops the back
 * tag and sliding back drops the front: Bigram(A,B).slideWindow(C) is (B,C), and unslideWindow(Z)
 * is (Z,A).
 */
package edu.melnerix.ling.puce.model;

import edu.melnerix.ling.puce.tagger.SlidingWindow;

public class Bigram
    implements SlidingWindow<Bigram> {

    protected final int frontTag;
    protected final int backTag;

    public Bigram(int backTag, int frontTag) {
        this.frontTag = frontTag;
        this.backTag = backTag;
    }


    public Bigram slideWindow(int frontTag) {
        return new Bigram(this.frontTag,frontTag);
    }

    public Bigram unslideWindow(int backTag) {
        return new Bigram(backTag,this.backTag);
    }

    public int getBackTag() { return backTag; }
    public int getFrontTag() { return frontTag; }
    
}
