/*
 * Runs a forward Viterbi pass over tag windows one word at a time, keeping for each position a map
 * from window to its best log probability and the back tag that window's path dropped. The
 * constructor seeds position 0 from a prior, and each step call builds position currentMaxIndex+1
 * from the previous map and the tags the dictionary allows for the word. The query methods read
 * these stored maps: the log probability or perplexity of the best path into a window, the
 * top-scoring window at a position, and back-pointer walks that rebuild earlier windows or the
 * whole tag sequence. Queries only accept positions that steps have already built.
 */
package edu.melnerix.ling.puce.tagger;

import edu.melnerix.ling.puce.data.IntMap;
import edu.melnerix.ling.puce.functional.F;
import edu.melnerix.ling.puce.functional.Fmap;
import edu.melnerix.ling.puce.model.ProbOfTagGivenTags;
import edu.melnerix.ling.puce.model.ProbOfWordGivenTag;
import edu.melnerix.ling.puce.model.TagDictionary;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

public class ForwardHOLogViterbiBP<W extends SlidingWindow<W>> {

  /**
   * One lattice cell: the best log probability of any path ending in a window, and the back tag
   * that path's previous window held, which unslideWindow needs to rebuild that window.
   */
  public static final class AlphaEntry {
    public final double logProb;
    public final int backTag;

    public AlphaEntry(double lp,
                      int bp) {
      logProb = lp;
      backTag = bp;
    }
  }

  /**
   * Highest position built so far; starts at 0 for the prior and rises by one per successful step.
   */
  protected int currentMaxIndex;
  
  /**
   * Maps each position to its window-to-entry map; this class only adds maps, so every position
   * from 0 to currentMaxIndex stays queryable.
   */
  protected final IntMap<Fmap<W,AlphaEntry>> alpha;
  protected final ProbOfTagGivenTags<W> ptt;
  protected final ProbOfWordGivenTag pwt;
  protected final TagDictionary dict;
  protected final MapFactory<Fmap<W,AlphaEntry>> mapFactory;

  /**
   * Supplies the fresh empty map each step fills, so callers choose the map implementation.
   */
  public static interface MapFactory<M extends Map> {
    public M empty();
  }

  public final int getCurrentMaxIndex(){
    return currentMaxIndex;
  }

  public ForwardHOLogViterbiBP(ProbOfTagGivenTags<W> ptt,
                               ProbOfWordGivenTag pwt,
                               TagDictionary dict,
                               MapFactory<Fmap<W,AlphaEntry>> mapFactory,
                               Fmap<W,Double> prior,
                               int impossibleTag){
    // A null dependency or a null prior makes construction fail with IllegalArgumentException.
    if(null != ptt && null != pwt && null != dict && null != mapFactory && null!= prior){
      this.ptt        = ptt;
      this.pwt        = pwt;
      this.dict       = dict;
      this.mapFactory = mapFactory;
      currentMaxIndex = 0;

      alpha = new IntMap<Fmap<W,AlphaEntry>>(); 
      // Position 0 holds the log of each prior probability; impossibleTag stands as the back tag
      // because no earlier window exists.
      alpha.insert(currentMaxIndex,prior.fmap(new CoercePrior(impossibleTag)));
    }
    else
      throw new IllegalArgumentException();
  }

  /**
   * Maps a prior probability to its log, e.g. 0.25 becomes about -1.386; a prior of 0 becomes
   * negative infinity, and step drops paths from such windows.
   */
  private static final class CoercePrior implements F<Double,AlphaEntry>{

    private final int impossibleTag;
    public CoercePrior(int impossibleTag){
      this.impossibleTag = impossibleTag;
    } 
    public AlphaEntry f(Double prob){
      return new AlphaEntry(Math.log(prob),impossibleTag);
    }

  }

