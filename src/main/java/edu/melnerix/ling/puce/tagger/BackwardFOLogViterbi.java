/*
 * Computes backward first-order Viterbi scores in log space. For each position from maxIndex down,
 * beta maps each candidate tag to the best log score of the rest of the sentence after it. The
 * constructor seeds maxIndex with the log of coprior. It then reads the sentence from its last
 * word, and each further word makes step build the next-lower position. Every position is filled
 * during construction, and getViterbiLogProbabilityFrom only reads them.
 */
package edu.melnerix.ling.puce.tagger;

import edu.melnerix.ling.puce.data.IntMap;
import edu.melnerix.ling.puce.functional.F;
import edu.melnerix.ling.puce.model.ProbOfTagGivenUnigram;
import edu.melnerix.ling.puce.model.ProbOfWordGivenTag;
import edu.melnerix.ling.puce.model.TagDictionary;

import java.util.Iterator;
import java.util.Map;

public class BackwardFOLogViterbi {
	protected final int maxIndex;
	/**
	 * Maps each position to a map from tag to log score; step leaves out tags whose score would be
	 * negative infinity.
	 */
	protected IntMap<IntMap<Double>> beta;
	protected final ProbOfTagGivenUnigram ptt;
	protected final ProbOfWordGivenTag pwt;
	protected final TagDictionary dict;

	public BackwardFOLogViterbi(
		ProbOfTagGivenUnigram ptt, ProbOfWordGivenTag pwt, TagDictionary dict,
		IntMap<Double> coprior, int maxIndex, Iterator<Integer> reverseSentence
	) throws
		IllegalArgumentException, MissingIndexException, BrokenStepException
	{ // CRASHME: IllArg, MissingIndex, BrokenStep
		if(!(
			null != ptt && null != pwt && null != dict && null != coprior &&
			null != reverseSentence &&
			maxIndex > 0 &&
			reverseSentence.hasNext()
		))
			throw new IllegalArgumentException();
		this.ptt = ptt; this.pwt = pwt; this.dict = dict;

		this.maxIndex = maxIndex;
		beta = new IntMap<IntMap<Double>>();
		{ // initial
			beta.insert(this.maxIndex, coprior.fmap(new CoerceCoprior()));
		}

		// step
		// scope j, wj, beta_j
		{
			int j = maxIndex;
			// The first word read belongs to maxIndex. It is held as wj because its emission is
			// only charged when stepping down to maxIndex - 1.
			int wj = reverseSentence.next();
			
			IntMap<Double> beta_j = beta.get(j);
			if(null == beta_j) throw new MissingIndexException(j);

			while(reverseSentence.hasNext()) {
				final int i = j - 1;
				int wi = reverseSentence.next();
				IntMap<Double> beta_i = step(beta_j, wj, wi);
				if(beta_i.isEmpty()) throw new BrokenStepException(i);
				beta.insert(i, beta_i);
				j = i;
				beta_j = beta_i;
				wj = wi;
			}
		}
	}

	private static final class CoerceCoprior implements F<Double,Double> {
		public CoerceCoprior() { }
		public Double f(Double prob) {
			return Math.log(prob);
		}
	}
	
	/**
	 * For each tag ti of wi, keeps the maximum over tags tj above of log(ptt(tj, ti) * pwt(wj,
	 * tj)) + beta_j[tj]. The word wi only picks the candidate tags; its own emission is not added.
	 * E.g. beta_j {A: -1, B: -2} with products 0.5 and 0.25 gives max(-1.693, -3.386) = -1.693.
	 */
	protected IntMap<Double> step(
		IntMap<Double> beta_j, int wj, int wi
	) throws
		MissingIndexException, BrokenStepException
	{
		IntMap<Double> beta_i = new IntMap<Double>();
		for(int ti : dict.getTagDict(wi)) {
			double best_bi = Double.NEGATIVE_INFINITY;
			for(Map.Entry<Integer,Double> e : beta_j.entrySet()) {
				int tj = e.getKey();
				double bj = e.getValue();
				double p_ti2tj = ptt.probOfTagGivenUnigram(tj, ti);
				double p_tj2wj = pwt.probOfWordGivenTag(wj, tj);

				double bi = Math.log(p_ti2tj * p_tj2wj) + bj;

				if(bi > best_bi) best_bi = bi;
			}
			// no path from ti onward survives
			if(best_bi == Double.NEGATIVE_INFINITY) continue;
			beta_i.insert(ti, best_bi);
		}
		return beta_i;
	}

	public double getViterbiLogProbabilityFrom(int i, int ti)
		throws IllegalArgumentException, MissingIndexException, NoViterbiPathException
	{ // CRASHME: IllArg, MissingIndex, NoViterbiPath
		if(!(i <= maxIndex & i > 0)) throw new IllegalArgumentException();
		IntMap<Double> beta_i = beta.get(i);
		if(null == beta_i) throw new MissingIndexException(i);
		Double beta_i_ti = beta_i.get(ti);
		if(null == beta_i_ti) throw new NoViterbiPathException(i, ti);
		return beta_i_ti;
	}

}
