/*
 * Read-only view of a language: string and numeric ids, name, audio flag and audio address.
 */
package com.sybeto.InternetPolyglot.model;

import java.net.URL;

public interface Language {
	public String getId();
	public int getNumId();
	public String getName();
	public Boolean hasAudio();
	public URL getAudioUrl();
}
