package edu.melnerix.ling.puce.tagger;

import edu.melnerix.ling.puce.data.IntMap;
import edu.melnerix.ling.puce.data.IntSet;
import edu.melnerix.ling.puce.data.InternTable;
import edu.melnerix.ling.puce.functional.F;
import edu.melnerix.ling.puce.model.ProbOfTagGivenUnigram;
import edu.melnerix.ling.puce.model.ProbOfWordGivenTag;
import edu.melnerix.ling.puce.model.TagDictionary;
import edu.melnerix.ling.puce.util.iterator.ArrayIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tagger wrapper for the <code>ForwardFOLogViterbiBP</code> forward
 * viterbi probability algorithm and the <code>NilssonGoldbergerFO</code>
 * N-best solution iterator.
 *
 * In short: this class produces a tagger that is able to incrementally
 * tag a stream of words with the most likely (viterbi) tag sequence,
 * extract paths, and iterate sequentially through a list of next best
 * solutions.
 */
public class BigramTagger implements Tagger<TaggedWord> {
  protected final ProbOfTagGivenUnigram ptt;
  protected final ProbOfWordGivenTag pwt;
  protected final TagDictionary dict;
  protected final IntMap<Double> prior;
  protected final IntMap<Double> coprior;
  protected final InternTable<String> wordIT;
  protected final InternTable<String> tagIT;
  /**
   * Used as the back tag of position 0 in the forward pass.
   */
  protected final int impossibleTag;

  // ----------------------------------
  // fields related to the current sentence
  protected ArrayList<Integer> c_completeSentence;
  /**
   * Once set, addWord rejects words until startNextSentence.
   */
  protected boolean c_isFinished;
  protected ForwardFOLogViterbiBP c_fwd;
  protected PositionDict c_positionDict;

  // -----------------------------------
  // fields related to
  // one-best solution; next-best solution
  protected int c_nextbestPosition;
  /**
   * Built from an array copied in getNewFirstBest, so words added later are not in it.
   */
  protected ArrayIterator<Integer> c_nextbestReverseSentence;
  protected NilssonGoldbergerFO c_nextbestIterator;
  /**
   * Tags of the first best, which getNextBest skips.
   */
  protected int[] c_nextbestFirstBest;

  // ----------------------------------
  // fields related to one-best change
  protected int c_wnfbcPosition;
  /**
   * Position and tag of the 1-best last reported; willNewFirstBestChange compares against them.
   */
  protected int c_wnfbcTag;

  // ----------------------------------------------------------------------
  // initializer logic
  // ----------------------------------------------------------------------

  public BigramTagger(
    ProbOfTagGivenUnigram ptt, ProbOfWordGivenTag pwt, TagDictionary dict,
    IntMap<Double> prior, IntMap<Double> coprior,
    InternTable<String> wordIT, InternTable<String> tagIT,
    int impossibleTag
  ) {
    if(!(
      null != ptt & null != pwt & null != dict & null != prior &
      null != coprior & null != wordIT & null != tagIT
    ))
      throw new IllegalArgumentException();

    this.ptt = ptt;
    this.pwt = pwt;
    this.dict = dict;
    this.prior = prior;
    this.coprior = coprior;
    this.wordIT = wordIT;
    this.tagIT = tagIT;
    this.impossibleTag = impossibleTag;

    startNewSentence();
  }
  private final void startNewSentence() {
    c_positionDict = new PositionDict();
    c_completeSentence = new ArrayList<Integer>();
    c_isFinished = false;
    c_fwd = new ForwardFOLogViterbiBP(ptt, pwt, dict, prior, impossibleTag);
    // With no words yet, the reference is position 0 and the best prior tag. An empty prior makes
    // getBestTagsAt throw here.
    c_wnfbcPosition = c_fwd.getCurrentMaxIndex();
    c_wnfbcTag = c_fwd.getBestTagsAt(c_wnfbcPosition);
    // -1 marks that getNewFirstBest has not run for this sentence, and getNextBest refuses to run
    // until it has.
    c_nextbestPosition = -1;
    c_nextbestReverseSentence = null;
    c_nextbestIterator = null;
  }
	
  // ----------------------------------------------------------------------
  // word ingress logic
  // ----------------------------------------------------------------------

