package com.sybeto.InternetPolyglot.model;

import java.net.URL;

/**
 * Immutable except for the audio flag and URL fields, which have no setters here.
 */
public class IPLanguage implements Language {
	private final String mId;
	private final int mNumId;
	private final String mName;
	private Boolean mHasAudio;
	private URL mUri;

	/**
	 * The uri argument is never stored, so getAudioUrl always returns null for instances built
	 * here.
	 */
	public IPLanguage(String id, int numId, String languageName, Boolean hasAudio, String uri) {
		mId = id;
		mNumId = numId;
		mName = languageName;
		mHasAudio = hasAudio;
	}
	
	@Override
	public String getId() {
		return mId;
	}

	@Override
	public int getNumId() {
		return mNumId;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public Boolean hasAudio() {
		return mHasAudio;
	}

	@Override
	public URL getAudioUrl() {
		return mUri;
	}

}
