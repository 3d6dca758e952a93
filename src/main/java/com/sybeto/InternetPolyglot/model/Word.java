/*
 * Contract for a vocabulary entry: text, translation, id, an owning lesson id set after creation,
 * and a visibility flag.
 */
package com.sybeto.InternetPolyglot.model;

public interface Word {
	public String getTranslation();
	public String getWord();
	public String getWordId();
	public String getLessonId();
	public void setLessonId(String lessonId);
	public boolean isVisisble();
	public void setIsVisible(boolean value);
}
