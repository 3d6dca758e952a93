package com.sybeto.InternetPolyglot.model;

/**
 * Callback receiving the tracking number of an image that arrived.
 */
public interface ImageArrivedListener {
	public void onImageArrived(String trackingNumber);
}
