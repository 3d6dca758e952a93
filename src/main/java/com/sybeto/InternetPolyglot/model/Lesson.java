/*
 * Contract for a lesson: identity, language names, media folders and their availability flags,
 * word list, media address builders, a file-cache flag and answer tallies.
 */
package com.sybeto.InternetPolyglot.model;

import java.util.Collection;

public interface Lesson
{
	public String getLessonId();
	public String getLessonName();
	public String getLangName();
	public String getTranslationLang();
	public void setLangName(String name);
	public void setTranslationLang(String name);
	public String getImgFolder();
	public String getWordAudioFolder();
	public String getTranslationAudioFolder();
	public void setImgFolder(String name);
	public void setWordAudioFolder(String name);
	public void setTranslationAudioFolder(String name);
	public Boolean hasImages();
	public Boolean hasTranslationdAudio();
	public Boolean hasWordAudio();
	public void setIsHasImges(Boolean value);
	public void setIsHasTranslationAudio(Boolean value);
	public void setIsHasWordAudio(Boolean value);
	
	/**
	 * The word count is set on its own and is not kept in step with the words added through
	 * addWords.
	 */
	public void setWordCount(int count);
	public int getWordCount();
	
	public void addWords(Collection<Word> words);
	public Collection<Word> getWords();
	
	/**
	 * Each generator takes a word and returns a media address built from the matching folder; in
	 * IPLesson the result is null when the word has no id.
	 */
	public String generateWordAudioUrl(Word word);
	public String generateTranslationAudioUrl(Word word);
	public String generateWordImgUrl1(Word word);
	public String generateWordImgUrl2(Word word);
	
	public boolean InFileCache();
	public void setInFileCache(boolean value);
	
	public int getWrongAnswersCount();
	public void setWrongAnswersCount(int Count);
	public int getRightAnswersCount();
	public void setRightAnswersCount(int count);
}
