/*
 * Serves as the base activity for the app's screens. It forwards resume and pause to a StartAppAd,
 * inflates the shared options menu and handles home, clear cache, rate and about. Dialogs are
 * built by id through the managed showDialog, onCreateDialog and onPrepareDialog calls. Clearing
 * the cache goes from the menu to a confirmation dialog and then to ClearCacheAsyncTask. That task
 * shows a progress dialog, broadcasts a media stop command, updates the lessons' cache state in
 * the database, clears FileCache, and finally broadcasts LESSONS_UI_UPDATE and dismisses the
 * progress. getDb reaches the database held by IPApplication.
 */
package com.sybeto.InternetPolyglot.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.sybeto.InternetPolyglot.IO.FileCache;
import com.sybeto.InternetPolyglot.R;
import com.sybeto.InternetPolyglot.db.IPDatabase;
import com.sybeto.InternetPolyglot.ui.UIUtils;
import com.startapp.android.publish.adsCommon.StartAppAd;

public class IPBaseActivity extends Activity {
	private static final int ABOUT_DIALOG = 1002;
	private static final int CLEAR_CACHE_PROGRESS_DIALOG = 1001;
	private static final int CLEAR_CACHE_DIALOG = 1000;
	/**
	 * Subclasses set mInfoMessage and then call showDialog(INFO_DIALOG); onPrepareDialog copies
	 * the message in on every show.
	 */
	public static final int INFO_DIALOG = 999;
	private Context mContext;
	protected String mInfoMessage   = null;
	public static final String LESSONS_UI_UPDATE = "com.sybeto.InternetPolyglot.activity.lessons_update"; 
	/**
	 * Kept so a second clear is not started while one is running, and so onDestroy can cancel it.
	 */
	private ClearCacheAsyncTask mClearCacheAsyncTask = null;
	private StartAppAd mStartAppAd = new StartAppAd(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Used by click listeners to open the website with an activity context.
		mContext = this;
	    
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mStartAppAd.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mStartAppAd.onPause();
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.ip_main_menu, menu);
	    return true;
	}
    
	
	/**
	 * The framework calls this once per id and reuses the dialog it returns; an unknown id gives
	 * null.
	 */
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    switch(id) {
	    case INFO_DIALOG:
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setMessage(mInfoMessage);
		    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
            	  // dismissDialog keeps the dialog instance, so the next show reuses it with a
            	  // refreshed message.
            	  IPBaseActivity.this.dismissDialog(INFO_DIALOG);
               }
            });
	        dialog = builder.create();
	    break;
	    case CLEAR_CACHE_DIALOG:
        	AlertDialog.Builder clearCacheDialog = new AlertDialog.Builder(this);
		    clearCacheDialog.setMessage(getString(R.string.dialog_clear_cache_description));
		    clearCacheDialog.setPositiveButton(
				   getString(R.string.dialog_yes_button), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	// Pressing Yes while a clear is already running does nothing.
		        	if (mClearCacheAsyncTask == null || mClearCacheAsyncTask.getStatus() != AsyncTask.Status.RUNNING) {
				        mClearCacheAsyncTask = new ClearCacheAsyncTask();
				        mClearCacheAsyncTask.execute();
		            }  
		        }
		     });
		     // A null listener means Cancel just closes the dialog.
		     clearCacheDialog.setNegativeButton(getString(R.string.dialog_cancel_button), null);
		     dialog = clearCacheDialog.create();
        break;
	    case CLEAR_CACHE_PROGRESS_DIALOG:
	    	ProgressDialog progressDialog = new ProgressDialog(this);
	    	progressDialog.setMessage(getString(R.string.dialog_clear_cache_progress_description));
	    	// Indeterminate, because the task reports no progress counts.
	    	progressDialog.setIndeterminate(true);
	    	dialog = progressDialog;
	    break;
	    case ABOUT_DIALOG:
	    	AlertDialog.Builder aboutDialogBuilder = new AlertDialog.Builder(this);
		    LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View view = li.inflate(R.layout.about, null);
		    TextView tv = (TextView)view.findViewById(R.id.textViewIPUrl);
		    tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UIUtils.goIPWebSite(mContext);
				}
		    });
		    aboutDialogBuilder.setView(view);
		    
		    aboutDialogBuilder.setTitle(getString(R.string.dialog_about_title));
		    aboutDialogBuilder.setPositiveButton(getString(R.string.dialog_close_button), null);
		    dialog = aboutDialogBuilder.create();
		    break;
	    default:
	    break;
	    }
	    return dialog;
	}
	
	/**
	 * Takes a View, which matches the signature of an android:onClick handler.
	 */
	public void onPolyglotUrlClick(View view) {
		UIUtils.goIPWebSite(mContext);
	}
	
	protected void onPrepareDialog(int id, Dialog dialog) {
        switch(id) {
        case INFO_DIALOG:
        	AlertDialog alert = (AlertDialog)dialog;
            // Managed dialogs are created once, so the current message has to be set again here
            // each time.
            alert.setMessage(mInfoMessage);
        break;
        }	    
        super.onPrepareDialog(id, dialog);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = false;
	    switch (item.getItemId()) {
	        case R.id.menu_home: {
	            UIUtils.goHome(this);
	            result = true;	
	        break;
	        }
	        case R.id.menu_clear_cache: {
	        	showDialog(CLEAR_CACHE_DIALOG);
	        	result = true;
	        break;
	        }
	        case R.id.menu_rate_app: {
	        	UIUtils.startRateActivity(this);
	        	result = true;
	        break;
	        }
	        case R.id.menu_about: {
	        	showDialog(ABOUT_DIALOG);
	        	result = true;
	        break;
	        }	
	        default:
	            // Menu ids not handled here fall through to the platform's default handling.
	            result = super.onMenuItemSelected(featureId, item);
	    break;
	    }
	    return result;
	}
	
	@Override
	protected void onDestroy() {
		// A running clear is cancelled before the activity is torn down.
		if (mClearCacheAsyncTask != null && mClearCacheAsyncTask.getStatus() == AsyncTask.Status.RUNNING)
			mClearCacheAsyncTask.cancel(true);
		super.onDestroy();
	}
	
	private class ClearCacheAsyncTask extends AsyncTask<Void, Void, Void> {
		 
			@Override
            protected void onPreExecute() {
				showDialog(CLEAR_CACHE_PROGRESS_DIALOG);
            }
			
            /**
             * Runs off the UI thread; the stop command is sent before the database update and the
             * file removal.
             */
            protected Void doInBackground(Void... params) {
			    sendBroadcast(new Intent("com.sybeto.InternetPolyglot.media.cmd_stop")); 
		    	getDb().updateLessonsCacheState();
		    	FileCache.instance().clearCache();
			return null;
            }
			
            @Override
            protected void onPostExecute(Void result) {
			   // Runs on the UI thread and only when the task was not cancelled; the broadcast
			   // lets lesson screens refresh.
			   sendBroadcast(new Intent(IPBaseActivity.LESSONS_UI_UPDATE));
			   dismissDialog(CLEAR_CACHE_PROGRESS_DIALOG);
			super.onPostExecute(result);
            }		 
		    
	    }
	
	public IPDatabase getDb() {
		// The cast requires the application class to be IPApplication, whose onCreate has already
		// opened the database.
		return ((IPApplication)getApplication()).getDb();
	}
	
    public void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    Window window = getWindow();
	    // Requests a 32-bit RGBA window surface.
	    window.setFormat(PixelFormat.RGBA_8888);
	}
}
