package com.sybeto.InternetPolyglot.media;

/**
 * Controls of the lesson playback that LessonDetailsActivity drives through the bound PlaybackService.
 */
interface IPlaybackService {
	void stop();
	void play();
	boolean isPlaying();
	void setIsRepeated(boolean isRepeated);
	void updatePlayInterval(int intervalDelay);
	boolean isRepeate();
	String getPlayedLessonId();
	void updatePlayList(in List<String> wordsUrls, in List<String> translationUrls, String lessonName,
			String lessonId, boolean hasTrans, boolean hasWord);
	boolean isPaused();
}
