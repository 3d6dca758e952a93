/*
 * Builds one horizontal row for a vocabulary word: image button, word text, word audio button,
 * translation text and translation audio button. Buttons are hidden when the lesson lacks images
 * or the matching audio. Clicks build URLs from the lesson and the current word and start
 * background tasks. `DownloadImageTask` reports back through `onImageArrived` with a file path,
 * which is decoded into a bitmap and shown in a dialog. The bitmap is recycled when the dialog is
 * dismissed.
 */
package com.sybeto.InternetPolyglot.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybeto.InternetPolyglot.R;
import com.sybeto.InternetPolyglot.model.ImageArrivedListener;
import com.sybeto.InternetPolyglot.model.Lesson;
import com.sybeto.InternetPolyglot.model.Word;
import com.sybeto.InternetPolyglot.tasks.DownloadImageTask;
import com.sybeto.InternetPolyglot.tasks.PlaySoundTask;

public class WordItemLayout  extends  LinearLayout implements ImageArrivedListener{
    public final static String TAG="WordItemLayout";
	/**
	 * Public so the adapter can fill in the text on each bind.
	 */
	public final TextView WordTextView;
    public final TextView TranslationTextView;

    
    private Lesson 	   mLesson;
	private Word       mWord;
    private PlaySoundTask mPlaySoundTask;
    private DownloadImageTask mShowImageTask;

    /**
     * Holds the bitmap of the open image dialog so the dismiss listener can recycle it.
     */
    Bitmap mBitmap;
    
	public WordItemLayout(Context context, Lesson lesson,Word word) {
		super(context);
		setFocusable(false);
		setFocusableInTouchMode(false);
		mLesson = lesson;
		mWord = word;
		setGravity(Gravity.CENTER_VERTICAL);
		WordTextView = new TextView(context,null);
		WordTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		WordTextView.setPadding(5, 0, 0, 0);
		WordTextView.setTextColor(Color.BLACK);
		
		// Both text views use weight 1, so they split the width left over by the buttons equally.
		WordTextView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1f));
		
		
		TranslationTextView = new TextView(context);
		TranslationTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		TranslationTextView.setPadding(5, 0, 0, 0);
		TranslationTextView.setTextColor(Color.BLACK);
		TranslationTextView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1f ));
		
		LayoutInflater inflater = LayoutInflater.from(context);
		
		View imgWordView  = inflater.inflate(R.layout.btn_image, null);
		// `GONE` removes the button's space entirely, so the text views widen when buttons are
		// hidden.
		if(!mLesson.hasImages())
		{
			imgWordView.setVisibility(View.GONE);
		}
		
		View playWordView = inflater.inflate(R.layout.btn_play, null);
		if(!mLesson.hasWordAudio())
		{
			playWordView.setVisibility(View.GONE);
		}
		
		View playTranslationView = inflater.inflate(R.layout.btn_play, null);
		if(!mLesson.hasTranslationdAudio())
		{
			playTranslationView.setVisibility(View.GONE);
		}
		
		playWordView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i(TAG, "Play word click!");
				// The lesson is checked again at click time, and the URL is built from whatever
				// word `setWord` last assigned.
				if(mLesson.hasWordAudio())
				{
					String url = mLesson.generateWordAudioUrl(mWord);
					playSound(url);
				} 
				else
					Log.i(TAG, "Nothing to play");
			}
		});
		playTranslationView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i(TAG, "Play translation click!");
				if(mLesson.hasTranslationdAudio())
				{
					String url = mLesson.generateTranslationAudioUrl(mWord);
					playSound(url);
				}
				else
					Log.i(TAG, "Nothing to play");
			}
		});
		imgWordView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i(TAG, "Show image click!");
				if(mLesson.hasImages())
				{
					String url = mLesson.generateWordImgUrl1(mWord);
					String url2 = mLesson.generateWordImgUrl2(mWord);
					
					showImage(url,url2);
				}
				else
					Log.i(TAG, "Nothing to show");
			}
		});
		this.addView(imgWordView);
		this.addView(WordTextView);
		this.addView(playWordView);
		this.addView(TranslationTextView);
		this.addView(playTranslationView);
		
	}
	
	/**
	 * Only the word changes. The lesson and the button visibility chosen in the constructor stay
	 * as they were.
	 */
	public void setWord(Word w){
		mWord = w;
	}
	
    private void playSound(String url)
    {
    	// A new task starts only when none exists or the last one is no longer running. Taps
    	// during a running playback are ignored.
    	if(mPlaySoundTask == null || mPlaySoundTask.getStatus().compareTo(AsyncTask.Status.RUNNING)!=0){
    		mPlaySoundTask = new PlaySoundTask();
    		mPlaySoundTask.execute(url);
    	}
    }
    private void showImage(String url, String url2)
    {
    	// The same guard as for sound applies, so repeated taps while an image is downloading
    	// start no second download.
    	if(mShowImageTask == null || mShowImageTask.getStatus().compareTo(AsyncTask.Status.RUNNING)!=0){
    		mShowImageTask = new DownloadImageTask(this);
    		mShowImageTask.execute(url,url2);
    	}
    }
    /**
     * Failures while building or showing the dialog are only printed. A file that cannot be
     * decoded leaves `mBitmap` null and the image view empty.
     */
    private void showDialog(String imgPath)
    {    	
    	try
    	{
			Dialog d = new Dialog(getContext());
			d.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					if(mBitmap != null)
						mBitmap.recycle();
				}
			});
			d.setContentView(R.layout.word_image);
			ImageView img = (ImageView) d.findViewById(R.id.wordImageView);
            
			mBitmap =   BitmapFactory.decodeFile(imgPath); 
			img.setImageBitmap(mBitmap);
			// The title reads as word, hyphen, translation.
			d.setTitle(mWord.getWord() + "-" + mWord.getTranslation());
			d.show();
		}
    	catch (Exception ex) {
    		ex.printStackTrace();
		}
    }
    
	@Override
	public void onImageArrived(String path) {
		// A null or empty path means no image file is available, and no dialog is shown.
		if(path!=null && path.length()>0)
			showDialog(path);
	}
}
