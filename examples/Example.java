/*
 * Trains a tagger from a corpus file and then tags in three ways. First, BigramTagger takes words
 * one at a time, reports when its first best changes, and lists next-best taggings after a
 * sentence is finished. Second, a first-order forward pass is stepped by hand to read the best
 * path's log probability and perplexity. Third, a second-order pass keeps its states as two-tag
 * windows in PointBigram maps. Words enter the passes as ids from getWords and tags leave as names
 * from getTags.
 */
import edu.melnerix.ling.puce.functional.Fmap;
import edu.melnerix.ling.puce.functional.PointBigram;
import edu.melnerix.ling.puce.model.Bigram;
import edu.melnerix.ling.puce.tagger.BigramTagger;
import edu.melnerix.ling.puce.tagger.ForwardFOLogViterbiBP;
import edu.melnerix.ling.puce.tagger.ForwardHOLogViterbiBP;
import edu.melnerix.ling.puce.tagger.TaggedWord;

import java.util.List;

/**
 * The library's jobs as a caller uses them, over a Tagger trained on penntrain.cooked. Run it
 * from the repository root.
 */
public class Example
{
	/**
	 * Prints the label and then each word/tag pair, separated by spaces, on one line.
	 */
	static void print(String label, List<TaggedWord> tagging) {
		StringBuilder line = new StringBuilder(label + ":");
		for (TaggedWord tw : tagging) line.append(' ').append(tw.word).append('/').append(tw.tag);
		System.out.println(line);
	}

	public static void main(String[] args) throws Exception
	{
		Tagger tagger = new Tagger();
		tagger.trainOnCorpus("penntrain.cooked");
		tagger.startTagger();
		BigramTagger bigramTagger = tagger.tagger;

		// Words arrive one at a time; the first best is taken again once it changes.
		for (String word : "the saw a light".split(" ")) {
			bigramTagger.addWord(word);
			// As the tests show, the answer stays true until getNewFirstBest is called, so it is
			// asked once per word and the new first best is fetched only when it moved.
			boolean changes = bigramTagger.willNewFirstBestChange();
			System.out.println("after \"" + word + "\": first best changes: " + changes);
			if (changes) print("  first best now", bigramTagger.getNewFirstBest());
		}
		bigramTagger.finishSentence();
		print("First best", bigramTagger.getNewFirstBest());
		// Next-best taggings come only after a first best, since the tests show getNextBest
		// refuses with IllegalStateException before one.
		for (int i = 1; i <= 3; i++) print("Next best " + i, bigramTagger.getNextBest());

		// Starts a new sentence, so the second sentence's tagging does not continue the first.
		bigramTagger.startNextSentence();
		for (String word : "time flies like an arrow".split(" ")) bigramTagger.addWord(word);
		bigramTagger.finishSentence();
		print("Second sentence", bigramTagger.getNewFirstBest());

		// Scores of the best path, from a forward pass that the caller steps itself.
		String[] words = "a bird flies to the shed".split(" ");
		// The same model fills all three model arguments, and bos is the boundary tag that paths
		// start from.
		ForwardFOLogViterbiBP forward = new ForwardFOLogViterbiBP(
			tagger.model, tagger.model, tagger.model, tagger.getCoprior(), tagger.bos);
		for (String word : words) forward.step(tagger.getWords().getID(word));
		// After six steps this is the last position, and n doubles as the word count below.
		int n = forward.getCurrentMaxIndex();
		int tn = forward.getBestTagsAt(n);
		System.out.println("Log probability of the best path: " + forward.getViterbiLogProbabilityTo(n, tn));
		// Per the tests, this is exp(-logProb / n); a log probability of -12 over 6 words gives
		// exp(2), about 7.39.
		System.out.println("Perplexity per word: " + forward.getViterbiPerplexityTo(n, tn));

		// Second-order tagging over windows of two tags.
		ForwardHOLogViterbiBP<Bigram> trigram = new ForwardHOLogViterbiBP<Bigram>(
			tagger.model, tagger.model, tagger.model,
			new ForwardHOLogViterbiBP.MapFactory<Fmap<Bigram, ForwardHOLogViterbiBP.AlphaEntry>>() {
				// Called for a fresh, empty per-position map; PointBigram finds entries by tag ids
				// and does not rely on Bigram equality.
				public Fmap<Bigram, ForwardHOLogViterbiBP.AlphaEntry> empty() {
					return new PointBigram<ForwardHOLogViterbiBP.AlphaEntry>();
				}
			},
			tagger.getPrior(), tagger.bos);
		for (String word : words) trigram.step(tagger.getWords().getID(word));
		// Backtracks from the best window at position n to an array of tag ids, one per word.
		int[] tags = trigram.extractViterbiTagging(n, trigram.getBestTagsAt(n));
		StringBuilder line = new StringBuilder("Trigram best:");
		// Reuses n from the first-order pass, which is valid because both passes stepped the same
		// six words.
		for (int k = 0; k < n; k++) line.append(' ').append(words[k]).append('/').append(tagger.getTags().fromID(tags[k]));
		System.out.println(line);
	}
}
