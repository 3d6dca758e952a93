/*
 * Holds one lesson's identity, language names, media folder paths, availability flags, words, a
 * file-cache flag and right/wrong answer counts, all filled in through plain setters after
 * construction. The generate methods build media addresses by appending the last three characters
 * of a word's id and a fixed extension to one of the folder strings, so the folder setters must
 * run before them. Words accumulate through addWords, and getWords returns the live list.
 */
package com.sybeto.InternetPolyglot.model;

import java.util.ArrayList;
import java.util.Collection;

public class IPLesson implements Lesson {
	private final String mLessonId;
	private final String mLessonName;
	private String mLangName;
	private String mTranslationLangName;
	private String mTranslationAudioFolder;
	private String mWordsAudioFolder;
	private String mImgRootFolder;
	/**
	 * Stored separately from mWords; setWordCount and addWords never update each other.
	 */
	private int mWordCount = 0;
	/**
	 * The three availability flags start true and stay so until a setter clears them.
	 */
	private Boolean mHasImages = true;
	private Boolean mHasTranslationAudio = true;
	private Boolean mHasWordsAudio = true;

	private Boolean mInFileCache = false;
	private int mWrongAnswersCount = 0;
	private int mRightAnswersCount = 0;

	public IPLesson(String lessonId, String lessonName) {
		mLessonId = lessonId;
		mLessonName = lessonName;
		mWrongAnswersCount = 0;
		mRightAnswersCount = 0;
		mWords = new ArrayList<Word>();
	}

	@Override
	public String getLessonId() {
		return mLessonId;
	}

	@Override
	public String getLessonName() {
		return mLessonName;
	}

	@Override
	public String getLangName() {
		return mLangName;
	}

	@Override
	public String getTranslationLang() {
		return mTranslationLangName;
	}

	@Override
	public void setLangName(String name) {
		mLangName = name;
	}

	@Override
	public void setTranslationLang(String name) {
		mTranslationLangName = name; 
	}

	@Override
	public String getImgFolder() {
		return mImgRootFolder;
	}

	@Override
	public String getWordAudioFolder() {
		return mWordsAudioFolder;
	}

	@Override
	public String getTranslationAudioFolder() {
		return mTranslationAudioFolder;
	}

	@Override
	public void setImgFolder(String name) {
		mImgRootFolder = name;
	}

	@Override
	public void setWordAudioFolder(String name) {
		mWordsAudioFolder = name;
	}

	@Override
	public void setTranslationAudioFolder(String name) {
		mTranslationAudioFolder  = name;
	}

	/**
	 * getWords returns this list itself, so anything a caller adds or removes through it changes
	 * the lesson.
	 */
	private ArrayList<Word> mWords;
	@Override
	public Boolean hasImages() {
		return mHasImages;
	}

	@Override
	public Boolean hasTranslationdAudio() {
		return mHasTranslationAudio;
	}

	@Override
	public Boolean hasWordAudio() {
		return mHasWordsAudio;
	}

	@Override
	public void setIsHasImges(Boolean value) {
		mHasImages = value;
	}

	@Override
	public void setIsHasTranslationAudio(Boolean value) {
		mHasTranslationAudio = value;
	}

	@Override
	public void setIsHasWordAudio(Boolean value) {
		mHasWordsAudio = value;
	}

	@Override
	public void addWords(Collection<Word> words) {
		mWords.addAll(words);
	}

	@Override
	public Collection<Word> getWords() {
		return mWords;
	}

	@Override
	public String generateWordAudioUrl(Word word) {
		String ret = null;
		String wordId = word.getWordId();
		// A null id yields null, but a non-null id shorter than three characters makes substring
		// throw StringIndexOutOfBoundsException. For example, id "w0123" gives "123", and
		// word-audio folder "audio/" gives "audio/123.mp3".
		if (wordId != null) {
			// media file names are the last three characters of the word id
			String idPart = wordId.substring(wordId.length() - 3, wordId.length());
			// The folder is concatenated as-is, so it must already end with its separator; an
			// unset folder gives "null123.mp3".
			String url = getWordAudioFolder() + idPart + ".mp3";
			ret = url;
		}

		return ret;
	}

	@Override
	public String generateTranslationAudioUrl(Word word) {
		String ret = null;
		String wordId = word.getWordId();
		if (wordId != null) {
			String idPart = wordId.substring(wordId.length() - 3, wordId.length());
			String url = getTranslationAudioFolder() + idPart + ".mp3";
			ret = url;
		}

		return ret;
	}

	@Override
	public String generateWordImgUrl1(Word word) {
		String ret = null;
		String wordId = word.getWordId();
		if (wordId != null) {
			String idPart = wordId.substring(wordId.length() - 3, wordId.length());
			// The two image generators differ only in the extension, .jpg here and .gif in
			// generateWordImgUrl2.
			String url = getImgFolder() + idPart + ".jpg";
			ret = url;
		}

		return ret;
	}

	@Override
	public String generateWordImgUrl2(Word word) {
		String ret = null;
		String wordId = word.getWordId();
		if (wordId != null) {
			String idPart = wordId.substring(wordId.length() - 3, wordId.length());
			String url = getImgFolder() + idPart + ".gif";
			ret = url;
		}

		return ret;
	}

	@Override
	public boolean InFileCache() {
		return mInFileCache;
	}

	@Override
	public void setInFileCache(boolean value) {
		mInFileCache = value;
	}

	@Override
	public int getWrongAnswersCount() {
		return mWrongAnswersCount;
	}

	@Override
	public void setWrongAnswersCount(int count) {
		mWrongAnswersCount =  count;
	}

	@Override
	public int getRightAnswersCount() {
		return mRightAnswersCount;
	}

	@Override
	public void setRightAnswersCount(int count) {
		mRightAnswersCount = count;
	}

	@Override
	public int getWordCount() {
		return mWordCount;
	}

	@Override
	public void setWordCount(int count) {
		mWordCount = count;
	}
}
