package edu.melnerix.ling.puce.tagger;

/**
 * Thrown if a tag has no back-pointer.
 */
public final class BrokenBackPointerException extends RuntimeException {
	/**
	 * Unchecked. The n-gram appears in the message through its toString.
	 */
	public BrokenBackPointerException(int i, SlidingWindow ts) {
		super("Broken backpointer at index: " + i + " for n-gram " + ts.toString());
	}
}
