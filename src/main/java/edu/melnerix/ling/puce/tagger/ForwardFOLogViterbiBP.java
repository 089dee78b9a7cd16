/*
 * Runs first-order Viterbi forward in log space over a sentence fed one word at a time. alpha maps
 * each position to a map from tag to AlphaEntry, which holds the best log score of any tag path
 * ending there and the tag that path came from. The constructor seeds position 0 from the prior,
 * and each step call adds the next position, so calls must follow word order. The query methods
 * read scores, pick the best tag at a position and follow backTag pointers leftward to recover
 * tags.
 */
package edu.melnerix.ling.puce.tagger;

import edu.melnerix.ling.puce.data.IntMap;
import edu.melnerix.ling.puce.functional.F;
import edu.melnerix.ling.puce.model.ProbOfTagGivenUnigram;
import edu.melnerix.ling.puce.model.ProbOfWordGivenTag;
import edu.melnerix.ling.puce.model.TagDictionary;
import edu.melnerix.ling.puce.model.Unigram;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * <br> First-order forward viterbi in log space with back-pointers,
 * computed incrementally one word per step.
 *
 * <br> This implementation also has step-by-step returns of the
 * probability and does not have a multiple step algorithm.
 */
public class ForwardFOLogViterbiBP {
	/**
	 * One trellis cell. logProb scores the best path to this tag, and backTag names that path's
	 * tag one position earlier; at position 0 it holds impossibleTag.
	 */
	public static final class AlphaEntry {
		public final double logProb;
		public final int backTag;
		public AlphaEntry(double lp, int bp) { logProb = lp; backTag = bp; }
	}

	/**
	 * Highest filled position. Position k holds the tags of the k-th word, so this equals the
	 * number of words stepped so far.
	 */
	protected int currentMaxIndex;
	public final int getCurrentMaxIndex() { return currentMaxIndex; }
	protected final IntMap<IntMap<AlphaEntry>> alpha;
	protected final ProbOfTagGivenUnigram ptt;
	protected final ProbOfWordGivenTag pwt;
	protected final TagDictionary dict;

	public ForwardFOLogViterbiBP(
		ProbOfTagGivenUnigram ptt, ProbOfWordGivenTag pwt, TagDictionary dict,
		IntMap<Double> prior, final int impossibleTag
	) {
		if(!(
			null != ptt & null != pwt & null != dict & null != prior
		))
			throw new IllegalArgumentException();
		this.ptt = ptt; this.pwt = pwt; this.dict = dict;

		this.currentMaxIndex = 0;
		alpha = new IntMap<IntMap<AlphaEntry>>();
		// initial
		alpha.insert(this.currentMaxIndex, prior.fmap(new CoercePrior(impossibleTag)));
	}

	/**
	 * Turns a prior probability into a log score. A zero prior gives negative infinity, so that
	 * tag never wins a later maximum against a finite score.
	 */
	private static final class CoercePrior
		implements F<Double,AlphaEntry>
	{
		private final int impossibleTag;
		public CoercePrior(int impossibleTag)
		{ this.impossibleTag = impossibleTag; }
		public AlphaEntry f(Double prob)
		{ return new AlphaEntry(Math.log(prob), impossibleTag); }
	}

	// step
	public void step(int wj) throws MissingIndexException, BrokenStepException { // CRASHME: MissingIndex, BrokenStep
		final int i = currentMaxIndex;
		final int j = i + 1;
		final IntMap<AlphaEntry> alpha_i = alpha.get(i);
		if(null == alpha_i) throw new MissingIndexException(i);
		// An empty map here can only be the seed from an empty prior, because step throws rather
		// than store an empty map.
		if(alpha_i.isEmpty()) throw new BrokenStepException(i);
		final IntMap<AlphaEntry> alpha_j = new IntMap<AlphaEntry>();

		// Unlike the backward pass, the emission of wj is added into alpha_j, so a score at j
		// covers words 1 through j.
		for(int tj : dict.getTagDict(wj)) {
			final double p_tj2wj = pwt.probOfWordGivenTag(wj, tj);
			double ai, aj, best_aj; //best_aj >= aj
			int ti, best_ti;
			// use the first element in alpha_i as the first
			// instance of best_ti with which to conduct elim and avoid
			// having to introduce a sentinel.
			{
				Iterator<Map.Entry<Integer,AlphaEntry>> es = alpha_i.entrySet().iterator();
				Map.Entry<Integer,AlphaEntry> e;
				e = es.next();
				best_ti = ti = e.getKey();
				ai = e.getValue().logProb;
				final double p_ti2tj = ptt.probOfTagGivenUnigram(tj, ti);
				// alpha_i_ti + log(p_ti2tj * p_tj2wj)
				best_aj = aj = ai + Math.log(p_ti2tj * p_tj2wj);
				while(es.hasNext()) {
					e = es.next();
					ti = e.getKey();
					ai = e.getValue().logProb;
					final double p_ti2tj_r = ptt.probOfTagGivenUnigram(tj, ti);
					aj = ai + Math.log(p_ti2tj_r * p_tj2wj);
					// The strict comparison keeps the earlier-iterated tag when scores tie.
					if(best_aj < aj) {
						best_ti = ti;
						best_aj = aj;
					}
				}
			}
			// If every product is zero, best_aj stays negative infinity from the first entry and
			// tj gets no cell.
			if(best_aj > Double.NEGATIVE_INFINITY) // skip tj if every path to it is broken
				alpha_j.put(tj, new AlphaEntry(best_aj, best_ti));
		} // for tj : getTagDict(wj)
		// Throwing before currentMaxIndex and alpha change leaves the object at position i,
		// exactly as before the call.
		if(alpha_j.isEmpty()) throw new BrokenStepException(j);
		currentMaxIndex = j;
		alpha.insert(j, alpha_j);
	}

