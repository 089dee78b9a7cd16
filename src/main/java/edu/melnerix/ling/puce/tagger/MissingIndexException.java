/*
 * Unchecked exception reporting that no map is stored for a position index.
 */
package edu.melnerix.ling.puce.tagger;

public final class MissingIndexException extends RuntimeException {

  public MissingIndexException(int i){
    super("Can't find tags at index: "+i);
  }

}
