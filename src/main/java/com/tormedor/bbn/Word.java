package com.tormedor.bbn;

import java.io.Serializable;

/**
 * One word of a WordBag with its counts and its probability of a hit, i.e. of belonging to the
 * bag's classification. Words built on the same WordValues share them, so counting through a Word
 * changes the bag's entry.
 */
public class Word implements Serializable
{
	private static final long serialVersionUID = 5385410316178346712L;

	private final String m_word;
	private final WordValues m_values;

	/**
	 * A word not seen before: no counts, and a neutral probability of 0.5.
	 */
	public Word(String word)
	{
		this(word, new WordValues());
	}

	public Word(String word, float probHit)
	{
		this(word, new WordValues());
		m_values.m_probHit = probHit;
	}

	public Word(String word, WordValues values)
	{
		m_word = word;
		m_values = values;
	}

	public String getWord()
	{
		return m_word;
	}

	public WordValues getValues()
	{
		return m_values;
	}

	public float getHitProbability()
	{
		return m_values.m_probHit;
	}

	public void countHit()
	{
		m_values.m_nCountHit++;
	}

	public void countMiss()
	{
		m_values.m_nCountMiss++;
	}

	/**
	 * How far the probability lies from the neutral 0.5, so 0.99 and 0.01 are both very
	 * interesting and an unknown word is not interesting at all.
	 */
	public float interesting()
	{
		return Math.abs(0.5f - m_values.m_probHit);
	}

	/**
	 * The counts of a word and the probability calculated from them.
	 */
	public static class WordValues implements Serializable
	{
		private static final long serialVersionUID = -2212734905123617309L;

		int m_nCountHit = 0;
		int m_nCountMiss = 0;
		float m_probHit = 0.5f;

		/**
		 * Sets the probability from how often the word came in hits and in misses, each rate
		 * taken against the bag's totals: hitRate / (hitRate + missRate), kept within 0.01 and
		 * 0.99. For example, 8 of 100 hits and 2 of 100 misses give 0.8.
		 */
		public void finalizeProb(int nTotalHits, int nTotalMisses)
		{
			float hitRate = nTotalHits > 0 ? Math.min(1f, (float) m_nCountHit / nTotalHits) : 0f;
			float missRate = nTotalMisses > 0 ? Math.min(1f, (float) m_nCountMiss / nTotalMisses) : 0f;
			if ( hitRate + missRate == 0f )
			{
				m_probHit = 0.5f;
				return;
			}
			m_probHit = Math.max(0.01f, Math.min(0.99f, hitRate / (hitRate + missRate)));
		}
	}
}
