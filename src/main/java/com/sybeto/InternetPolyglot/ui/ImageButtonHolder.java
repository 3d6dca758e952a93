/*
 * Looks up the image view and the title text view of an inflated button layout once and keeps
 * them. Callers can then reach both views without repeating the lookups.
 */
package com.sybeto.InternetPolyglot.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybeto.InternetPolyglot.R;

public class ImageButtonHolder {
	private ImageView mImageView;
	private TextView mImageTitleTextView;

	public ImageButtonHolder(View layout) {
		
		mImageView = (ImageView) layout.findViewById(R.id.imgView);
		mImageTitleTextView = (TextView) layout.findViewById(R.id.btnTitle);
	}
	
	public ImageView getImageView()
	{
		return mImageView;
	}
	
	public TextView getTitleTextView()
	{
		return mImageTitleTextView;
	}
}
