/*
 * Receiver handed a lesson whose words have been loaded, with progress calls around it.
 */
package com.sybeto.InternetPolyglot.model;

public interface WordsAcceptor {
	public void showLoadingLessonsProgress();
	public void hideLoadingLessonWordsProgress();
	public void AddWords(Lesson lesson);
}
