/*
 * Window of one tag that serves as both back and front, so sliding either way simply replaces it
 * with the given tag.
 */
package edu.melnerix.ling.puce.model;

import edu.melnerix.ling.puce.tagger.SlidingWindow;

public class Unigram
    implements SlidingWindow<Unigram> {

    protected final int tag;

    public Unigram(int tag) {
        this.tag = tag;
    }


    public Unigram slideWindow(int frontTag) {
        return new Unigram(frontTag);
    }

    public Unigram unslideWindow(int backTag) {
        return new Unigram(backTag);
    }

    public int getBackTag() { return tag; }
    public int getFrontTag() { return tag; }
    
}
