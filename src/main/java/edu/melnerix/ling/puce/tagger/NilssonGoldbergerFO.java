/*
 * Iterates over whole tag sequences of length maxIndex, ranked by candidate scores built from the
 * pairwise log score ksi, with each position's allowed tags supplied by dict. The first next call
 * builds one sequence by picking the best first pair and then the best follower at each later
 * position. It then splits all other sequences into candidates, each fixing a prefix and excluding
 * some tags at one position. Later calls pop the head candidate from a priority queue, rebuild its
 * best sequence the same greedy way, and split that candidate's remaining sequences into new
 * candidates. The iteration ends when the queue is empty.
 */
package edu.melnerix.ling.puce.tagger;

import edu.melnerix.ling.puce.data.IntSet;
import edu.melnerix.ling.puce.functional.F;
import edu.melnerix.ling.puce.functional.Tuple;
import edu.melnerix.ling.puce.util.ButCloneIsSupportedError;
import edu.melnerix.ling.puce.util.ConverseComparator;
import edu.melnerix.ling.puce.util.NaturalComparator;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

public class NilssonGoldbergerFO implements Iterator<int[]> {
  
  // log-scores for tag xi at position i followed by tag xj at position i+1
  public static interface Ksi {
    public double ksi(int i, int xi, int xj);
    public double ksiOpt(int i, int xi, int xj);
  }

  /**
   * A group of sequences that share prefix as their first divergenceIndex tags and whose tag at
   * divergenceIndex is not in divergenceSet; logProb is the score that ranks the group in the
   * queue.
   */
  public static final class Candidate implements Comparable<Candidate> {
    public final double logProb;
    public final int divergenceIndex;
    public final int[] prefix;
    public final IntSet divergenceSet;
    protected Candidate(final double lp, 
                        final int m, 
                        final int[] vx,
                        final IntSet non_vxp){
      // With assertions enabled, the score must be a real log probability: not negative infinity,
      // not NaN, and at most 0.
      assert lp != Double.NEGATIVE_INFINITY : "zero probability";
      assert !Double.isNaN(lp) : "not a probability!";
      assert lp <= 0.0 : "'probability' greater than 1";
      assert m >= 0 : "illegal position in the observation";
      assert null != vx : "null prefix";
      assert null != non_vxp : "null exclusion set";

      logProb= lp; 
      divergenceIndex = m;
      // Only the first m tags are kept, because the tags from m onward are chosen again when the
      // candidate is expanded.
      prefix = Arrays.copyOf(vx,m);

      try {
        // The exclusion set is cloned, so the candidate holds its own set rather than the
        // caller's.
        divergenceSet = non_vxp.clone();
      } catch(java.lang.CloneNotSupportedException e){
        throw new ButCloneIsSupportedError(e);
      }

    }

    private static final int NONZERO_SEED = 23;
    private static final int ODD_PRIME    = 37;

    /**
     * Mixes the same four fields that equals compares, so equal candidates hash alike.
     */
    public int hashCode(){
      int hash = NONZERO_SEED;
      final long lhasher = Double.doubleToLongBits(logProb);
      hash = ODD_PRIME*hash + (int)(lhasher ^ (lhasher >>> 32));
      hash = ODD_PRIME*hash + divergenceIndex;
      hash = ODD_PRIME*hash + Arrays.hashCode(prefix);
      hash = ODD_PRIME*hash + divergenceSet.hashCode();
      return hash;
    }
    public boolean equals(Object o){
      if(o instanceof Candidate){
        Candidate that = (Candidate) o;
        return this.logProb == that.logProb
          && this.divergenceIndex == that.divergenceIndex
          && java.util.Arrays.equals(this.prefix,that.prefix)
          && this.divergenceSet.equals(that.divergenceSet);
      } else
        return false;
    }
    /**
     * Orders by score, then divergence position, then prefix tags in order, then exclusion-set
     * elements in iteration order, so candidates with equal scores still get a fixed order.
     */
    public int compareTo(Candidate that) {
      int c = Double.compare(this.logProb,that.logProb);
      if(0 != c) return c;
      else {
        
        int x = this.divergenceIndex;
        int y = that.divergenceIndex;
        if(x != y) return x > y ? 1 : -1;
        else {
          
          // Both prefixes have length divergenceIndex here, because the two indexes were just
          // found equal.
          for(int i = 0; i < this.divergenceIndex; i++) {
            x = this.prefix[i];
            y = that.prefix[i];
            if(x != y) return x > y ? 1 : -1;
          }
                
          IntSet.IntSetIterator xit = this.divergenceSet.iterator();
          IntSet.IntSetIterator yit = that.divergenceSet.iterator();
          while(xit.hasNext() && yit.hasNext()){
            x = xit.nextInt();
            y = yit.nextInt();
            if(x != y) return x > y ? 1 : -1;
          }
          
          // all shared positions agree, so the set
          // with elements left over compares greater
          if(xit.hasNext())
            return 1;
          else if(yit.hasNext())
            return -1;
          else
            return 0;
            
        }
      }
    }
  }
        
