package com.tormedor.bbn;

import java.io.BufferedReader;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds per-word values for one classification, keyed by the lowercased word. It is built either
 * from counts or from a text reader, and round-trips through Externalizable.
 */
public class WordBag implements Externalizable
{

	private static final long serialVersionUID = -6061004407387981112L;
	/**
	 * Matches a run of word characters or any single non-space character, so punctuation becomes
	 * its own token. For example, "Hi, there!" gives "Hi", ",", "there" and "!".
	 */
	private static final Pattern m_sWhitespace = Pattern.compile("\\w+|\\P{Space}");

	/**
	 * With load factor 1.0 and capacity 10000, the map does not rehash until it passes 10000
	 * entries. Keys are always stored lowercased.
	 */
	private final HashMap<String, Word.WordValues> m_words = new HashMap<String, Word.WordValues>(10000, 1.0f);
	private int m_nTotalHits = 0;
	private int m_nTotalMisses = 0;
	private float m_fMinProb = 0.0f;
	private ClassResult.CLASSES m_Class;
	private int m_nMinWords;


	public WordBag()
	{
	}

	/**
	 *
	 * @param Class
	 * @param nMinWords
	 * @param fMinProb
	 */
	public WordBag(
			ClassResult.CLASSES Class,
			int nMinWords,
			float fMinProb)
	{
		m_Class = Class;
		m_nMinWords = nMinWords;
		m_fMinProb = fMinProb;
	}
	
	/**
	 * The first line is the minimum probability; a malformed one throws NumberFormatException.
	 * Each later line is "word=prob", and reading stops at end of input or at a line of 2
	 * characters or fewer. m_nMinWords stays 0 here, so the minimum-word test never rejects.
	 */
	public WordBag(
			ClassResult.CLASSES Class,
			BufferedReader fileBuffer) throws IOException
	{
		super();

		m_Class = Class;
		String line = fileBuffer.readLine();
		m_fMinProb = Float.parseFloat(line);

		line = fileBuffer.readLine();
		// (.*) is greedy, so the last '=' splits the line. For example, "a=b=0.5" gives the word
		// "a=b" and the probability 0.5.
		Pattern p = Pattern.compile("(.*)=([.\\d]+)");
		
		while ( line != null && line.length() > 2 )
		{
			Matcher m = p.matcher(line);
			if ( m.find() && m.groupCount() == 2 )
			{
				String wordStr = m.group(1);
				float fProb = Float.parseFloat(m.group(2));
				
				Word word = new Word(wordStr, fProb);
				// Words that differ only in case share one key, and the last one read wins.
				m_words.put(wordStr.toLowerCase(), word.getValues() );
			}

			line = fileBuffer.readLine();
		}
	}
	
	
	public void add(Word word)
	{
		m_words.put( word.getWord().toLowerCase(), word.getValues() );
	}
	

	/**
	 * Returns this word bag's classification.
	 * @return
	 */
	public ClassResult.CLASSES getClassification()
	{
		return m_Class;
	}


	/**
	 * Calculates the probability that the message belongs to this bag's classification
	 * by combining the hit probabilities of the most interesting words in the message.

	 * Unless the minimum test is disabled, a result below the bag's minimum probability
	 * is reduced to 0.01.

	 * @param sMessageArg
	 * @param bNoMinTest bool indicating not to use the minimum test
	 * @return a value between 0 and 1 indicating ham or spam respectively
	 */
	public float getMessageProbability( final String sMessageArg, boolean bNoMinTest)
	{
		String sMessage = sMessageArg.trim();
		if ( sMessage.length() < 1 )
			return 0.0f; // ignore empty lines

		// Step 1 - Strip the message string into individual word strings
		final ArrayList<Word> messageWords = new ArrayList<Word>();
		{
			Matcher m = m_sWhitespace.matcher( sMessage );
			while ( m.find() )
			{
				String sMatch = sMessage.substring(m.start(), m.end()).trim();
				if ( sMatch.length() > 0 )
					messageWords.add( getWord(sMatch) );
			}
		}


		// Step 2 - Compare individual words against list of words from bag
		{
			// This list is used to keep the most interesting words from the ham bag
			// in order of interest with the words most interesting first.
			final ArrayList<Word> interestingWords = new ArrayList<Word>();
			
			// Go through each of the words in the message looking for the most interesting entries
			for ( int next=0; next<messageWords.size(); ++next )
			{	// next word to check
				final Word nextWord = messageWords.get(next);	// next word

				// Keeps interestingWords sorted with the most interesting first. A word whose
				// string already appears before its insertion point is not added again.
				if ( interestingWords.isEmpty() )
				{
					interestingWords.add(nextWord);
					continue;
				}

				// Find the position in which this word has a place
				for ( int pos=0; pos < interestingWords.size(); ++pos	)
				{	// next is more interesting
					final Word pos_word = interestingWords.get(pos);

					if ( nextWord.getWord().equals( pos_word.getWord() ) )
					{
						break; // already have this word
					}
					
					if ( nextWord.interesting() > pos_word.interesting() )
					{	// nextword is more interesting than this entry
						interestingWords.add(pos, nextWord);

						break;
					}
					else if ( pos == interestingWords.size()-1 )
					{	// end of list, so add at end
						interestingWords.add(nextWord);
					}
				}	// end for

				// Purge the current list so that only the most interesting entries remain
				final int nMaxEntries = 15;
				// Only the 15 most interesting words take part in the result.
				while ( interestingWords.size() > nMaxEntries )
					interestingWords.remove(interestingWords.size()-1);
			}	// next entry in message to check

			// Make sure there was a sufficient number of interesting words
			if ( interestingWords.size() < m_nMinWords )
				return 0.01f;

			// Calculate final message probability
			float fProductPositives = 1;
			float fProductNegatives = 1;
			for ( Word w : interestingWords )
			{
				fProductPositives *= w.getHitProbability();
				fProductNegatives *= (1.0f - w.getHitProbability() );
			}
			// Combines the words as P = Πp / (Πp + Π(1-p)). For example, p = 0.9 and 0.8 give 0.72
			// / (0.72 + 0.02) ≈ 0.973.
			float fMessageHitProbability = fProductPositives / ( fProductNegatives + fProductPositives);

			// Test to make sure there's enough supporting evidence
			if ( !bNoMinTest && fMessageHitProbability < m_fMinProb )
				fMessageHitProbability = 0.01f;

			// Confine the range of supporting evidence from 0.01 to 0.99
			if ( fMessageHitProbability > 0.99f)
				fMessageHitProbability = 0.99f;
			if ( fMessageHitProbability < 0.01 )
				fMessageHitProbability = 0.01f;
			
			return fMessageHitProbability;
		}

	}