  /**
   * Extends the lattice by one word. If the current position has no map or an empty one, it throws
   * without changing state; if no path survives into the new position, it throws
   * BrokenStepException and currentMaxIndex stays where it was.
   */
  public void step(int wj)
    throws MissingIndexException, BrokenStepException {

    final int i = currentMaxIndex;
    final int j = i+1;

    final Fmap<W,AlphaEntry> alpha_i = alpha.get(i);      

    if(null == alpha_i)
      throw new MissingIndexException(i);
    else{

      if(alpha_i.isEmpty())
        throw new BrokenStepException(i);
      else{

        final Fmap<W,AlphaEntry> alpha_j = mapFactory.empty();
        
        // Only tags the dictionary allows for wj are tried, so a word with no listed tags leaves
        // alpha_j empty and the step fails.
        for(final int tj : dict.getTagDict(wj)){

          final double p_tj2wj = pwt.probOfWordGivenTag(wj,tj);

          // Each entry of alpha_i slides into the window (its front tag, tj), and each new window
          // keeps the best entry that slides into it. Because the comparison is strict, ties keep
          // the first entry met.
          for(Map.Entry<W,AlphaEntry> e : alpha_i.entrySet()){

            final W tti        = e.getKey();
            final double ai       = e.getValue().logProb;
            final double p_tti2tj = ptt.probOfTagGivenTags(tj, tti); //i.e., probOfTagGivenTags[n](t[i+1],t[i], ...,t[i-(n-1)])
            // Example: ai = -2.0, transition 0.5 and emission 0.2 give -2.0 + log(0.1), about
            // -4.30; a zero factor gives negative infinity.
            final double aj       = ai + Math.log( p_tti2tj*p_tj2wj);
            final W ttj = tti.slideWindow(tj);
            final AlphaEntry best_aj = alpha_j.get(ttj);

            // Only paths with nonzero probability are kept. The dropped back tag of tti is stored
            // so unslideWindow can rebuild tti from ttj.
            if(aj > Double.NEGATIVE_INFINITY && (null == best_aj || best_aj.logProb < aj))
              alpha_j.put(ttj,new AlphaEntry(aj,tti.getBackTag()));

          }

        }

        // Only a nonempty map is stored, so getBestTagsAt's first iterator call has an entry to
        // read at any position from 1 up.
        if(alpha_j.isEmpty())
          throw new BrokenStepException(j);
        else{
          currentMaxIndex = j;
          alpha.insert(j,alpha_j); 
        }

      }

    }

  }

  /**
   * Per-position perplexity is exp of the negated log probability divided by i, e.g. -6.0 at i = 3
   * gives exp(2), about 7.39. Rejecting i = 0 also avoids dividing by zero.
   */
  public double getViterbiPerplexityTo(final int i,
                                       final W ts_i)
    throws IllegalArgumentException, MissingIndexException, NoViterbiPathException {

    if(i <= currentMaxIndex && i > 0){

      final Fmap<W,AlphaEntry> alpha_i = alpha.get(i);
      if(null == alpha_i)
        throw new MissingIndexException(i);
      else{

        final AlphaEntry alpha_i_ts = alpha_i.get(ts_i);
        if(null == alpha_i_ts)
          throw new NoViterbiPathException(i,ts_i);
        else
          return Math.exp(-(alpha_i_ts.logProb/i));
      }

    }
    else 
      throw new IllegalArgumentException();

  }

  /**
   * Same lookup as the perplexity method, but returns the raw log probability of the best path
   * into ts_i at position i.
   */
  public double getViterbiLogProbabilityTo(final int i,
                                           final W ts_i)
    throws IllegalArgumentException, MissingIndexException, NoViterbiPathException {

    if(i <= currentMaxIndex && i > 0){

      final Fmap<W,AlphaEntry> alpha_i = alpha.get(i);
      if(null == alpha_i)
        throw new MissingIndexException(i);
      else{

        final AlphaEntry alpha_i_ts = alpha_i.get(ts_i);
        if(null == alpha_i_ts)
          throw new NoViterbiPathException(i,ts_i);
        else
          return alpha_i_ts.logProb;
      }

    }
    else 
      throw new IllegalArgumentException();

  }

