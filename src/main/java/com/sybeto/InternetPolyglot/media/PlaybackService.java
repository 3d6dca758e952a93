/*
 * Plays a lesson's list of audio URLs one clip at a time, downloading each clip into the audio
 * file cache before it is played. Bound clients use the IPlaybackService binder to load the list,
 * toggle play and pause, set repeat and change the gap between clips. playFile either plays a
 * cached file or starts a background download whose result calls playFile again. Each finished
 * clip advances mPlayPos and posts a delayed PLAY_MSG to the handler. The flags mIsPlay, mIsPaused
 * and mIsStoped gate these callbacks. Phone calls pause and resume playback, and an idle, unbound
 * service stops itself 20 seconds after its last stop or start command.
 */
package com.sybeto.InternetPolyglot.media;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.sybeto.InternetPolyglot.IO.FileCache;
import com.sybeto.InternetPolyglot.R;
import com.sybeto.InternetPolyglot.activity.LessonDetailsActivity;
import com.sybeto.InternetPolyglot.net.HttpManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PlaybackService extends Service {

	/**
	 * Parameter lists for the reflective lookups in onCreate; startForeground takes an int id and
	 * a Notification, while stopForeground and setForeground each take one boolean.
	 */
	private static final Class<?>[] mSetForegoundSignature = new Class[] { boolean.class };
	private static final Class<?>[] mStartForegoundSignature = new Class[] { int.class, Notification.class };
	private static final Class<?>[] mStopForegoundSignature = new Class[] { boolean.class };
	public static final String TAG = "PlaybackService";
	public static final String TRANSLATIONS = "Translations";
	public static final String WORDS = "Words";
	public static final String WORD_URL = "WORD_URL";
	/**
	 * CMD_STOP is the only action this service listens for; CURRENT_WORD_TO_PLAY is sent, with the
	 * URL under WORD_URL, just before a clip starts, and LESSON_FINSHED_PLAY is sent on every
	 * stopPlay.
	 */
	public static final String CMD_STOP = "com.sybeto.InternetPolyglot.media.cmd_stop";
	public static final String CURRENT_WORD_TO_PLAY="com.sybeto.InternetPolyglot.media.current_word_to_play";
	public static final String LESSON_FINSHED_PLAY = "com.sybeto.InternetPolyglot.media.lesson_finshed_play";

	// "startForeground", looked up by reflection
	private Method mStartForegound;
	// "stopForeground", looked up by reflection
	private Method mStopForegound;
	// "setForeground", old API fallback
	private Method mSetForeground;
	// Notification Manager
	private NotificationManager mNM;
	// Argument objects to send to setForeground
	private Object[] mSetForegroundArgs = new Object[1];
	// Argument objects to send to startForeground
	private Object[] mStartForegroundArgs = new Object[2];
	// Argument objects to send to stopForeground
	private Object[] mStopForegroundArgs = new Object[1];
	// Notification ids
	public static final int SERVICE_FOREGROUND_ID = 1;

	private MediaPlayer mPlayer;
	private List<WordPair> mFilesList;
	/**
	 * Ordered clip URLs built by updatePlayList; mPlayPos indexes into it, and -1 means no clip
	 * has been chosen yet.
	 */
	private List<String> mPlayList;
	private WordPair mCurrentPair;
	private Boolean mIsPlay;
	private Boolean mIsPaused;
	private Boolean mLessonHasTransAudio;
	private Boolean mLessonHasWordAudio;
	private int mDelayBetweenWords;
	private Boolean mServiceInUse;
	private Boolean mResumeAfterCall;
	private Boolean mIsRepeat;
	private int mPlayPos;
	private boolean mIsPlayWord;
	private String mCurrentPlayUrl;
	private String mLessonId;
	private String mLessonName;
	private DownloadFile2CacheAsync mDownloadFile2CacheAsync;

	public static final int PLAY_MSG = 1;
	public static final int STOP_SVC_MSG = 2;
	/**
	 * Milliseconds the handler waits before checking whether the service may stop itself.
	 */
	public static final int IDLE_DELAY = 20000;

	public PlaybackService() {
		mFilesList = new ArrayList<WordPair>();
		mPlayList = new ArrayList<String>();
		mCurrentPair = null;
		mCurrentPlayUrl = null;
		mPlayPos = -1;
		mIsPlay = false;
		mIsPaused = false;
		mIsRepeat = false;
		// Default gap in milliseconds between the end of one clip and the start of the next;
		// updatePlayInterval replaces it.
		mDelayBetweenWords = 1500;
		mPlayer = new MediaPlayer();
		mServiceInUse = false;
		mResumeAfterCall = false;
		mLessonHasTransAudio = false;
		mLessonHasWordAudio = false;
		mIsPlayWord=true;
		mDownloadFile2CacheAsync=null;
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The filter registered in onCreate carries only CMD_STOP, so this comparison matches
			// the one expected action.
			if (CMD_STOP.compareTo(action) == 0) {
				Log.i(TAG, "Receive stop command through broadcast receiver");
				stopPlay();
			}
		}

	};

	private Handler mStopHandler = new Handler() {
		public void handleMessage(Message msg) {
			Log.i(TAG, "handleMessage:call "+msg.what);
			if (msg.what == PLAY_MSG) {
				Log.i(TAG, "handleMessage:play2:call");
				// msg.obj holds the URL captured when the previous clip completed, so the clip is
				// chosen when the message is posted, not when it runs.
				playFile(msg.obj.toString());
			} else if (msg.what == STOP_SVC_MSG) {
				// The service stays alive while playing, paused or bound; only when none of these
				// holds does the idle check end it.
				if (isPlayingSomething() || mServiceInUse || mIsPaused) {
					Log.i(TAG, "handleMessage:We are playing something so no need to stop");
				} else {
					Log.i(TAG, "handleMessage:nothing to play so Bye Bye:)");
					stopSelf();
				}
			}
		}
	};

	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			Log.i(TAG, "mPhoneStateListener:onCallStateChanged " + state);
			if (state == TelephonyManager.CALL_STATE_IDLE) {
				// After pause has set mIsPaused, playPlayList takes its resume branch and restarts
				// the same clip where it stopped instead of restarting the list.
				if (mResumeAfterCall) {
					playPlayList();
					mResumeAfterCall = false;
				}
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				// Only what was playing when the call rang or began is resumed once the line is
				// idle again; answering a ringing call keeps the flag the ring set.
				mResumeAfterCall = mResumeAfterCall || isPlayingSomething();
				PlaybackService.this.pause();
			} else if (state == TelephonyManager.CALL_STATE_RINGING) {
				// A ringing call records whether anything was playing; the off-hook branch keeps
				// that value, because pausing has already cleared mIsPlay.
				mResumeAfterCall = isPlayingSomething();
				PlaybackService.this.pause();
			}
		}
	};

	private final IPlaybackService.Stub mBinder = new IPlaybackService.Stub() {

		@Override
		public void stop() throws RemoteException {
			Log.i(TAG, "stop:call");
			stopPlay();
		}

		@Override
		public void play() throws RemoteException {
			Log.i(TAG, "play:call");
			// A single play command toggles: it pauses a playing list and otherwise starts or
			// resumes it.
			if (isPlayingSomething()) {
				pause();
			} else {
				playPlayList();
			}
		}

		@Override
		public boolean isPlaying() throws RemoteException {
			return isPlayingSomething();
		}

		@Override
		public void setIsRepeated(boolean isRepeated) throws RemoteException {
			PlaybackService.this.setRepeat(isRepeated);

		}

		@Override
		public void updatePlayInterval(int intervalDelay)
				throws RemoteException {
			// Takes effect at the next clip completion, where the value is passed to
			// sendMessageDelayed.
			mDelayBetweenWords = intervalDelay;
			Log.i(TAG, "Play interval changed to " + intervalDelay);
		}

		@Override
		public boolean isRepeate() throws RemoteException {
			return mIsRepeat;
		}

		@Override
		public String getPlayedLessonId() throws RemoteException {
			return mLessonId;
		}

		// Builds the play list from the audio flags; with both flags set, words [w1, w2] and
		// translations [t1, t2] give [w1, t1, w2, t2], and translationUrls then needs at least as
		// many entries as wordsUrls. With neither flag set the list stays empty.
		@Override
		public void updatePlayList(List<String> wordsUrls,
				List<String> translationUrls, String lessonName,
				String lessonId, boolean hasTrans, boolean hasWord) throws RemoteException {
			mLessonHasTransAudio=hasTrans;
			mLessonHasWordAudio=hasWord;
			mLessonName=lessonName;
			mLessonId=lessonId;
			mPlayList.clear();
			if(mLessonHasTransAudio && mLessonHasWordAudio){
				for(int i=0;i<wordsUrls.size();i++){
					mPlayList.add(wordsUrls.get(i));
					mPlayList.add(translationUrls.get(i));
				}
			}else if(mLessonHasTransAudio){
				for(int i=0;i<translationUrls.size();i++){
					mPlayList.add(translationUrls.get(i));
				}
			}else if(mLessonHasWordAudio){
				for(int i=0;i<wordsUrls.size();i++){
					mPlayList.add(wordsUrls.get(i));
				}
			}
			Log.i(TAG, "updatePlayList:call");
		}

		@Override
		public boolean isPaused() throws RemoteException {
			return isPlayerPaused();
		}

	};

	/**
	 * Set by stopPlay and cleared by playPlayList; while it is true, completion callbacks do
	 * nothing and a freshly prepared clip is not started.
	 */
	private boolean mIsStoped=false;
	private synchronized void pause() {
		// Pausing only applies to a playing list, so a second pause or a pause while stopped
		// changes no flags.
		if (isPlayingSomething()) {
			mPlayer.pause();
			mIsPaused = true;
			mIsPlay=false;
		}
	}

	/**
	 * Cancels any running download and marks it canceled so its onPostExecute neither plays nor
	 * stops again, stops the player, leaves foreground and tells listeners the lesson ended.
	 */
	private synchronized void stopPlay() {
		//We should stop the download
		if(mDownloadFile2CacheAsync!=null && mDownloadFile2CacheAsync.getStatus()==AsyncTask.Status.RUNNING){
			
			mDownloadFile2CacheAsync.setIsCanceled(true);
			mDownloadFile2CacheAsync.cancel(true);
			mDownloadFile2CacheAsync=null;
		}
		
		if (isPlayingSomething()) {
		
			try{
			    // MediaPlayer.stop throws in some player states, so any failure here is swallowed
			    // and the flags below are still reset.
			    mPlayer.stop();
			}catch(Exception e){}
			
		}
		mIsStoped = true;
		mIsPaused = false;
		mIsPlay=false;
		stopForegroundCompact(SERVICE_FOREGROUND_ID);
		Intent intent=new Intent(LESSON_FINSHED_PLAY);
	    sendBroadcast(intent);
	    // Drops a pending next-clip message so a gap that was already scheduled cannot start a
	    // clip after the stop.
	    mStopHandler.removeMessages(PLAY_MSG);
	    // Arms the idle timer so the stopped service ends itself if no one is bound.
	    queueStopSvc();
	}

	private void playFile(String file) {
		// A null URL marks the end of the list, as returned by prepareNextFile when repeat is off.
		if (file == null) {
			stopPlay();
			return;
		}
		if (FileCache.instance().fileInAudioCache(file)) {
			String filePath = FileCache.instance().getFilePathInAudioCache(file);
			// The one MediaPlayer is reused for every clip, so it must be reset before a new data
			// source is set.
			mPlayer.reset();
			try {
				mPlayer.setDataSource(filePath);
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						Log.i(TAG, "MediaPlayer:onCompletion");
						// A completion that arrives after a stop or pause must not advance the
						// list.
						if (mIsStoped || mIsPaused) {
							return;
						}
						prepareNextFile();
						if (mCurrentPlayUrl == null) {
							stopPlay();
						} else {
							Message msg = mStopHandler.obtainMessage(PLAY_MSG);
							msg.obj = mCurrentPlayUrl;
							mStopHandler.sendMessageDelayed(msg,
									mDelayBetweenWords);
						}
					}
				});

				mPlayer.prepare();
				// A stop or pause during prepare leaves the clip prepared but silent.
				if (!mIsPaused && !mIsStoped) {
					Intent intent=new Intent(CURRENT_WORD_TO_PLAY);
					intent.putExtra(WORD_URL, file);
					sendBroadcast(intent);
					mPlayer.start();
				}
			} catch (IOException ex) {
				// When the player reports "Prepare failed", the cached copy is deleted and
				// playFile runs again, which now finds no cached file and downloads it afresh; any
				// other IOException stops playback.
				if(ex.getMessage().contains("Prepare failed")){
					FileCache.instance().removeAudioFromCache(filePath);
					playFile(file);
				}else{
					stopPlay();	
				}
			} catch (Exception e) {
				// other exceptions should not stop the service
			}
		} else {
			// Only one download runs at a time; a running one is canceled before the new URL is
			// fetched.
			if(mDownloadFile2CacheAsync!=null && mDownloadFile2CacheAsync.getStatus()==AsyncTask.Status.RUNNING){
				mDownloadFile2CacheAsync.cancel(true);
				
			}
			mDownloadFile2CacheAsync=new DownloadFile2CacheAsync();
			mDownloadFile2CacheAsync.execute(file);
		}
	}

	/**
	 * Fetches one URL into the cache on a background thread and, back on the main thread, plays it
	 * on success or stops playback on failure, unless stopPlay has marked it canceled.
	 */
	private class DownloadFile2CacheAsync extends AsyncTask<String, Void, String> {
    
		private String mUrl=null;
		private boolean mCanceled=false;
		
		public DownloadFile2CacheAsync(){
		}

		@Override
		protected String doInBackground(String... params) {
			String retVal = null;
			mUrl = params[0];
	
			Log.i(TAG, "Begin downloading file from web....");
			retVal = downloadFileToCache(mUrl);

			return retVal;
		}

		public void setIsCanceled(Boolean isCanceled) {
			// The flag is set to true whatever argument is passed.
			mCanceled = true;
		}

		@Override
		protected void onPostExecute(String result) {
			// A non-null result is the value FileCache.addAudio returned, and playFile(mUrl) then
			// finds the URL in the cache.
			if (result != null) {
				Log.i(TAG, "File has been downloaded and will be played!!!");
				if (!mCanceled) {
					playFile(mUrl);
				}
			} else {
				Log.i(TAG, "File not downloaded from web:(");
				if (!mCanceled) {
					stopPlay();
				}
			}
		}
		
		public boolean isCanceledEx() {
			return mCanceled;
		}
		
	}

	/**
	 * Advances mPlayPos and loads mCurrentPlayUrl; with four items and mPlayPos 3, the index
	 * becomes 4, which wraps to 0 when repeat is on, or resets to -1 with a null URL when it is
	 * off.
	 */
	private void prepareNextFile() {
		mPlayPos++;
		if (mPlayPos >= mPlayList.size()) {
			if (!mIsRepeat) {
				mPlayPos = -1;
				mCurrentPlayUrl = null;
				mCurrentPair = null;
				return;
			} else {
				mPlayPos = 0;
			}
		}
		mCurrentPlayUrl = mPlayList.get(mPlayPos);
	}

	private synchronized void playPlayList() {

		// Without word or translation audio nothing is played.
		if (mLessonHasWordAudio || mLessonHasTransAudio) {
			if (!mIsPaused) {
				//Enter this block if play is pressed for the first time and files should be played from the 1st item in the play list
				Intent notificationIntent = new Intent(this,
						LessonDetailsActivity.class);
				notificationIntent.putExtra(
						"LESSON_ID", mLessonId);
				notificationIntent.putExtra(
						"LESSON_NAME", mLessonName);
				// Tapping the ongoing notification opens LessonDetailsActivity for the lesson that
				// is playing.
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
						notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				RemoteViews contentView = new RemoteViews(getPackageName(),
						R.layout.play_notification_layout);
				contentView.setImageViewResource(R.id.PlayNotificationImage,
						R.drawable.play_notification_icon);
				contentView.setTextViewText(R.id.PlayNotificationText,
						mLessonName);

				Notification notification = new Notification();
				notification.icon = R.drawable.play_notification_icon;
				notification.flags |= Notification.FLAG_ONGOING_EVENT;
				notification.contentView = contentView;
				notification.contentIntent = contentIntent;
				startForegroundCompact(SERVICE_FOREGROUND_ID, notification);
				
				// Cleared before playFile so the check after prepare lets the first clip start.
				mIsStoped = false;
				// Starting from -1 makes prepareNextFile select index 0; an empty list yields a
				// null URL, and playFile then stops at once.
				mPlayPos = -1;
				prepareNextFile();
				mIsPlayWord=false;
				mIsPlay=true;
				playFile(mCurrentPlayUrl);
				
			}else{
				Log.i(TAG, "playPlaylist: mPlayer.start()");
				mIsPaused=false;
				mIsPlay=true;
				// Resuming keeps mPlayPos and the prepared clip, so playback continues inside the
				// paused clip.
				mPlayer.start();
			}
				
		}

	}

	private boolean isPlayingSomething() {
		return mIsPlay;
	}
	
	private boolean isPlayerPaused(){
		return mIsPaused;
	}

	private void setRepeat(Boolean repeat) {
		mIsRepeat = repeat;
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "OnCreate:Call");
		IntentFilter fi = new IntentFilter();
		fi.addAction(CMD_STOP);
		registerReceiver(mReceiver, fi);
		mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// A ringing or off-hook call pauses playback and the idle line resumes it.
		TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		try {
			// If either method is missing, both stay null and setForeground is looked up instead;
			// startForegroundCompact and stopForegroundCompact branch on these fields.
			mStartForegound = getClass().getMethod("startForeground", mStartForegoundSignature);
			mStopForegound = getClass().getMethod("stopForeground", mStopForegoundSignature);
		} catch (NoSuchMethodException e) {
			// Fall back on the old API.
			mStopForegound = null;
			mStartForegound = null;
			try {
				mSetForeground = getClass().getMethod("setForeground",
						mSetForegoundSignature);
			} catch (NoSuchMethodException e1) {
				// Ignored
			}
		}
	}

	@Override
	public void onDestroy() {
		if (mPlayer != null) {
			mPlayer.release();
		}
		// With the handler gone, queueStopSvc only logs, so no idle-stop message can reach a
		// destroyed service.
		mStopHandler = null;
		TelephonyManager tmgr = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		tmgr.listen(mPhoneStateListener, 0);
		unregisterReceiver(mReceiver);
		stopForegroundCompact(SERVICE_FOREGROUND_ID);
		Log.i(TAG, "OnDestroy:Call");
	}

	@Override
	public void onStart(Intent intent, int startId) {

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start command restarts the idle timer, and START_STICKY asks the system to recreate
		// the service if it is killed.
		queueStopSvc();
		return START_STICKY;
	}
	
	/**
	 * Runs one of the reflected foreground methods on this service; reflection failures are
	 * printed and ignored, so playback goes on without foreground state.
	 */
	private void invokeMethod(Method method, Object[] args) {
        try {
        	method.invoke(this, args);
        } catch (IllegalArgumentException e) {
			// Should not happen.
        	e.printStackTrace();
        } catch (IllegalAccessException e) {
			// Should not happen.
        	e.printStackTrace();
        } catch (InvocationTargetException e) {
			// Should not happen.
        	e.printStackTrace();
        }
    }
	
	/**
	 * Uses startForeground when onCreate found it; otherwise sets the old foreground flag and
	 * posts the notification itself.
	 */
	private void startForegroundCompact(int id, Notification notification) {
		// If we have the new startForeground API, then use it.
        if (mStartForegound != null) {
        	mStartForegroundArgs[0] = Integer.valueOf(id);
        	mStartForegroundArgs[1] = notification;
            invokeMethod(mStartForegound, mStartForegroundArgs);
            return;
        }

        // Fall back on the old API.
        mSetForegroundArgs[0] = Boolean.TRUE;
        invokeMethod(mSetForeground, mSetForegroundArgs);
        mNM.notify(id, notification);
	}
	
	private void stopForegroundCompact(int id) {
		// If we have the new stopForeground API, then use it.
        if (mStopForegound != null) {
        	mStopForegroundArgs[0] = Boolean.TRUE;
        	invokeMethod(mStopForegound, mStopForegroundArgs);
            return;
        }
        // Fall back on the old API.  Note to cancel BEFORE changing the
        // foreground state, since we could be killed at that point.
        mNM.cancel(id);
        mSetForegroundArgs[0] = Boolean.FALSE;
        invokeMethod(mSetForeground, mSetForegroundArgs);
	}
	
	/**
	 * Removing earlier STOP_SVC_MSG messages keeps a single pending idle check, so each call
	 * restarts the 20-second wait.
	 */
	private void queueStopSvc() {
		if (mStopHandler != null) {
			mStopHandler.removeMessages(STOP_SVC_MSG);
			try {
				Message msg = mStopHandler.obtainMessage();
				msg.what = STOP_SVC_MSG;
				mStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
			} catch (NullPointerException e) {
				Log.e(TAG, "PlayFileListAsynckTask:onPostExecute mStopHandler doesn't exist");
			}
		} else {
			Log.i(TAG, "PlayFileListAsynckTask:onPostExecute mStopHandler doesn't exist");
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// While bound, the idle check in the handler will not stop the service.
		mServiceInUse = true;
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		mServiceInUse = true;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Unbinding lets an idle, not paused service stop itself at once; returning true makes
		// later binds arrive through onRebind.
		mServiceInUse = false;
		
		//Stop the service and from stopSelf() onDestroy will be called
		if(!isPlayingSomething() && !mIsPaused ){
			stopSelf();
		}
		return true;
	}
	
	/**
	 * Runs on the download task's background thread; returns what FileCache.addAudio gives for the
	 * opened stream, or null when the stream could not be opened.
	 */
	private String downloadFileToCache(String fileToDownload) {
		String retVal = null;
		InputStream fileStream = null;
		try {
			fileStream = HttpManager.openRemoterStream(fileToDownload);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (fileStream != null) {
			retVal = FileCache.instance().addAudio(fileToDownload, fileStream);
			
			
			try {
				fileStream.close();
				
			} catch (IOException e) {
				
				e.printStackTrace();
			}
		}
		
		return retVal;
	}

	private class WordPair {
		String wordUrl;
		String translationUrl;
	}

}
