/*
 * Trains a part-of-speech trigram model from word and tag text, then tags words fed in one at a
 * time and prints the best taggings. Words and tags are turned into integer IDs through two intern
 * tables, and the empty string's ID marks a sentence boundary in both. trainOnCorpus passes each
 * line to train, which builds a list of emissions and adds it to the shared model. startTagger
 * must run before addWord, finishSentence, getNewFirstBest or getNextBest, because only it sets
 * the tagger field they all use.
 */
import edu.melnerix.ling.puce.data.IntMap;
import edu.melnerix.ling.puce.data.IntSet;
import edu.melnerix.ling.puce.data.InternTable;
import edu.melnerix.ling.puce.functional.Fmap;
import edu.melnerix.ling.puce.functional.PointBigram;
import edu.melnerix.ling.puce.model.AbstractTrigramModel;
import edu.melnerix.ling.puce.model.Bigram;
import edu.melnerix.ling.puce.model.ChenGoodmanTrigramModel;
import edu.melnerix.ling.puce.tagger.BigramTagger;
import edu.melnerix.ling.puce.tagger.TaggedWord;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class Tagger
{
	/**
	 * Both tables are shared by training and tagging, so a word or tag gets the same ID in both.
	 */
	InternTable<String> words = new InternTable<String>();
	InternTable<String> tags = new InternTable<String>();
	/**
	 * One model instance serves every role handed to the tagger in startTagger, so all training
	 * done before or after that call reaches the tagger.
	 */
	ChenGoodmanTrigramModel model = new ChenGoodmanTrigramModel(new IntSet());
	/**
	 * Tag ID of the empty string, or -1 if looking it up threw.
	 */
	int bos;
	BigramTagger tagger;


	public InternTable<String> getWords() {
		return words;
	}


	public InternTable<String> getTags() {
		return tags;
	}
	
	public Tagger() {
	}

	public void startTagger()
	{
		try
		{
			bos = tags.getID("");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			bos = -1;
		}
		// The tagger receives the same model three times and two separate coprior maps, each built
		// by getCoprior from the tags present at this call.
		tagger = new BigramTagger(model, model, model,
				getCoprior(), getCoprior(), words, tags, bos);
	}

	public void trainOnCorpus(String corpusName)
	{
		// Each line of the corpus is one training sentence; any failure, including a missing file,
		// is printed and training stops at that point.
		try (BufferedReader corpusFile = new BufferedReader(new FileReader(corpusName))) {
			String line = corpusFile.readLine();
			while (line != null)
			{
				train(line);

                line = corpusFile.readLine();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ArrayList<AbstractTrigramModel.Emission> train(String trainingData)
	{
		// Tokens are read in pairs, a word and then its tag, split on whitespace.
		StringTokenizer tokens = new StringTokenizer(trainingData);

		ArrayList<AbstractTrigramModel.Emission> internedData = new ArrayList<AbstractTrigramModel.Emission>();
		// add initial <bos> <bos>
		try {
			internedData.add(new AbstractTrigramModel.Emission(words.getID(""), tags.getID("")));
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		while(tokens.hasMoreTokens())
		{
			try {
				String word = tokens.nextToken();
				int wordID = words.getID(word);
				// If a line has an odd number of tokens, this call throws on the last word; that
				// word stays interned but gets no emission.
				String tag = tokens.nextToken();
				int tagID = tags.getID(tag);
				AbstractTrigramModel.Emission emission = new AbstractTrigramModel.Emission(wordID, tagID);
				internedData.add(emission);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		try {
			// The start context passed with the sentence pairs the empty-string word ID with the
			// empty-string tag ID.
			model.addSentence(new Bigram(words.getID(""), tags.getID("")),
			                  internedData);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return internedData;
	}

	public Fmap<Bigram, Double> getPrior() {
		// Stays -1 if the lookup throws, so the prior then sits on the pair (-1, -1).
		int bos = -1;
		try {
			bos = tags.getID("");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// The prior puts all weight, 1.0, on the single start state where both previous tags are
		// the boundary tag.
		Fmap<Bigram, Double> prior = new PointBigram<Double>();
		prior.put(new Bigram(bos, bos), 1.0);

		return prior;
	}

	public IntMap<Double> getCoprior() {
                int eos = -1;
                int bos = -1;
                try {
                        // Both lookups use the same string and therefore read the same ID, so the
                        // map ends up with one entry of weight 1.0.
                        eos = tags.getID("");
                        bos = tags.getID("");
                }
                catch (Exception e) {
                        e.printStackTrace();
                }
                IntMap<Double> coprior = new IntMap<Double>();
                coprior.put(eos, 1.);
                coprior.put(bos, 1.);
                return coprior;
 	}

	public void addWord(String nextWord) {
		try {
			System.out.println(nextWord);
			// Any failure from the tagger is printed rather than passed on, so later words are
			// still accepted.
			tagger.addWord(nextWord);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void finishSentence() {
		System.out.println("EOS.");
		tagger.finishSentence();
	}

	public void getNewFirstBest() {
		// main calls finishSentence before reading this result.
		List<TaggedWord> results = tagger.getNewFirstBest();
		System.out.println("First best: ");
		for (int i = 0; i < results.size(); i++) {
			TaggedWord result = results.get(i);
			System.out.println(result.word + "\t" + result.tag);
		}
	}

	public void getNextBest() {
		List<TaggedWord> results = tagger.getNextBest();
		System.out.println("Next best: ");
		// results is null once no tagging is left.
		for (int i = 0; null != results && i < results.size(); i++) {
			TaggedWord result = results.get(i);
			System.out.println(result.word + "\t" + result.tag);
		}
	}

	public static void main(String[] args)
	{
		Tagger test = new Tagger();
		String testInput = "penntrain.cooked";
		// Training must come first; startTagger then builds the tagger over the trained model.
		test.trainOnCorpus(testInput);
		test.startTagger();
		String nextWord = "This";
		test.addWord(nextWord);
		nextWord = "is";
		test.addWord(nextWord);
		nextWord = "a";
		test.addWord(nextWord);
		nextWord = "sentence";
		test.addWord(nextWord);
		nextWord = "to";
		test.addWord(nextWord);
		nextWord = "be";
		test.addWord(nextWord);
		nextWord = "tagged";
		test.addWord(nextWord);
		test.finishSentence();
		test.getNewFirstBest();
	}
}