  protected final Ksi ksi;
  protected final F<Integer,IntSet> dict;
  /**
   * Sequence length; it must be at least 2 because positions 0 and 1 are chosen together as a
   * pair.
   */
  protected final int maxIndex;
  /**
   * Pending candidates, ordered by a ConverseComparator wrapped around Candidate's compareTo; poll
   * takes the head of that order.
   */
  protected final PriorityQueue<Candidate> candidateSet;
  /**
   * False until the first sequence has been returned; next and hasNext branch on it.
   */
  private boolean returnedFirstBest;

  public NilssonGoldbergerFO(final F<Integer,IntSet> dict,
                             final Ksi ksi,
                             final int maxIndex) throws IllegalArgumentException {
    if(null == dict || null == ksi || maxIndex < 2)
      throw new IllegalArgumentException();
    else {
      this.dict = dict;
      this.ksi  = ksi;
      this.maxIndex = maxIndex;
      // This is only an initial capacity, and the queue grows as candidates are added.
      candidateSet = new PriorityQueue<Candidate>(5*maxIndex,new ConverseComparator(new NaturalComparator<Candidate>()));
      returnedFirstBest = false;
    }
  }

  /**
   * An empty or missing tag set at any position is treated as fatal rather than skipped. Returns
   * a copy, since callers narrow it in place with difference.
   */
  private final IntSet getTagsAt(final int i){
    final IntSet xis = dict.f(i);
    if(null == xis || xis.isEmpty())
      throw new RuntimeException("No tags available at position "+i);
    else
      try {
        return xis.clone();
      } catch(java.lang.CloneNotSupportedException e){
        throw new ButCloneIsSupportedError(e);
      }
  }

  /**
   * Best follower of xi at position i among xjs; the strict comparison keeps the first tag in
   * iteration order on ties.
   */
  private final int argmax_ksi(final int i,
                               final int xi,
                               final IntSet xjs){
    assert null != xjs && !xjs.isEmpty();

    Iterator<Integer> it = xjs.iterator();
    int best_xj = it.next();
    double best_logprob = ksi.ksi(i,xi,best_xj);

    while(it.hasNext()){
      final int xj = it.next();
      final double logprob = ksi.ksi(i,xi,xj);
      if(logprob > best_logprob){
        best_logprob = logprob;
        best_xj = xj;
      }
    }

    return best_xj;
  }

  private final double max_ksi(final int i,
                               final int xi,
                               final IntSet xjs){
    assert null != xjs && !xjs.isEmpty();

    // The result stays negative infinity only if every score it sees is negative infinity.
    double best_logprob = Double.NEGATIVE_INFINITY;

    for(final int xj : xjs){
      final double logprob = ksi.ksi(i,xi,xj);
      if(logprob > best_logprob){
        best_logprob = logprob;
      }
    }

    return best_logprob;

  }

