/*
 * Trains a tagger on five small tagged sentences and checks its answers against brute force.
 * allTaggings lists every tag sequence that the model's tag dictionary allows, and score rebuilds
 * each sequence's log probability from the model's own probabilities. Viterbi best paths, path
 * scores, perplexity and the order of next-best listing can therefore be compared with an
 * exhaustive search. Other tests cover training counts, first-best changes while words arrive, the
 * start of a new sentence, and back-off for unseen pairs of previous tags.
 */
import edu.melnerix.ling.puce.data.IntSet;
import edu.melnerix.ling.puce.functional.Fmap;
import edu.melnerix.ling.puce.functional.PointBigram;
import edu.melnerix.ling.puce.model.Bigram;
import edu.melnerix.ling.puce.tagger.BigramTagger;
import edu.melnerix.ling.puce.tagger.ForwardFOLogViterbiBP;
import edu.melnerix.ling.puce.tagger.ForwardHOLogViterbiBP;
import edu.melnerix.ling.puce.tagger.TaggedWord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.*;

public class TaggerTest {

	/**
	 * Words and tags alternate on each line; "flies", "like" and "saw" each take two tags, which
	 * gives the taggers real choices.
	 */
	static final String[] CORPUS = {
		"the DT flies NNS like VBP the DT light NN",
		"time NN flies VBZ like IN an DT arrow NN",
		"she PRP saw VBD a DT saw NN",
		"the DT saw NN is VBZ sharp JJ",
		"they PRP like VBP a DT light NN"
	};

	/**
	 * Builds a new tagger for each call, so no test sees another's sentence state.
	 */
	static Tagger trained() {
		Tagger t = new Tagger();
		for (String line : CORPUS) t.train(line);
		t.startTagger();
		return t;
	}

	static int id(Tagger t, String word) throws Exception {
		return t.words.getID(word);
	}

	static Tagger tagging(String... sentence) {
		Tagger t = trained();
		for (String w : sentence) t.addWord(w);
		t.finishSentence();
		return t;
	}

	static String tagsOf(List<TaggedWord> tws) {
		List<String> tags = new ArrayList<String>();
		for (TaggedWord tw : tws) tags.add(tw.tag);
		return String.join(" ", tags);
	}

	/** Every tagging of the sentence from the model's tag dictionary. */
	static List<int[]> allTaggings(Tagger t, int[] ws) {
		// Starts from one empty prefix and extends every prefix by each tag allowed for the next
		// word, so the count is the product of dictionary sizes; sizes 1, 7 and 2 give 14
		// taggings, and an empty sentence gives only the empty one.
		List<int[]> all = new ArrayList<int[]>();
		all.add(new int[0]);
		for (int w : ws) {
			List<int[]> longer = new ArrayList<int[]>();
			for (int[] prefix : all)
				for (int tag : t.model.getTagDict(w)) {
					int[] ts = Arrays.copyOf(prefix, prefix.length + 1);
					ts[prefix.length] = tag;
					longer.add(ts);
				}
			all = longer;
		}
		return all;
	}

	/** Sum of log p(tk | tk-1) + log p(wk | tk), or with trigram of log p(tk | tk-1, tk-2). */
	static double score(Tagger t, int[] ws, int[] ts, boolean trigram) {
		double s = 0;
		// Both previous tags start at bos, so the first word's trigram is conditioned on two
		// boundaries, and no closing transition is added after the last word.
		int older = t.bos, prev = t.bos;
		for (int k = 0; k < ws.length; k++) {
			// The argument order is the tag, then the previous tag, then the tag before that.
			double pt = trigram ? t.model.probOfTagGivenBigram(ts[k], prev, older)
				: t.model.probOfTagGivenUnigram(ts[k], prev);
			s += Math.log(pt) + Math.log(t.model.probOfWordGivenTag(ws[k], ts[k]));
			older = prev;
			prev = ts[k];
		}
		return s;
	}

