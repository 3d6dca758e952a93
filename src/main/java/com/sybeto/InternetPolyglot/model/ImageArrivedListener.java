package com.sybeto.InternetPolyglot.model;

/**
 * Callback receiving the local path of an image that arrived, or null when none did.
 */
public interface ImageArrivedListener {
	public void onImageArrived(String path);
}