	/** Fetches a word from the internal storage
	 * @param sWord
	 * @return
	 */
	public Word getWord( String sWord )
	{
		// The lookup ignores case, but the returned Word keeps the caller's spelling. An unknown
		// word gets a fresh Word that is not stored.
		String sKey = sWord.toLowerCase();
		if ( m_words.containsKey(sKey) )
		{
			return new Word( sWord, m_words.get(sKey) );
		}
		
		return new Word(sWord);
	}

	
	/** Adds/updates a word to the internal storage
	 * @param sWordArg
	 * @param bHam
	 */
	public void add( String sWordArg, boolean bHam)
	{
		Word word = null;
		String sWord = sWordArg.toLowerCase();
		if ( m_words.containsKey(sWord) )
			word = new Word(sWord, m_words.get(sWord) );
		else
		{
			word = new Word(sWord);
			m_words.put( sWord.toLowerCase(), word.getValues() );	// add new word
		}
		
		if ( bHam )
		{
			word.countHit();
			// The totals feed finalizeProb in calcProbabilities.
			m_nTotalHits++;
		}
		else
		{
			word.countMiss();
			m_nTotalMisses++;
		}
	}	// end add entry


	/** Calculate those probabilities and be done! Fast and painless!
	 *  Also remove the unecessary entries. 
	 */
	public void calcProbabilities()
	{
		System.out.println("WordBag: " + m_Class + " BEGIN calcProbabilities");
		
		// Iterates over a copy so that removing from m_words inside the loop cannot throw
		// ConcurrentModificationException.
		ArrayList<Map.Entry<String, Word.WordValues>> entries = new ArrayList<Map.Entry<String, Word.WordValues>>( m_words.entrySet() );

		// Calculate the probabilities for each word
		for ( Map.Entry<String, Word.WordValues> e : entries )
		{
			e.getValue().finalizeProb(m_nTotalHits, m_nTotalMisses);
		}

		// Remove the unneeded entries
		for ( int i = entries.size() -1; i > -1; --i )
		{
			Map.Entry<String, Word.WordValues> e = entries.get(i);
			// Drops words seen fewer than 5 times, and words whose hit probability lies strictly
			// between 0.48 and 0.52.
			if ( e.getValue().m_nCountHit + e.getValue().m_nCountMiss < 5 )
				m_words.remove(e.getKey().toLowerCase());
			else
			{
				float f = e.getValue().m_probHit;
				if ( f > 0.48f && f < 0.52f )
					m_words.remove(e.getKey().toLowerCase());				
			}
		}		

		// Words longer than 11 characters are counted only for the log line.
		int nLongWords = 0;
		for ( Map.Entry<String, Word.WordValues> e : m_words.entrySet() )
		{
			if ( e.getKey().length() > 11 )
				++nLongWords;
		}

		System.out.println("WordBag: " + m_Class + " END calcProbabilities " + m_words.size() + " entries " + nLongWords + " long words");
		
	}	// end calcProbs
	


	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// Fields must be read in the order writeExternal writes them. The class value and
		// m_nMinWords are single bytes, so only 0–255 round-trips.
		m_Class = ClassResult.CLASSES.fromValue(in.read());
		m_nMinWords = in.read();
		m_fMinProb = in.readFloat();
		
		int nCount = in.readInt();
		System.out.println("Loading " + nCount + " entries");
		for ( int i=0; i<nCount; ++i )
		{
			Word word = (Word) in.readObject();
			String sWord = word.getWord();
			m_words.put( sWord.toLowerCase(), word.getValues() );
  		}
		
		System.out.println("Finished loading " + m_Class.toString() + " " + m_words.size() + " entries");
		
		System.gc();
		
		
	}
	
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// Serialising finalises probabilities and prunes m_words first, so writing changes this
		// bag.
		calcProbabilities();

		out.write( m_Class.toValue() );
		out.write( m_nMinWords );
		out.writeFloat(m_fMinProb);

		out.writeInt(m_words.size());
		for ( Map.Entry<String, Word.WordValues> e : m_words.entrySet() )
		{
			Word word = new Word( e.getKey(), e.getValue() );
			out.writeObject(word);
		}

	}
	
}