	@Test
	public void trainingCountsTokensWordsAndTagDictionary() throws Exception {
		Tagger t = new Tagger();
		List<?> emissions = t.train("the DT saw NN is VBZ sharp JJ");
		t.train("she PRP saw VBD a DT saw NN");
		// One entry per word plus one: five for this four-word sentence.
		assertEquals(5, emissions.size());
		// Two boundary tokens and eight words; the boundary word "" is one of seven distinct words.
		assertEquals(10, t.model.getTokenCount());
		assertEquals(1 + 7, t.model.getVocabCount());
		// "saw" was seen as NN and as VBD, so its dictionary holds exactly those two tags.
		assertEquals(new HashSet<Integer>(Arrays.asList(t.tags.getID("NN"), t.tags.getID("VBD"))),
			new HashSet<Integer>(t.model.getTagDict(id(t, "saw"))));
		assertFalse(t.model.isOOV(id(t, "saw")));
		// An unknown word may take every tag emitted so far: DT NN VBZ JJ PRP VBD and the boundary.
		assertTrue(t.model.isOOV(id(t, "unseen")));
		assertEquals(7, t.model.getTagDict(id(t, "unseen")).size());
	}

	@Test
	public void firstBestTagsTheSentence() {
		Tagger t = tagging("the", "saw", "is", "sharp");
		assertTrue(t.tagger.isSentenceFinished());
		assertEquals("DT NN VBZ JJ", tagsOf(t.tagger.getNewFirstBest()));
	}

	@Test
	public void nextBestListsEveryOtherTaggingInScoreOrderThenNull() throws Exception {
		// "cat" is unknown, so it may take any tag, which makes the set of taggings large enough
		// to test ordering.
		Tagger t = tagging("the", "cat", "saw", "the", "flies");
		int[] ws = {id(t, "the"), id(t, "cat"), id(t, "saw"), id(t, "the"), id(t, "flies")};
		List<IntSet> dicts = new ArrayList<IntSet>();
		// Copies are kept so that the final loop can confirm tagging left every dictionary
		// unchanged.
		for (int w : ws) dicts.add(t.model.getTagDict(w).clone());
		List<int[]> all = allTaggings(t, ws);
		double best = Double.NEGATIVE_INFINITY;
		for (int[] ts : all) best = Math.max(best, score(t, ws, ts, false));

		List<TaggedWord> first = t.tagger.getNewFirstBest();
		Set<String> seen = new HashSet<String>();
		seen.add(tagsOf(first));
		// Starting from the brute-force best means even the first next-best may not score higher
		// than it.
		double previous = best;
		List<TaggedWord> next;
		while (null != (next = t.tagger.getNextBest())) {
			double s = score(t, ws, tagIds(t, next), false);
			assertTrue("out of order", s <= previous + 1e-9);
			// HashSet.add returns false for a tagging already seen, which fails the test.
			assertTrue("repeated " + tagsOf(next), seen.add(tagsOf(next)));
			previous = s;
		}
		assertEquals(best, score(t, ws, tagIds(t, first), false), 1e-9);
		// The first best plus every next best must cover each enumerated tagging exactly once.
		assertEquals(all.size(), seen.size());
		for (int k = 0; k < ws.length; k++) assertEquals(dicts.get(k), t.model.getTagDict(ws[k]));
	}

	static int[] tagIds(Tagger t, List<TaggedWord> tws) throws Exception {
		int[] ts = new int[tws.size()];
		for (int k = 0; k < ts.length; k++) ts[k] = t.tags.getID(tws.get(k).tag);
		return ts;
	}

	@Test(expected = IllegalStateException.class)
	public void nextBestBeforeFirstBestIsRefused() {
		tagging("the", "saw").tagger.getNextBest();
	}

