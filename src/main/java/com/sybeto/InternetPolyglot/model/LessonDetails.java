/*
 * Bundles a lesson with its translation-audio, word-audio and image folders and a list of words,
 * and builds audio addresses for words from those folders. The folders are fixed at construction.
 * The three public Boolean flags are never set in this class and stay null until a caller assigns
 * them.
 */
package com.sybeto.InternetPolyglot.model;

import java.util.ArrayList;
import java.util.Collection;

public class LessonDetails
{
	private String mTranslationAudioFolder;
	private String mWordsAudioFolder;
	private String mImgRootFolder;
	private Lesson mLesson;
	/**
	 * Duplicates are kept.
	 */
	private ArrayList<Word> mWords;

	public Boolean LessonHaveImgs;
	public Boolean TransHaveAudio;
	public Boolean WordsHaveAudio;

	public LessonDetails(Lesson lesson, String transAudioFolder, String wordsAudioFolder, String imgFolder)
	{
		mLesson = lesson;
		mTranslationAudioFolder = transAudioFolder;
		mWordsAudioFolder = wordsAudioFolder;
		mImgRootFolder = imgFolder;		
		mWords = new ArrayList<Word>();
	}
	
	public Lesson getLesson()
	{
		return mLesson;
	}

	public String getTranslationFolder()
	{
		return mTranslationAudioFolder;
	}

	public String getWordsAudioFolder()
	{
		return mWordsAudioFolder;
	}

	public String getImgsFolder()
	{
		return mImgRootFolder;
	}

	public void addWord(Word ipWord)
	{
		mWords.add(ipWord);
	}
	
	public Collection<Word> getWords()
	{
		return mWords;
	}


	public String generateWordAudioUrl(Word word)
	{
		String ret = null;
		String wordId = word.getWordId();
		if (wordId != null)
		{
			// audio file names are the last three characters of the word id
			String idPart = wordId.substring(wordId.length() - 3, wordId.length());
			String url = getWordsAudioFolder() + idPart + ".mp3";
			ret = url;
		}
		
		return ret;
	}

	public String generateTranslationAudioUrl(Word word)
	{
		String ret = null;
		String wordId = word.getWordId();
		if (wordId != null)
		{
			String idPart = wordId.substring(wordId.length() - 3, wordId.length());
			// Uses the same naming as generateWordAudioUrl, but rooted at the translation folder.
			String url = getTranslationFolder() + idPart + ".mp3";
			ret = url;
		}
		
		return ret;
	}
	
	
}
