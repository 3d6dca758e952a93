package com.sybeto.InternetPolyglot.model;

import java.net.MalformedURLException;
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
	 * getAudioUrl returns null when uri is null or not an address, as for languages read back
	 * from the database.
	 */
	public IPLanguage(String id, int numId, String languageName, Boolean hasAudio, String uri) {
		mId = id;
		mNumId = numId;
		mName = languageName;
		mHasAudio = hasAudio;
		try {
			mUri = new URL(uri);
		} catch (MalformedURLException e) {
			mUri = null;
		}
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
