/*
 * Plain word record whose fields are public, so other code can change them directly without going
 * through the setters.
 */
package com.sybeto.InternetPolyglot.model;

public class IPWord implements Word{
	public String mId;
	public String mTranslation;
	public String mWord;
	/**
	 * Not set by the constructor; it stays null until setLessonId is called.
	 */
	public String mLessonId;
	public boolean mIsVisible;

	public IPWord(String id, String translation, String word,boolean isVisible ) {
		mId = id;
		mTranslation = translation;
		mWord = word;
		mIsVisible = isVisible;
	}

	@Override
	public String getTranslation() {
		return mTranslation;
	}

	@Override
	public String getWord() {
		return mWord;
	}

	@Override
	public String getWordId() {
		return mId;
	}

	@Override
	public String getLessonId() {
		return mLessonId;
	}

	@Override
	public void setLessonId(String lessonId) {
		mLessonId = lessonId;
	}

	@Override
	public boolean isVisisble() {
		return mIsVisible;
	}

	@Override
	public void setIsVisible(boolean value) {
		mIsVisible = value;
	}
}