 // CRASHME: IllArg, InternTable.Capacity, BrokenStep
  public void addWord(String w)
	  throws
		  IllegalArgumentException,
			InternTable.CapacityExceededException,
			BrokenStepException {

	  int wordID = wordIT.getID(w); // CRASHME: CapacityExceeded (i.e. InternTable filled)
	  addWord(wordID); // CRASHME: IllArg, BrokenStep
  }
  public void addWord(int w)
	  throws
		  IllegalArgumentException,
			BrokenStepException
	{

	  if(c_isFinished) throw new IllegalArgumentException();
	  // The list is 0-based while forward positions start at 1, so the word at position k is
	  // element k - 1.
	  c_completeSentence.add(w);
	  c_fwd.step(w);
	  // Tag sets are keyed by the new forward position, which starts at 1.
	  c_positionDict.insert(c_fwd.getCurrentMaxIndex(), dict.getTagDict(w));
  }
  public void finishSentence() {
	  c_isFinished = true;
  }
  public boolean isSentenceFinished() {
	  return c_isFinished;
  }
  public void startNextSentence() {
	  startNewSentence();
  }

  // ----------------------------------------------------------------------
  // most likely to least likely egress interface
  // ----------------------------------------------------------------------

  // get the ENTIRE current 1-best
  public List<TaggedWord> getNewFirstBest()
    throws NoViterbiPathException
  {
    // scope
    final int n; // sentence position
    final int tn; // tag at last position
    final int[] ts; // 1-best path tags

    // With no words, n is 0 and extractViterbiTagging rejects it with IllegalArgumentException.
    n = c_fwd.getCurrentMaxIndex();
    tn = c_fwd.getBestTagsAt(n);
    ts = c_fwd.extractViterbiTagging(n, tn);

    final List<TaggedWord> tws;
    tws = tagsToTaggedWords(ts);

    c_wnfbcPosition = n;
    c_wnfbcTag = tn;

    // get ready for getNextBest()
    c_nextbestPosition = n;
    c_nextbestFirstBest = ts;
    // reverse sentence
	Integer[] c_completeSentenceArray = c_completeSentence.toArray(new Integer[c_completeSentence.size()]);
	c_nextbestReverseSentence = new ArrayIterator<Integer>(c_completeSentenceArray, n);
    // The backward pass and the next-best iterator are built on the first getNextBest call, so
    // they cost nothing unless next-best solutions are requested.
    c_nextbestIterator = null; // deferred initialization

    // done
    return tws;
  }
  /**
   * ts[k] is the tag of list element k, that is, position k + 1.
   */
  private final List<TaggedWord> tagsToTaggedWords(int[] ts) {
    assert null != ts;
    ArrayList<TaggedWord> tws = new ArrayList<TaggedWord>(ts.length);
    for(int i = 0; i < ts.length; i++) {
      tws.add(new TaggedWord(
        wordIT.fromID(c_completeSentence.get(i)),
        tagIT.fromID(ts[i])
      ));
    }
    return tws;
  } // private final List<TaggedWord> tagsToTaggedWords(int[] ts);

  // CRASHME: NoViterbiPathException
  public boolean willNewFirstBestChange()
	  throws NoViterbiPathException
  {
      
    final int m = c_wnfbcPosition; // old 1-best position
    final int tm = c_wnfbcTag; // old 1-best tag at m
    final int n = c_fwd.getCurrentMaxIndex();
    // Nothing has been added since the last check, so the best path cannot have moved.
    if(m == n) return false;

    final int tn = c_fwd.getBestTagsAt(n);
    // Tag at the old position m on the current best path ending at n. Entries at or before m never
    // change after their step, so an equal tag at m means the whole earlier path is unchanged. On
    // a difference, true is returned without moving the reference, so calls keep returning true
    // until getNewFirstBest resets it.
    final int new_tm = c_fwd.getViterbiTagsAtTo(m, n, tn);

    // new data
    if(new_tm != tm) return true;
    // no change
    c_wnfbcPosition = n;
    // The reference moves to n, so the next check traces back only from the newest position.
    c_wnfbcTag = tn;
    return false;
  } // public boolean willNewFirstBestChange();