  /**
   * Finds the highest-scoring pair. It first fixes the first xi and scans every xj, then for each
   * later xi finds that tag's best xj and replaces the pair only on a strictly higher score.
   * Example: if (a, y) scores -1.0 and b's best, (b, z), scores -0.5, then (b, z) wins.
   */
  private final Tuple<Integer,Integer> argmax_argmax_ksi(final int i,
                                                         final IntSet xis,
                                                         final IntSet xjs){
    assert null != xis && !xis.isEmpty();
    assert null != xjs && !xjs.isEmpty();

    Iterator<Integer> it = xis.iterator();
    Iterator<Integer> jt = xjs.iterator();

    int best_xi = it.next();
    int best_xj = jt.next();
    double best_logprob = ksi.ksi(i,best_xi,best_xj);

    while(jt.hasNext()){
      final int xj = jt.next();
      final double logprob = ksi.ksi(i,best_xi,xj);
      if(logprob > best_logprob){
        best_logprob = logprob;
        best_xj = xj;
      }
    }

    while(it.hasNext()){
      final int xi = it.next();
      jt = xjs.iterator();

      int best_xj_given_xi = jt.next();
      double best_xj_given_xi_logprob = ksi.ksi(i,xi,best_xj_given_xi);

      while(jt.hasNext()){
        final int xj = jt.next();
        final double logprob = ksi.ksi(i,xi,xj);
        if(logprob > best_xj_given_xi_logprob){
          best_xj_given_xi_logprob = logprob;
          best_xj_given_xi = xj;
        }
      }

      if(best_xj_given_xi_logprob > best_logprob){
        best_logprob = best_xj_given_xi_logprob;
        best_xi = xi;
        best_xj = best_xj_given_xi;
      }

    }

    return new Tuple<Integer,Integer>(best_xi, best_xj);
  }

  /**
   * Returns the score of the best pair over all combinations, without the pair itself.
   */
  private final double max_max_ksi(final int i,
                                   final IntSet xis,
                                   final IntSet xjs) {
    assert null != xis && !xis.isEmpty();
    assert null != xjs && !xjs.isEmpty();

    double best_logprob = Double.NEGATIVE_INFINITY;

    for(final int xi : xis){
      for(final int xj : xjs){
        final double logprob = ksi.ksi(i,xi,xj);
        if(logprob > best_logprob){
          best_logprob = logprob;
        }
      }
    }

    return best_logprob;

  }

  /**
   * Runs once, on the first next call: it builds the first sequence, seeds the queue with its
   * partitions, and marks the first result as returned.
   */
  private final
    int[] firstBest(){
    assert candidateSet.isEmpty();
    assert !returnedFirstBest;

    final int[] vx = extractFromZero(getTagsAt(0),getTagsAt(1));

    computeFirstPartition(vx);
    
    returnedFirstBest = true;

    return vx;
  }

  private final
    int[] extractFromZero(final IntSet x0s,
                          final IntSet x1s){
    
    // Positions 0 and 1 are chosen together; each later position j takes the best follower of the
    // tag at j-1, so each choice depends only on the tag before it.
    final Tuple<Integer,Integer> x0_x1 = argmax_argmax_ksi(0,x0s,x1s);

    final int[] vx = new int[maxIndex];
    vx[0] = x0_x1.fst;
    vx[1] = x0_x1.snd;

    int i = 1;
    for(int j = i+1; j < maxIndex; j++){
      vx[j] = argmax_ksi(i,vx[i],getTagsAt(j));
      i = j;
    }
    
    return vx;
  }

  /**
   * Splits all sequences other than vx into disjoint candidates: one that changes position 0, and,
   * for each later position j, one that keeps vx[0..j-1] and changes position j.
   */
  private final void computeFirstPartition(final int[] vx){
    assert candidateSet.isEmpty();
    assert null != vx;

    {

      final IntSet non_x0s = new IntSet(vx[0]);
      final IntSet x0s = getTagsAt(0).difference(non_x0s);

      if(!x0s.isEmpty()){

        final IntSet x1s = getTagsAt(1);

        if(!x1s.isEmpty()){
          // Score is the best pair whose first tag differs from vx[0], with any allowed second
          // tag.
          final double p0 = max_max_ksi(0,x0s,x1s);
          candidateSet.add(new Candidate(p0,0,vx,non_x0s));
        }

      }

    }

    for(int j = 1; j < vx.length; j++){
      final int xi = vx[j-1];
      final IntSet non_xjs = new IntSet(vx[j]);
      final IntSet xjs = getTagsAt(j).difference(non_xjs);
      if(!xjs.isEmpty()){
        // Score is the best transition from the kept tag at j-1 to a different tag at j; a
        // position with only one allowed tag yields no candidate.
        final double pj = max_ksi(j-1,xi,xjs);
        candidateSet.add(new Candidate(pj,j,vx,non_xjs));
      }
    }
    
  }