  /**
   * Scans every window at i for the highest log probability; the strict comparison keeps the first
   * window met on ties, in the map's iteration order.
   */
  public W getBestTagsAt(final int i) throws IllegalArgumentException, MissingIndexException, NoSuchElementException {
    System.out.println("i "+i);
    System.out.println("currentMaxIndex "+currentMaxIndex);
    if(i>currentMaxIndex || i<=0)
      throw new IllegalArgumentException();
    else{

      Fmap<W,AlphaEntry> alpha_i = alpha.get(i);
      
      if(null == alpha_i)
        throw new MissingIndexException(i);
      else {
        
        Iterator<Map.Entry<W,AlphaEntry>> it = alpha_i.entrySet().iterator();
        
        Map.Entry<W,AlphaEntry> best_e = it.next();
        while(it.hasNext()){
          final Map.Entry<W,AlphaEntry> e = it.next();
          if(e.getValue().logProb > best_e.getValue().logProb)
            best_e = e;
        }

        final W ts_i = best_e.getKey();
        assert null != ts_i;
        return ts_i;
      
      }

    }

  }
  // follows the back pointers from ts_n at position n back to position m
  public W getViterbiTagsAtTo(final int m,
                              final int n,
                              final W ts_n)    throws IllegalArgumentException, MissingIndexException, NoViterbiPathException {

    // Each unslide steps back one position using the back tag stored at the current position.
    // Trace with n = 3, m = 1: the first unslide gives the window at 2, the loop pass at i = 2
    // gives the window at 1, and the loop then stops.
    if(0<=m && m<=n && n<=currentMaxIndex && null != ts_n){

      final Fmap<W,AlphaEntry> alpha_n = alpha.get(n);

      if(null == alpha_n)
        throw new MissingIndexException(n);
      else{

          final AlphaEntry alpha_n_ts = alpha_n.get(ts_n);
          if(null == alpha_n_ts)
            throw new NoViterbiPathException(n,ts_n);
          else{

            W ts_i = ts_n.unslideWindow(alpha_n_ts.backTag);
            
            for(int i = n-1; i>m; i--){
              
              final Fmap<W,AlphaEntry> alpha_i = alpha.get(i);
              if(null == alpha_i)
                throw new MissingIndexException(i);
              else{
                
                final AlphaEntry alpha_i_ts = alpha_i.get(ts_i);
                // A window with no entry at i means the stored back tags do not lead back through
                // this position, and this is reported as BrokenBackPointerException.
                if(null == alpha_i_ts)
                  throw new BrokenBackPointerException(i,ts_i);
                else{
                  ts_i = ts_i.unslideWindow(alpha_i_ts.backTag);
                }
                
              }

            }

            assert null != ts_i;
            return ts_i;

          }

      }

    }
    else
      throw new IllegalArgumentException();

  }

  /**
   * Returns the front tags of positions 1 to n in array slots 0 to n-1; position 0 is the prior
   * and is not emitted. Trace with n = 3: slot 2 comes from ts_n, slot 1 from the window at 2, and
   * slot 0 from the window at 1.
   */
  public int[] extractViterbiTagging(final int n,
                                     final W ts_n)
    throws IllegalArgumentException, MissingIndexException, BrokenBackPointerException, NoViterbiPathException {

    if(n <= currentMaxIndex && n>0 && null != ts_n){
      int[] tags = new int[n];
      tags[n-1] = ts_n.getFrontTag();

      final Fmap<W,AlphaEntry> alpha_n = alpha.get(n);

      if(null == alpha_n)
        throw new MissingIndexException(n);
      else{

          final AlphaEntry alpha_n_ts = alpha_n.get(ts_n);
          if(null == alpha_n_ts)
            throw new NoViterbiPathException(n,ts_n);
          else{

            W ts_i = ts_n.unslideWindow(alpha_n_ts.backTag);
            
            for(int i = n-1; i>0; i--){
              tags[i-1] = ts_i.getFrontTag();

              final Fmap<W,AlphaEntry> alpha_i = alpha.get(i);
              if(null == alpha_i)
                throw new MissingIndexException(i);
              else{
                
                final AlphaEntry alpha_i_ts = alpha_i.get(ts_i);
                if(null == alpha_i_ts)
                  throw new BrokenBackPointerException(i,ts_i);
                else{
                  // On the last pass this unslides to the window at position 0, which is never
                  // read, but the lookup still requires an entry at position 1.
                  ts_i = ts_i.unslideWindow(alpha_i_ts.backTag);
                }
                
              }

            }

            return tags;

          }

      }

    }
    else
      throw new IllegalArgumentException();

  }

}