	public double getViterbiPerplexityTo(int i, int ti)
		throws IllegalArgumentException, MissingIndexException, NoViterbiPathException
	{
		if(!(i <= currentMaxIndex & i > 0)) throw new IllegalArgumentException();
		final IntMap<AlphaEntry> alpha_i = alpha.get(i);
		if(null == alpha_i) throw new MissingIndexException(i);
		final AlphaEntry alpha_i_ti = alpha_i.get(ti);
		if(null == alpha_i_ti) throw new NoViterbiPathException(i, new Unigram(ti));
		// Per-word perplexity: e.g. a logProb of -6 at i = 3 gives exp(2) ≈ 7.39.
		return Math.exp(-(alpha_i_ti.logProb / i));
	}

	public double getViterbiLogProbabilityTo(int i, int ti)
		throws IllegalArgumentException, MissingIndexException, NoViterbiPathException
	{
		if(!(i <= currentMaxIndex & i > 0)) throw new IllegalArgumentException();
		final IntMap<AlphaEntry> alpha_i = alpha.get(i);
		if(null == alpha_i) throw new MissingIndexException(i);
		final AlphaEntry alpha_i_ti = alpha_i.get(ti);
		if(null == alpha_i_ti) throw new NoViterbiPathException(i, new Unigram(ti));
		return alpha_i_ti.logProb;
	}

	/**
	 * Returns the tag with the highest logProb at i, keeping the first one iterated on ties. An
	 * empty map throws NoSuchElementException at the first next call.
	 */
	public int getBestTagsAt(final int i) // i <= currentMaxIndex
		throws
			IllegalArgumentException,
			MissingIndexException,
			NoSuchElementException
	{
		if(i > currentMaxIndex) throw new IllegalArgumentException();
		final IntMap<AlphaEntry> alpha_i = alpha.get(i);
		if(null == alpha_i) throw new MissingIndexException(i);
		Iterator<Map.Entry<Integer,AlphaEntry>> it = alpha_i.entrySet().iterator();
		Map.Entry<Integer,AlphaEntry> e;
		Map.Entry<Integer,AlphaEntry> best_e = it.next(); // CRASHME: NoSuchElement
		while(it.hasNext()) {
			e = it.next();
			if(e.getValue().logProb > best_e.getValue().logProb) best_e = e;
		}
		return best_e.getKey();
	} // public int getBestTagsAt(final int i)

	public int getViterbiTagsAtTo(final int m, final int n, int tn)
		throws
			IllegalArgumentException,
			MissingIndexException,
			NoViterbiPathException
	{
		if(!(0 <= m & m <= n & n <= currentMaxIndex)) throw new IllegalArgumentException();
		final IntMap<AlphaEntry> alpha_n = alpha.get(n);
		if(null == alpha_n) throw new MissingIndexException(n);
		final AlphaEntry alpha_n_tn = alpha_n.get(tn);
		if(null == alpha_n_tn) throw new NoViterbiPathException(n, tn);
		// ti starts as the tag at n - 1, and each loop turn moves one position left, so it ends as
		// the tag at m. E.g. n = 5, m = 2: it starts at 4, and turns i = 4 and 3 give the tags at
		// 3 and then 2.
		int ti = alpha_n_tn.backTag;

		for(int i = n - 1; i > m; i--) {
			final IntMap<AlphaEntry> alpha_i = alpha.get(i);
			if(null == alpha_i) throw new MissingIndexException(i);
			final AlphaEntry alpha_i_ti = alpha_i.get(ti);
			if(null == alpha_i_ti) throw new BrokenBackPointerException(i, new Unigram(ti));
			ti = alpha_i_ti.backTag;
		} //for(int i = n - 1; i > m; i--) {
		return ti;
	} // public int getViterbiTagsAtTo(final int m, final int n, int tn)

	public int[] extractViterbiTagging(int n, int tn)
		throws
			IllegalArgumentException,
			MissingIndexException,
			BrokenBackPointerException,
			NoViterbiPathException
	{
		if(!(n <= currentMaxIndex & n > 0)) throw new IllegalArgumentException();
		// tags[k - 1] holds the tag at position k. Position 0, the prior, is left out, so the
		// array has n entries.
		final int[] tags = new int[n];
		tags[n - 1] = tn;
		final IntMap<AlphaEntry> alpha_n = alpha.get(n);
		if(null == alpha_n) throw new MissingIndexException(n);
		final AlphaEntry alpha_n_tn = alpha_n.get(tn);
		if(null == alpha_n_tn) throw new NoViterbiPathException(n, tn);
		int ti = alpha_n_tn.backTag;

		// E.g. n = 3: tags[2] = tn, turn i = 2 stores the tag at 2 and turn i = 1 the tag at 1.
		// The last backTag read points into position 0 and is dropped.
		for(int i = n - 1; i > 0; i--) {
			tags[i - 1] = ti;
			final IntMap<AlphaEntry> alpha_i = alpha.get(i);
			if(null == alpha_i) throw new MissingIndexException(i);
			final AlphaEntry alpha_i_ti = alpha_i.get(ti);
			if(null == alpha_i_ti) throw new BrokenBackPointerException(i, new Unigram(ti));
			ti = alpha_i_ti.backTag;
		} //for(int i = n - 1; i > 0; i--) {
		return tags;
	} // public int[] extractViterbiTagging(int n, int tn)
} // public class ForwardFOLogViterbiBP {