	@Test
	public void newFirstBestChangeIsNoticedAndNextSentenceStartsAfresh() throws Exception {
		BigramTagger tagger = trained().tagger;
		tagger.addWord("the");
		tagger.addWord("saw");
		// "DT NN" is taken here, and that taken tagging is what later changes are judged against.
		assertEquals("DT NN", tagsOf(tagger.getNewFirstBest()));
		assertFalse(tagger.willNewFirstBestChange());
		// Before "a", "saw" reads as a verb: the tag at the reported position moves, and the
		// answer stays true until the first best is taken again.
		tagger.addWord("a");
		assertTrue(tagger.willNewFirstBestChange());
		assertTrue(tagger.willNewFirstBestChange());
		assertEquals("DT VBD DT", tagsOf(tagger.getNewFirstBest()));
		tagger.addWord("saw");
		// "saw" after "a" reads as a noun and leaves the earlier tags in place, so nothing moves.
		assertFalse(tagger.willNewFirstBestChange());
		tagger.finishSentence();
		tagger.startNextSentence();
		assertFalse(tagger.isSentenceFinished());
		tagger.addWord("she");
		tagger.addWord("saw");
		// "saw" becomes a verb after "she", with nothing carried over from the previous sentence.
		assertEquals("PRP VBD", tagsOf(tagger.getNewFirstBest()));
	}

	@Test
	public void pathScoresOfTheFirstOrderPass() throws Exception {
		Tagger t = trained();
		ForwardFOLogViterbiBP fwd = new ForwardFOLogViterbiBP(t.model, t.model, t.model, t.getCoprior(), t.bos);
		int[] ws = {id(t, "the"), id(t, "saw"), id(t, "is"), id(t, "sharp")};
		for (int w : ws) fwd.step(w);
		// The position argument is the number of words stepped, here 4.
		int tn = fwd.getBestTagsAt(4);
		double expected = score(t, ws, fwd.extractViterbiTagging(4, tn), false);
		assertEquals(expected, fwd.getViterbiLogProbabilityTo(4, tn), 1e-9);
		// A log probability of -8 over 4 words would give exp(2), about 7.39.
		assertEquals(Math.exp(-expected / 4), fwd.getViterbiPerplexityTo(4, tn), 1e-9);
	}

	@Test
	public void trigramViterbiOverWindowsFindsTheBestTagging() throws Exception {
		Tagger t = trained();
		ForwardHOLogViterbiBP<Bigram> hmm = new ForwardHOLogViterbiBP<Bigram>(t.model, t.model, t.model,
			new ForwardHOLogViterbiBP.MapFactory<Fmap<Bigram, ForwardHOLogViterbiBP.AlphaEntry>>() {
				public Fmap<Bigram, ForwardHOLogViterbiBP.AlphaEntry> empty() {
					return new PointBigram<ForwardHOLogViterbiBP.AlphaEntry>();
				}
			}, t.getPrior(), t.bos);
		// "saw" and "light" are ambiguous, "cat" is unknown.
		int[] ws = {id(t, "the"), id(t, "cat"), id(t, "saw"), id(t, "the"), id(t, "light")};
		for (int w : ws) hmm.step(w);
		// The best final state is a window of the last two tags rather than one tag.
		Bigram last = hmm.getBestTagsAt(ws.length);
		double best = Double.NEGATIVE_INFINITY;
		for (int[] ts : allTaggings(t, ws)) best = Math.max(best, score(t, ws, ts, true));
		assertEquals(best, score(t, ws, hmm.extractViterbiTagging(ws.length, last), true), 1e-9);
		assertEquals(best, hmm.getViterbiLogProbabilityTo(ws.length, last), 1e-9);
		assertEquals(Math.exp(-best / ws.length), hmm.getViterbiPerplexityTo(ws.length, last), 1e-9);
	}

	@Test
	public void unseenPairOfPreviousTagsBacksOffToTheBigram() throws Exception {
		Tagger t = trained();
		// The history is DT as the previous tag and JJ before it; since the corpus has no such
		// pair, the trigram value must equal the bigram p(NN | DT).
		int dt = t.tags.getID("DT"), jj = t.tags.getID("JJ"), nn = t.tags.getID("NN");
		// JJ is never followed by DT in the corpus.
		assertEquals(t.model.probOfTagGivenUnigram(nn, dt), t.model.probOfTagGivenBigram(nn, dt, jj), 1e-12);
	}
}