  /**
   * Returns null once no candidates remain, and next turns that into NoSuchElementException.
   */
  private final int[] nextBest(){ 
    assert returnedFirstBest;

    if(candidateSet.isEmpty())
      return null;
    else {

      final Candidate c = candidateSet.poll();
      final int[] vx = extractBest(c);
      // The popped candidate is split only after its sequence is extracted, because the split
      // needs that sequence.
      partitionAndAddToCandidateSet(c,vx);

      assert null != vx;
      return vx;

    }

  }

  /**
   * Rebuilds the best sequence inside a candidate: the tag at m comes only from allowed tags
   * outside the exclusion set, and tags after m are chosen greedily as in extractFromZero.
   */
  private final int[] extractBest(final Candidate c){
    assert null != c;

    final int m = c.divergenceIndex;
    final int[] vxc = c.prefix;
    // This set is nonempty if dict returns the same set for the position each time, because a
    // candidate is queued only when this same difference was nonempty.
    final IntSet xms = getTagsAt(m).difference(c.divergenceSet);

    if(0 == m){
      // With m = 0 there is no prefix, so the first pair is chosen together again, from the first
      // tags that remain.
      return extractFromZero(xms,getTagsAt(1));
    } else {
      final int[] vx = new int[maxIndex];

      for(int i = 0; i < m; i++)
        vx[i] = vxc[i];
      vx[m] = argmax_ksi(m-1,vx[m-1],xms);

    
      int i = m;
      for(int j = i+1; j < maxIndex; j++){
        vx[j] = argmax_ksi(i,vx[i],getTagsAt(j));
        i = j;
      }

      return vx;
    }
  }

  /**
   * Splits the popped candidate's sequences, minus vx, into new candidates: one at position m that
   * also excludes vx[m], and, for each j after m, one that keeps vx[0..j-1] and excludes vx[j].
   */
  private final void partitionAndAddToCandidateSet(final Candidate c,
                                                   final int[] vx){
    assert null != c;
    assert null != vx;

    final double p_vx = c.logProb;
    final int m = c.divergenceIndex;

    if(0 == m){
      
      // The set returned by insert holds the earlier exclusions plus vx[0], so each further
      // candidate at position 0 excludes one more tag.
      final IntSet non_x0s = c.divergenceSet.insert(vx[0]);
      final IntSet x0s = getTagsAt(0).difference(non_x0s);

      if(!x0s.isEmpty()){
        final IntSet x1s = getTagsAt(1);
        // The score swaps the current first transition for the best alternative, e.g. p_vx = -5.0,
        // best alternative -2.5 and current -1.0 give -6.5.
        final double p0 = p_vx + max_max_ksi(0,x0s,x1s) - ksi.ksi(0,vx[0],vx[1]);
        candidateSet.add(new Candidate(p0,0,vx,non_x0s));
      }

    } else {
      
      final IntSet non_xms = c.divergenceSet.insert(vx[m]);
      final IntSet xms = getTagsAt(m).difference(non_xms);
      if(!xms.isEmpty()){
        final double pm = p_vx + max_ksi(m-1,vx[m-1],xms) - ksi.ksi(m-1,vx[m-1],vx[m]);
        candidateSet.add(new Candidate(pm,m,vx,non_xms));
      }

    }

    for(int j = m+1; j < maxIndex; j++){
      // Each position after m gets a fresh single-tag exclusion set, because those positions have
      // not yet diverged from vx.
      final IntSet non_xjs = new IntSet(vx[j]);
      final IntSet xjs = getTagsAt(j).difference(non_xjs);
      if(!xjs.isEmpty()){
        final double pj = p_vx + max_ksi(j-1,vx[j-1],xjs) - ksi.ksi(j-1,vx[j-1],vx[j]);
        candidateSet.add(new Candidate(pj,j,vx,non_xjs));
      }
    }

    return;
  }





  /**
   * Always true before the first result, because the first sequence is built on demand; after
   * that, true while candidates remain.
   */
  public boolean hasNext() { return !returnedFirstBest || !candidateSet.isEmpty(); }

  public int[] next() throws NoSuchElementException {
    if(returnedFirstBest){
      int[] vx = nextBest();
      if(null == vx)
        throw new NoSuchElementException();
      else
        return vx;
    }else
      return firstBest();
  }
  
  /**
   * Sequences are generated as they are requested rather than held in a collection, so removal is
   * not supported.
   */
  public void remove() throws java.lang.UnsupportedOperationException { throw new java.lang.UnsupportedOperationException(); }

}