  // next tag sequence, in order of decreasing likelihood after the 1-best
  public List<TaggedWord> getNextBest()
	  throws
		  IllegalStateException,
			MissingIndexException,
			BrokenStepException
  {
    // getNewFirstBest must come first, since it fixes the last position the next-best solutions
    // cover.
    if(c_nextbestPosition < 0) throw new IllegalStateException();

    if(null == c_nextbestIterator) {
      // The backward pass starts at c_nextbestPosition with log score 0 for each tag of the last
      // word, as the forward score adds no transition into a boundary after the last word.
      final IntMap<Double> lastTags = new IntMap<Double>();
      for(int tn : dict.getTagDict(c_completeSentence.get(c_nextbestPosition - 1)))
        lastTags.insert(tn, 1.);
      final BackwardFOLogViterbi c_bwd = new BackwardFOLogViterbi( // CRASHME: IllArg, MissingIndex, BrokenStep
        ptt, pwt, dict, lastTags, c_nextbestPosition,
        c_nextbestReverseSentence.clone()
      );
      c_nextbestIterator = new NilssonGoldbergerFO(
        c_positionDict,
				new Ksi(ptt, pwt, c_fwd, c_bwd, c_completeSentence),
        c_nextbestPosition
      );
    }
    // Returns null, not an exception, once no further solution remains. The iterator yields the
    // first best too, not always first when scores tie, so it is skipped by its tags.
    while(c_nextbestIterator.hasNext()) {
      final int[] ts = c_nextbestIterator.next();
      if(!Arrays.equals(ts, c_nextbestFirstBest)) return tagsToTaggedWords(ts);
    }
    return null;
  }

  /**
   * Maps each forward position, starting at 1, to the tag dictionary of its word. It is handed to
   * the next-best iterator, which asks by its own position p, forward position p + 1.
   */
  private static final class PositionDict implements F<Integer,IntSet> {
    private final IntMap<IntSet> i2ts;
    public PositionDict() { i2ts = new IntMap<IntSet>(); }
    public void insert(int i, IntSet tis) {
      assert null != tis;
      i2ts.insert(i, tis);
    }
    public IntSet f(Integer i) {
      IntSet tis = i2ts.get(i.intValue() + 1);
      assert null != tis;
      return tis;
    }
  }

  /**
   * Log score of the best full path with tag ti at i and tj at i + 1: the forward score to (i, ti)
   * plus ksiOpt. Positions are the next-best iterator's, i being forward position i + 1.
   */
  private static final class Ksi implements NilssonGoldbergerFO.Ksi {
    private final ProbOfTagGivenUnigram ptt;
    private final ProbOfWordGivenTag pwt;
    private final ForwardFOLogViterbiBP fwd;
    private final BackwardFOLogViterbi bwd;
    private final ArrayList<Integer> sentence;
    public Ksi(
      ProbOfTagGivenUnigram ptt, ProbOfWordGivenTag pwt,
      ForwardFOLogViterbiBP fwd, BackwardFOLogViterbi bwd,
      ArrayList<Integer> sentence
    ) {
      this.ptt = ptt; this.pwt = pwt;
      this.fwd = fwd; this.bwd = bwd;
      this.sentence = sentence;
    }

    // CRASHME: MissingIndex, NoViterbiPath
    public double ksi(final int i, final int ti, final int tj)
	    throws NoViterbiPathException
    {
			double logAlpha_i_ti = fwd.getViterbiLogProbabilityTo(i + 1, ti);
			return logAlpha_i_ti + ksiOpt(i, ti, tj);
    }
    // CRASHME: MissingIndex, NoViterbiPath
    public double ksiOpt(final int i, final int ti, final int tj)
	    throws NoViterbiPathException
    {
      // Transition from ti to tj, an emission under tj, and the backward score of tj at i + 1, all
      // combined in log space.
      final double a_tj_ti = ptt.probOfTagGivenUnigram(tj, ti);
      final int wj = sentence.get(i+1);
      final double b_wj_tj = pwt.probOfWordGivenTag(wj, tj);

			final double logBeta_j_tj = bwd.getViterbiLogProbabilityFrom(i + 2, tj);

      return Math.log(a_tj_ti * b_wj_tj) + logBeta_j_tj;
    }
	}
}
