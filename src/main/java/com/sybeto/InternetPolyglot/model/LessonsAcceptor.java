/*
 * Receiver for loaded lessons, with progress show and hide calls around AddLessons.
 */
package com.sybeto.InternetPolyglot.model;

import java.util.List;

public interface LessonsAcceptor
{
	public void showLoadingLessonsProgress();
	public void hideLoadingLessonProgress();
	public void AddLessons(List<Lesson> lessons);
}
