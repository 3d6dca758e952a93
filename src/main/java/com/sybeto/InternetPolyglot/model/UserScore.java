/*
 * Mutable record of one word's hit and miss counts, keyed by word id.
 */
package com.sybeto.InternetPolyglot.model;

public class UserScore
{
	public String WordId;
	public int Hits;
	public int Misses;

	public UserScore(String wordId, int hits, int misses )
	{
		WordId = wordId;
		Hits = hits;
		Misses = misses;
	}
}
