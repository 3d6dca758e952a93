/*
 * Shows one lesson's words and drives playback, offline download and word selection for it.
 * onCreate starts LoadLessonDetailsTask, and AddWords then fills the word list adapter, the
 * URL-to-text map and a two-page ViewPager: page 0 lists the visible words and page 1 is a flash
 * card with play buttons and an image fetched by DownloadImageTask. Whole-lesson playback is
 * delegated to the bound PlaybackService through IPlaybackService. Broadcasts from it report the
 * audio URL being played, which mUrl2word turns back into text for the ViewFlipper strip. The play
 * interval and the language pair are saved in onStop and reread in setupView when the launching
 * intent lacks them.
 */
package com.sybeto.InternetPolyglot.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.gesture.GestureLibrary;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sybeto.InternetPolyglot.IO.FileCache;
import com.sybeto.InternetPolyglot.R;
import com.sybeto.InternetPolyglot.media.IPlaybackService;
import com.sybeto.InternetPolyglot.media.PlaybackService;
import com.sybeto.InternetPolyglot.model.ImageArrivedListener;
import com.sybeto.InternetPolyglot.model.Lesson;
import com.sybeto.InternetPolyglot.model.Word;
import com.sybeto.InternetPolyglot.model.WordsAcceptor;
import com.sybeto.InternetPolyglot.net.HttpManager;
import com.sybeto.InternetPolyglot.tasks.DownloadImageTask;
import com.sybeto.InternetPolyglot.tasks.LoadLessonDetailsTask;
import com.sybeto.InternetPolyglot.tasks.PlaySoundTask;
import com.sybeto.InternetPolyglot.ui.UIUtils;
import com.sybeto.InternetPolyglot.ui.WordsArrayAdapter;
import com.startapp.android.publish.adsCommon.StartAppAd;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

/**
 * Implements WordsAcceptor: AddWords and the two loading-progress methods below are its overrides,
 * and onCreate hands this activity to LoadLessonDetailsTask.
 */
public class LessonDetailsActivity extends IPBaseActivity implements
    WordsAcceptor {
  
  private static final String TAG = "LessonDetailsActivity";

  /**
   * Ids for the managed dialogs built in onCreateDialog; INFO_DIALOG and mInfoMessage come from
   * IPBaseActivity.
   */
  private static final int DOWNLOAD_PROGRESS_DIALOG = 0;
  /**
   * Menu item ids; they only need to differ from one another, because onOptionsItemSelected
   * switches on them.
   */
  private static final int DOWNLOAD_MENU_ITEM       = 683;

  /**
   * Preference file and key shared by onStop, which writes them, and setupView, which reads them
   * back.
   */
  public static final String LESSON_DETAILS_SETTINGS = "LessonDetailsSettings";
  public static final String SETTINGS_PLAY_INTERVAL_ID = "PlayIntervalId";

  private static final int CUSTOMIZE_MENU_ITEM      = 883;
  private static final int PLAY_GAME_MENU_ITEM      = 1083;
  private static final int SETTINGS_MENU_ITEM       = 1283;
  private static final int CHOICE_PLAY_INTERVAL_DIALOG = 1;

  private ViewPagerAdapter      mViewsPagerAdapter;
  private WordsArrayAdapter     mWordsAdapter;
  private ListView              mWordsListView;
  private ViewPager             mPager;
  private Lesson                mLesson;
  private View                  mLoadLessonWordsProgressView;
  /**
   * True only between onServiceConnected and onServiceDisconnected; onDestroy unbinds only when it
   * is set, and the interval dialog applies a choice only when it is set.
   */
  private Boolean               mServiceBound = false;
  private ImageView             mImageView = null;
  private ProgressBar           mProgressBar = null;
  private TextView              mProgressTextView = null;
  private CheckBox              mRepeatCheckBox = null;
  private Context               mContext = null;
  /**
   * Index into Intervals and IntervalsProjections, not a duration; the default 1 means "1 sec",
   * sent to the service as 1000 ms.
   */
  private int                   mPlayIntervalId = 1;
  private ViewFlipper           mWordFlipper = null;
  private String mFromLanguageName;
  private String mLangId;
  /**
   * Maps each visible word's word-audio URL to its text and its translation-audio URL to the
   * translation, so a played URL can be shown as text; syncWordsWithUI clears and rebuilds it, and
   * if both URLs of a word were equal the translation would win.
   */
  private Hashtable<String,String> mUrl2word = new Hashtable<String,String>(); 
  private String mToLanguageName;
  private String mTranslateLangId;
  private View mPlaybackView = null;
  private View mMobAdView = null;
  
  public View mSaveCancelView = null;
  
  /**
   * Parallel arrays: label i is sent as IntervalsProjections[i] milliseconds, e.g. index 4 is "5
   * sec" and 5000. Both must keep the same length and order, because the saved preference is the
   * index.
   */
  private static final String [] Intervals = { "0 sec", "1 sec", "2 sec", "3 sec", "5 sec"};
  private static final int    [] IntervalsProjections = { 0, 1000, 2000, 3000, 5000};
  
  /**
   * Null until the service connects and again after it disconnects, so callers check it before
   * each remote call.
   */
  IPlaybackService mPlaybackService = null;
  
  /**
   * On connect, the interval restored from preferences is pushed to the service in milliseconds
   * and the play/pause icon and repeat box are synced to the service's state; a RemoteException is
   * only logged.
   */
  ServiceConnection mServiceConnection = new ServiceConnection() {
    
    @Override
    public void onServiceDisconnected(ComponentName name) {
      Log.i(TAG, "Service disconnected");
      mServiceBound = false;
      mPlaybackService = null;
    }
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      mServiceBound = true;
      mPlaybackService = IPlaybackService.Stub.asInterface(service);
      try {
        mPlaybackService.updatePlayInterval(IntervalsProjections[mPlayIntervalId]);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
      updatePlayPauseButton();
    }
  };
  
  /**
   * Registered in onStart and unregistered in onStop; the two action strings must match the filter
   * built in onStart.
   */
  BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(action.equals("com.sybeto.InternetPolyglot.media.lesson_finshed_play")) {
        Log.i(TAG, "onReceive:LESSON_FINSHED_PLAY receive!");
        updatePlayPauseButton();
      } else if(action.equals("com.sybeto.InternetPolyglot.media.current_word_to_play")) {
        String url = intent.getStringExtra("WORD_URL");
        showCurrentPlayWord(url);
      }
    }
  };
  

  /**
   * At most one download runs at a time: downloadAllWordsInLesson, the dialog's Cancel button and
   * onDestroy all check whether it is RUNNING.
   */
  DownloadLessonsTask  mDownloadLessonsTask = null;
  
  /**
   * A URL that is not in mUrl2word, such as one from another lesson still playing in the service,
   * is ignored.
   */
  private synchronized void showCurrentPlayWord(String url) {
    if(mUrl2word.containsKey(url)) {
      String word = mUrl2word.get(url);
      synchronizeWordFlipper(word);
    }
  }
  
  /**
   * Replaces whatever the flipper holds (the ad layout or the previous word) with a single
   * centered 20sp TextView; the 1,000,000 ms flip interval keeps that single child in place until
   * the next broadcast.
   */
  private void synchronizeWordFlipper(final String Word) {
    mWordFlipper.setFlipInterval(1000*1000);
    mWordFlipper.stopFlipping();
    mWordFlipper.removeAllViews();
    
    TextView textView = new TextView(this);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    textView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    textView.setGravity(Gravity.CENTER);
    textView.setText(Word);
    
    mWordFlipper.addView(textView, 0);
    mWordFlipper.setDisplayedChild(0);
    mWordFlipper.startFlipping();
  }

  /**
   * setContentView must come before setupView, which looks up the views, and setupView before the
   * load task, because AddWords uses mWordsAdapter and mPager. showAd needs mWordFlipper from
   * setupView. The hardware volume keys are tied to the music stream the playback uses.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    StartAppAd.enableAutoInterstitial();
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    mContext = this;
    setContentView(R.layout.activity_lesson_details);
    setupView();
    Intent intent = getIntent();
    if(intent.hasExtra("LESSON_ID")) {
    	String lessonId = intent.getStringExtra("LESSON_ID");
      LoadLessonDetailsTask task = new LoadLessonDetailsTask(this, this);
      task.execute(new String[] { lessonId } );
    }
    showAd();
  }
  
  /**
   * Puts the inflated ad layout in the flipper as its only child; it is shown at start and again
   * after onStopClick, and a tap on the flipper opens the website through the listener set in
   * setupView.
   */
  private void showAd() {
    mWordFlipper.stopFlipping();
    mWordFlipper.removeAllViews();
    
    LayoutInflater inflater = LayoutInflater.from(mContext);
    View adLayout = inflater.inflate(R.layout.ip_ad_view, null);
    
    mWordFlipper.addView(adLayout, 0);
    mWordFlipper.setDisplayedChild(0);
    mWordFlipper.startFlipping();
  }

  /**
   * Managed dialogs are built once per id and reused, which is why onPrepareDialog resets the
   * progress views on each showing.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog ret = null;
    AlertDialog.Builder builder;
    switch(id) {
    // The dialog cannot be dismissed with Back; only its Cancel button sets the task's cancel
    // flag. The progress views captured here are the ones onProgressUpdate writes to.
    case DOWNLOAD_PROGRESS_DIALOG:
      builder = new AlertDialog.Builder(this);
      LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
      View layout = inflater.inflate(R.layout.downlad_file_progress, null);
      mProgressBar = (ProgressBar)layout.findViewById(R.id.DownloadProgress);
      mProgressTextView = (TextView)layout.findViewById(R.id.DownloadPorgressText);
      builder.setView(layout);
      builder.setCancelable(false);
      builder.setTitle(R.string.dialog_downlad_words_title);
      builder.setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if(mDownloadLessonsTask != null && mDownloadLessonsTask.getStatus() == AsyncTask.Status.RUNNING) {
            mDownloadLessonsTask.cancelEx();
          }
          dismissDialog(DOWNLOAD_PROGRESS_DIALOG);
        }
      });
      ret = builder.create();
      break;
    case CHOICE_PLAY_INTERVAL_DIALOG:
      AlertDialog.Builder choiceDialogBuilder = new AlertDialog.Builder(this);
      choiceDialogBuilder.setTitle(getString(R.string.dialog_play_intervals_title));
      choiceDialogBuilder.setPositiveButton(getString(R.string.dialog_close_button), null);
      // The dialog opens on the current index; a choice is stored and sent to the service only
      // while bound, so without a connection it leaves mPlayIntervalId unchanged.
      choiceDialogBuilder.setSingleChoiceItems(Intervals, mPlayIntervalId, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if(mServiceBound) {
            try {
              mPlayIntervalId = which;
              mPlaybackService.updatePlayInterval(IntervalsProjections[which]);
            } catch (RemoteException e) {
              e.printStackTrace();
            }            
          }
        }
      });
      ret = choiceDialogBuilder.create();
      break;
    default:
      ret = super.onCreateDialog(id);
      break;
    }
    return ret;
  }
  
  /**
   * Runs before every managed dialog is shown, including the interval and info dialogs. mLesson is
   * only dereferenced once mProgressTextView exists, and that needs the download dialog, which
   * downloadAllWordsInLesson opens only when mLesson is set. N counts all lesson words, as
   * DownloadLessonsTask does, e.g. "… 0/12".
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    if(mProgressBar != null) {
      mProgressBar.setProgress(0);
    }
    if(mProgressTextView != null) {
      int wordSize = 0;
      Collection<Word> words = mLesson.getWords();
      if(words != null) {
        wordSize = words.size();
      }
      mProgressTextView.setText(getString(R.string.dialog_downlad_words_description) +
          " 0/" + wordSize);
    }
    super.onPrepareDialog(id, dialog);
  }
  
  /**
   * startService before bindService keeps the service running after the activity unbinds, so
   * playback can continue; the receiver registered here is paired with the unregister in onStop.
   */
  @Override
  protected void onStart() {
    super.onStart();
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.sybeto.InternetPolyglot.media.lesson_finshed_play");
    filter.addAction("com.sybeto.InternetPolyglot.media.current_word_to_play");
    registerReceiver(mReceiver, filter);
    Intent playbackIntent = new Intent(this, PlaybackService.class);
    startService(playbackIntent);
    bindService(playbackIntent, mServiceConnection, BIND_AUTO_CREATE);
  }
  
  /**
   * Unregistering first stops broadcasts from reaching an activity that is no longer visible.
   */
  @Override
  protected void onStop() {
    unregisterReceiver(mReceiver);
    // These values are read back in setupView when the launching intent
    // lacks them, for example when returning here without extras.
    SharedPreferences settings = getSharedPreferences(LESSON_DETAILS_SETTINGS, MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putInt(SETTINGS_PLAY_INTERVAL_ID, mPlayIntervalId);
    editor.putString("LangId", mLangId);
    editor.putString("TranslateLangId", mTranslateLangId);
    editor.putString("LangName", mFromLanguageName);
    editor.putString("TranslateLangName", mToLanguageName);
    editor.commit();
    super.onStop();
  }

  /**
   * Unbinding is skipped when the connection never completed or was already lost.
   */
  @Override
  protected void onDestroy() {
    if(mServiceBound) {
      unbindService(mServiceConnection);
    }
    // cancelEx stops the download loop at its next check, and cancel(true) makes isCancelled()
    // true, which downladAudioToCache checks. The dialog is dismissed here, before the base
    // onDestroy drops the managed dialogs, because onPostExecute does not run after a cancel.
    if(mDownloadLessonsTask != null && mDownloadLessonsTask.getStatus() == AsyncTask.Status.RUNNING) {
      mDownloadLessonsTask.cancelEx();
      mDownloadLessonsTask.cancel(true);
      dismissDialog(DOWNLOAD_PROGRESS_DIALOG);
    }
    super.onDestroy();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * mLesson must be set before syncWordsWithUI, which builds URLs from it; a new pager adapter
   * replaces any previous one and takes its own snapshot of the visible words.
   */
  @Override
  public void AddWords(Lesson lesson) {
    mLesson = lesson;
    mWordsAdapter.setLessonDetails(mLesson);
    syncWordsWithUI(mLesson.getWords());
    mViewsPagerAdapter = new ViewPagerAdapter(mContext, mWordsAdapter, mLesson, this);
    mPager.setAdapter(mViewsPagerAdapter);
  }
  
  /**
   * Rebuilds the list rows and mUrl2word from the visible words in lesson order, e.g. a visible
   * word adds one row and two map entries, while a hidden word adds neither. setWordsSelection
   * passes the full list here and relies on this filter.
   */
  public void syncWordsWithUI(Collection<Word> words) {
    List<String> wordsUrls = new ArrayList<String>();
    List<String> translationsUrls = new ArrayList<String>();
    
    mUrl2word.clear();
    
    mWordsAdapter.clear();
    for (Word w : words) {
      if(w.isVisisble()) {
        mWordsAdapter.add(w);
        wordsUrls.add(mLesson.generateWordAudioUrl(w));
        translationsUrls.add(mLesson.generateTranslationAudioUrl(w));
        mUrl2word.put(mLesson.generateWordAudioUrl(w), w.getWord());
        mUrl2word.put(mLesson.generateTranslationAudioUrl(w), w.getTranslation());
      }
    }    
  }
  
  /**
   * Shows the pause icon while the service plays and the play icon otherwise, then copies the
   * service's repeat state into the checkbox; nothing changes while the service is unbound.
   */
  private void updatePlayPauseButton() {
    try {
      if(mPlaybackService != null) {
        if(mPlaybackService.isPlaying()) {
          mImageView.setImageResource(R.drawable.icon_pause);
        } else {
          mImageView.setImageResource(R.drawable.icon_play);
        }
        
        mRepeatCheckBox.setChecked(mPlaybackService.isRepeate());
        
      }
    } catch (RemoteException e) {
      e.printStackTrace();
    }
    
  }
  

  /**
   * Preferences are read first so mPlayIntervalId is set before the service connects; every view
   * lookup here depends on setContentView having run.
   */
  private void setupView() {
    SharedPreferences settings = getSharedPreferences(LESSON_DETAILS_SETTINGS, MODE_PRIVATE);
    mPlayIntervalId = settings.getInt(SETTINGS_PLAY_INTERVAL_ID, 1);
    mImageView      = (ImageView)findViewById(R.id.PauseImage);
    mRepeatCheckBox = (CheckBox) findViewById(R.id.PlaybackRepeat);

    // Toggles made before the service connects are not sent, but onServiceConnected then
    // overwrites the box with the service's own value.
    mRepeatCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(mPlaybackService != null) {
          try {
            mPlaybackService.setIsRepeated(isChecked);
          } catch (RemoteException e) {
            e.printStackTrace();
          }
        }
      }
    });
    
    mLoadLessonWordsProgressView = findViewById(R.id.LoadLessonWordsProgress);
    TextView progressTextView = (TextView)mLoadLessonWordsProgressView.
        findViewById(R.id.ProgressTextView);
    progressTextView.setText(R.string.text_progress_laod);
    
    
    mSaveCancelView = findViewById(R.id.save_cancel_layout);
    
    // Both buttons delegate to the pager adapter, which AddWords creates.
    mSaveCancelView.findViewById(R.id.saveSelectionButton).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        mViewsPagerAdapter.setWordsSelection();        
      }
    });
    
    mSaveCancelView.findViewById(R.id.cancelSelectionButton).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        mViewsPagerAdapter.cancelSelection();
      }
    });
    
    Intent intent = getIntent();
    if(intent.hasExtra("LESSON_NAME")) {
      setTitle(intent.getStringExtra("LESSON_NAME"));      
    }
    
    // For each of the four language values the intent extra wins, then the saved preference, then
    // the empty string.
    if(intent.hasExtra("LangId")) {
      mLangId =   intent.getStringExtra("LangId");
    } else {
      mLangId = settings.getString("LangId","");
    }
    
    if(intent.hasExtra("TranslateLangId")) {
      mTranslateLangId = intent.getStringExtra("TranslateLangId");
    } else {
      mTranslateLangId = settings.getString("TranslateLangId","");
    }

    if(intent.hasExtra("LangName")) {
      mFromLanguageName = intent.getStringExtra("LangName");     
    } else {
      mFromLanguageName = settings.getString("LangName","");      
    }

    if(intent.hasExtra("TranslateLangName")) {
      mToLanguageName = intent.getStringExtra("TranslateLangName");
    } else {
      mToLanguageName = settings.getString("TranslateLangName","");
    }
    mWordsAdapter = new WordsArrayAdapter(this);
    
    mPager = (ViewPager) findViewById(R.id.mainViewPager);
    
    mPlaybackView = findViewById(R.id.PlayBackLayout);
    mWordFlipper = (ViewFlipper) findViewById(R.id.WordFlipper);
    // 1,000,000 ms between flips keeps the shown child in place; content is swapped explicitly by
    // showAd and synchronizeWordFlipper.
    mWordFlipper.setFlipInterval(1000*1000);
    
    mWordFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_in));
    mWordFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_out));
    mWordFlipper.startFlipping();

    mWordFlipper.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        UIUtils.goIPWebSite(mContext);
      }
    });
    
	}
  
  /**
   * These four toggles only move between VISIBLE and INVISIBLE, so a view set to GONE stays GONE.
   */
  public void hidePlaybackView() {
    if(mPlaybackView.getVisibility() == View.VISIBLE) {
      mPlaybackView.setVisibility(View.INVISIBLE);
    }
  }
  
  public void showPlaybackView() {
    if(mPlaybackView.getVisibility() == View.INVISIBLE) {
      mPlaybackView.setVisibility(View.VISIBLE);
    }
  }
  
  public void showSaveCancelView() {
    if(mSaveCancelView.getVisibility() == View.INVISIBLE) {
      mSaveCancelView.setVisibility(View.VISIBLE);
    }
  }
  
  public void hideSaveCancelView() {
    if(mSaveCancelView.getVisibility() == View.VISIBLE) {
      mSaveCancelView.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Called by the load task; the null check covers calls made before setupView has found the view.
   */
  @Override
  public void hideLoadingLessonWordsProgress() {
    if(mLoadLessonWordsProgressView != null) {
      mLoadLessonWordsProgressView.setVisibility(View.GONE);
    }
  }
  
  @Override
  public void showLoadingLessonsProgress() {
    if(mLoadLessonWordsProgressView != null) {
      mLoadLessonWordsProgressView.setVisibility(View.VISIBLE);
    }
  }
  
  
    /**
     * All four items share group 0 and order 0, so they appear in the order they are added.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      super.onCreateOptionsMenu(menu);
      menu.add(0, DOWNLOAD_MENU_ITEM, 0, getString(R.string.menu_download_title)).setIcon(R.drawable.ic_menu_download);
      menu.add(0, CUSTOMIZE_MENU_ITEM, 0, getString(R.string.menu_customize_lesson)).setIcon(R.drawable.ic_menu_edit);
      menu.add(0, PLAY_GAME_MENU_ITEM, 0, getString(R.string.menu_play_games));
      menu.add(0, SETTINGS_MENU_ITEM, 0, getString(R.string.menu_settings_title));
      return true;
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      boolean ret = true;
      switch(item.getItemId()) {
      case DOWNLOAD_MENU_ITEM:
        downloadAllWordsInLesson();
        break;
      case CUSTOMIZE_MENU_ITEM:
        Log.i(TAG, "Customize click");
        // The pager adapter exists once the lesson's words have loaded.
        if(mViewsPagerAdapter != null) {
          mViewsPagerAdapter.go2SelectionMode();
        }
        break;
      case PLAY_GAME_MENU_ITEM:
        startGameActivity();
        break;
      case SETTINGS_MENU_ITEM:
        showDialog(CHOICE_PLAY_INTERVAL_DIALOG, null);
        break;
      default:
        ret = super.onOptionsItemSelected(item);
        break;
      }
      return ret;
    }
    
    private void startGameActivity() {
      // There is no game until the lesson has loaded.
      if(mLesson == null) {
        return;
      }
      Intent intent = new Intent(this, GeusingGameActivity.class);
      intent.putExtra("LESSON_ID", mLesson.getLessonId());
      startActivity(intent);
    }
    
    /**
     * The service keeps one playlist; if it already holds this lesson (compared by id string) it
     * just plays or resumes, otherwise the playlist is rebuilt first. Clicks before the lesson
     * loads or the service connects do nothing.
     */
    public void onPlayClick(View v) {
      if(mLesson != null && mPlaybackService != null) {
        try {
          String lessonId = mPlaybackService.getPlayedLessonId();
          if(lessonId != null && mLesson.getLessonId().compareTo(lessonId) == 0) {
            mPlaybackService.play();
          } else {
            prepareSvcBeforePlay();
            mPlaybackService.play();            
          }
          updatePlayPauseButton();
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      }
    }

    /**
     * Builds two parallel lists in lesson order over visible words only, e.g. 3 visible words give
     * 3 word URLs and 3 translation URLs at matching indexes. Any playing or paused list is
     * stopped before the new one is sent, along with the lesson's name, id and which audio kinds
     * exist.
     */
    private void prepareSvcBeforePlay() throws RemoteException {
      Collection<Word> words = mLesson.getWords();
      List<String> wordsUrls = new ArrayList<String>();
      List<String> translationsUrls = new ArrayList<String>();
      for (Word w : words) {
        if(w.isVisisble()) {
          wordsUrls.add(mLesson.generateWordAudioUrl(w));
          translationsUrls.add(mLesson.generateTranslationAudioUrl(w));            
        }
      }
      if(mPlaybackService.isPlaying() || mPlaybackService.isPaused()) {
        mPlaybackService.stop();
      }
      mPlaybackService.updatePlayList(wordsUrls, translationsUrls,
          mLesson.getLessonName(), mLesson.getLessonId(),
          mLesson.hasTranslationdAudio(), mLesson.hasWordAudio());
    }
    
    /**
     * After stopping, the icon is refreshed and the flipper goes back from the last played word to
     * the ad layout.
     */
    public void onStopClick(View v) {
      if(mPlaybackService != null) {
        try {
          mPlaybackService.stop();
          updatePlayPauseButton();
          showAd();
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      }
    }
    
    /**
     * Opens the same interval dialog as the Settings menu item.
     */
    public void onChicePlayIntervalClick(View v) {
      showDialog(CHOICE_PLAY_INTERVAL_DIALOG, null);
    }
    
    
    /**
     * Serves two pages, 0 the word list and 1 the flash card. It keeps its own list of visible
     * words with a current index for the card, and receives downloaded card images as the
     * ImageArrivedListener.
     */
    public class ViewPagerAdapter extends PagerAdapter implements ImageArrivedListener {
      
      private GestureLibrary mGlib;
      private ListView mListView;
      private WordsArrayAdapter mWordsAdapter;
      private Lesson mLesson;
      private PlaySoundTask mPlaySoundTask;
      private DownloadImageTask mShowImageTask;
      private View mCardsView;
      private ImageView mCardImageView;
      private View mLoadingImageProgressView;
      /**
       * Visible words only, in lesson order; rebuilt by the constructor and setWordsSelection, and
       * indexed by mCurrentWordIdx.
       */
      private ArrayList<Word> mWords;
      private int mCurrentWordIdx = 0;
      private LessonDetailsActivity mLessonActivity;
      private Context mContext;
      
      /**
       * Drops references to the activity, lesson and adapter; every other method here uses them,
       * so the adapter is unusable afterwards.
       */
      public void cleanUp() {
        mContext = null;
        mWordsAdapter = null;
        mLesson = null;
        mWords.clear();
        mLessonActivity = null;
      }
      
      /**
       * Plays the card's current word, and only when the lesson has word audio; playTranslation
       * below does the same for translation audio.
       */
      private void playWord() {
        Log.i(TAG, "Play word click!");
        if(mLesson.hasWordAudio()) {
          Word word = mWords.get(mCurrentWordIdx);
          String url = mLesson.generateWordAudioUrl(word);
          playSound(url);
        } else {
          Log.i(TAG, "Nothing to play");
        }
      }
      
      private void playTranslation() {
        Log.i(TAG, "Play word click!");
        if(mLesson.hasTranslationdAudio()) {
          Word word = mWords.get(mCurrentWordIdx);
          String url = mLesson.generateTranslationAudioUrl(word);
          playSound(url);
        } else {
          Log.i(TAG, "Nothing to play");
        }
      }
      
      /**
       * Only one PlaySoundTask runs at a time; a click while one is still RUNNING is dropped
       * rather than queued.
       */
      private void playSound(String url) {
        if(mPlaySoundTask == null || mPlaySoundTask.getStatus().compareTo(AsyncTask.Status.RUNNING) != 0) {
          mPlaySoundTask = new PlaySoundTask();
          mPlaySoundTask.execute(new String [] { url } );
        } 
      }
      
      /**
       * Same one-at-a-time rule; the image view is hidden and the spinner shown until
       * onImageArrived, and both URLs go to DownloadImageTask as main and alternative.
       */
      private void showImage(String mainImgUrl, String alternativeImgUrl) {
        if(mShowImageTask == null || mShowImageTask.getStatus().compareTo(AsyncTask.Status.RUNNING) != 0) {
          mLoadingImageProgressView.setVisibility(View.VISIBLE);
          mCardImageView.setVisibility(View.INVISIBLE);
          mShowImageTask = new DownloadImageTask(this);
          mShowImageTask.execute(new String [] { mainImgUrl , alternativeImgUrl });
        }
      }
            
      /**
       * Needs mCardsView, which exists only after instantiateItem has built page 1; images are
       * requested only when the lesson has them.
       */
      private void synchronizeWordWithUI(Word word) {
        TextView cardWord = (TextView) mCardsView.findViewById(R.id.cardWord);
        cardWord.setText(word.getWord());
        TextView cardTranslation = (TextView) mCardsView.findViewById(R.id.cardTranslation);
        cardTranslation.setText(word.getTranslation());
        if(mLesson.hasImages()) {
          String mainImgUrl = mLesson.generateWordImgUrl1(word);
          String alternativeImgUrl = mLesson.generateWordImgUrl2(word);
          showImage(mainImgUrl, alternativeImgUrl);
        } else {
          Log.i(TAG, "Nothing to show");
        }
      }
      
      /**
       * The playback strip is hidden on the card page (1), which has its own play buttons, and
       * shown on the list page.
       */
      @Override
      public void finishUpdate(ViewGroup container) {
        ViewPager pager = (ViewPager)container;
        if(pager.getCurrentItem() == 1) {
          mLessonActivity.hidePlaybackView();
        } else {
          mLessonActivity.showPlaybackView();
        }
        Log.i(TAG, "page has been changed");
      }
      
      /**
       * The visible-word snapshot taken here stays unchanged when visibility changes elsewhere
       * until setWordsSelection rebuilds it.
       */
      public ViewPagerAdapter(Context context, WordsArrayAdapter wordsAdapter, Lesson lesson, LessonDetailsActivity lessonDetailsActivity) {
        mContext = context;
        mWordsAdapter = wordsAdapter;
        mLesson = lesson;
        mWords = new ArrayList<Word>();
        
        for(Word word : mLesson.getWords()) {
          if(word.isVisisble()) {
            mWords.add(word);
          }
        }
        mLessonActivity = lessonDetailsActivity;
      }
      
      /**
       * Lists every word, hidden ones too, as "word : translation" with a box checked per visible
       * word. Row i is the i-th word of getWords, and setWordsSelection reads the boxes back by
       * that same index, so both rely on getWords returning words in the same order. Needs
       * mListView from page 0.
       */
      public void go2SelectionMode() {
        mLessonActivity.showSaveCancelView();
        ArrayList<String> listItems = new ArrayList<String>();
        for (Word w : mLesson.getWords()) {
          listItems.add(w.getWord() + " : " + w.getTranslation());
        }
        String [] l = new String [listItems.size()];
        mListView.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_multiple_choice, listItems.toArray(l)));
        mListView.setItemsCanFocus(false);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        ArrayList<Word> words = new ArrayList<Word>(mLesson.getWords());
        for(int i = 0; i < words.size(); ++i) {
          mListView.setItemChecked(i, words.get(i).isVisisble());
        }

      }
      
      /**
       * Writes each box back as visibility, saves the words through the application's database,
       * and rebuilds the list rows, URL map and card words. The playback list is then rebuilt; a
       * RemoteException there is dropped so the card still updates.
       */
      public void setWordsSelection() {
        mLessonActivity.hideSaveCancelView();
        ArrayList<Word> words = new ArrayList<Word>(mLesson.getWords());
        for(int i = 0; i < words.size(); ++i) {
          words.get(i).setIsVisible(mListView.isItemChecked(i));
        }
        IPApplication ipb = (IPApplication)mContext.getApplicationContext();
        if(ipb != null) {
          ipb.getDb().updateWords(words);
        }
        mLessonActivity.syncWordsWithUI(words);
        mListView.setAdapter(mWordsAdapter);
        mWords.clear();
        for(Word word : mLesson.getWords()) {
          if(word.isVisisble()) {
            mWords.add(word);
          } 
        }
        // The index is reset for the new visible set. showPrevWord below clamps it at 0, so the
        // card shows the first visible word.
        mCurrentWordIdx = 0;
        try {
          prepareSvcBeforePlay();
        } catch (RemoteException e) {
        }
        showPrevWord();
      }
      
      /**
       * Discards the boxes without touching visibility; the list is rebuilt from the unchanged
       * words and the word adapter is restored.
       */
      public void cancelSelection() {
        mLessonActivity.hideSaveCancelView();
        ArrayList<Word> words = new ArrayList<Word>(mLesson.getWords()); 
        mLessonActivity.syncWordsWithUI(words);
        mListView.setAdapter(mWordsAdapter);
      }

      @Override
      public int getCount() {
        return 2;
      }

      @Override
      public boolean isViewFromObject(View view, Object object) {
        return view == object;
      }
      
      /**
       * Position 0 inflates the list and any other position the card; page 1's buttons, image view
       * and first word are wired here, so card methods only work once this page exists.
       */
      @Override
      public Object instantiateItem(ViewGroup container, int position) {
        View ret = null;
        LayoutInflater layoutInflater = ((Activity)mContext).getLayoutInflater();
        
        if(position == 0) {
          ret = layoutInflater.inflate(R.layout.words_listview, null);
          mListView = (ListView)ret;
        } else {
          ret = layoutInflater.inflate(R.layout.words_card_view, null);
          mCardsView = ret;
          ret.findViewById(R.id.cardPlayWordButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              playWord();
            }
          });
          ret.findViewById(R.id.cardPlayTranslationButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              playTranslation();
            }
          });
          ret.findViewById(R.id.prevWordButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              showPrevWord();
            }
          });
          ret.findViewById(R.id.nextWordButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              showNextWord();
            }
          });
          mCardImageView = (ImageView)ret.findViewById(R.id.cardImageView);
          mLoadingImageProgressView = ret.findViewById(R.id.cardImageLoadingProgress);
          mLoadingImageProgressView.setVisibility(View.INVISIBLE);
          // mCurrentWordIdx starts at 0 and showPrevWord clamps it there: the first card shown is
          // the first visible word.
          showPrevWord();
        }
        if(ret instanceof ListView) {
          ((ListView) ret).setAdapter(mWordsAdapter);
        }
        ViewPager pager = (ViewPager)container;
        pager.addView(ret, 0);
        return ret;
      }

      /**
       * Ignored while a card image is loading. The index is clamped at the last word, e.g. with 3
       * words at index 2 it stays 2 and the same word and image are shown again.
       */
      private void showNextWord() {
        if(mShowImageTask == null || mShowImageTask.getStatus().compareTo(AsyncTask.Status.RUNNING) != 0) {
          if(mWords.isEmpty()) {
            return;
          }
          mCurrentWordIdx = mCurrentWordIdx + 1;
          if(mCurrentWordIdx >= mWords.size()) {
            mCurrentWordIdx = mWords.size() - 1;
          }
          Word word = mWords.get(mCurrentWordIdx);
          if(word.isVisisble()) {
            synchronizeWordWithUI(word);
          }
        }
      }

      /**
       * Mirror of showNextWord clamped at 0: index 0 becomes -1 and then 0, which is why calling
       * it shows the first visible word.
       */
      private void showPrevWord() {
        if(mShowImageTask == null || mShowImageTask.getStatus().compareTo(AsyncTask.Status.RUNNING) != 0) {
          if(mWords.isEmpty()) {
            return;
          }
          mCurrentWordIdx = mCurrentWordIdx - 1;
          if(mCurrentWordIdx < 0) {
            mCurrentWordIdx = 0;
          }
          Word word = mWords.get(mCurrentWordIdx);
          if(word.isVisisble()) {
            synchronizeWordWithUI(word);
          }
        }
      }

      /**
       * Removes exactly the view instantiateItem added for that page.
       */
      @Override
      public void destroyItem(View container, int position, Object object) {
        ViewPager pager = (ViewPager)container;
        View view = (View)object;
        pager.removeView(view);
      }  
      
      /**
       * The spinner is hidden first in every case; a null or empty path leaves the image view
       * invisible, as showImage left it. Decode errors are logged and the image stays hidden.
       */
      @Override
      public void onImageArrived(String path) {
        mLoadingImageProgressView.setVisibility(View.INVISIBLE);
        if(path != null && path.length() > 0) {
          try {
            Bitmap b = BitmapFactory.decodeFile(path);
            mCardImageView.setImageBitmap(b);
            mCardImageView.setVisibility(View.VISIBLE);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
          Log.i(TAG, "Image arrived: " + path);
        }
      }
      
    }
    
    /**
     * FLAG_ACTIVITY_CLEAR_TOP returns to an existing lesson list, and the extras let it reopen on
     * the same language pair; finish closes this screen either way.
     */
    public void onGoToLessonListActivity(View v) {
      Intent intent = new Intent(getBaseContext(), LessonsActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("LangId", mLangId);
      intent.putExtra("TranslateLangId", mTranslateLangId);
      intent.putExtra("LangName", mFromLanguageName);
      intent.putExtra("TranslateLangName", mToLanguageName);
      startActivity(intent);
      finish();
    }
    
    /**
     * Does nothing while a download runs, before the lesson loads, or when the lesson has neither
     * word nor translation audio. Without a ready file cache it shows an error instead of
     * starting.
     */
    private void downloadAllWordsInLesson() {
      if((mDownloadLessonsTask == null || mDownloadLessonsTask.getStatus() != AsyncTask.Status.RUNNING) &&
          mLesson != null && 
          (mLesson.hasTranslationdAudio() || mLesson.hasWordAudio())) {
        FileCache fc = FileCache.instance();
        if(!fc.isReady()) {
          mInfoMessage = getString(R.string.msg_err_sdcard_not_wratable);
          // INFO_DIALOG shows mInfoMessage, so the message must be set before the showDialog call.
          showDialog(INFO_DIALOG);
        } else {
          mDownloadLessonsTask = new DownloadLessonsTask();
          mDownloadLessonsTask.execute();
        }
      }
    }

    /**
     * Downloads every missing audio file of the lesson into FileCache, with progress in the
     * managed download dialog, and marks the lesson as cached once all words are done.
     */
    private class DownloadLessonsTask extends AsyncTask<Void, Integer, Void> {

      private Exception mDownloadException = null;
      /**
       * Snapshot of all lesson words, visible or not, taken in the constructor, which therefore
       * needs mLesson set.
       */
      private List<Word> mWords = null;
      /**
       * This is set by cancelEx, from the dialog and from onDestroy. It is separate from AsyncTask
       * cancel(true), which onDestroy also uses and which downladAudioToCache checks through
       * isCancelled().
       */
      private Boolean   mCanceled = false;
      /**
       * Words fully processed so far, cached files included; it reaches the word count only when
       * the loop completes.
       */
      private int       mDownloaded = 0;
      
      public DownloadLessonsTask() {
        mWords = new ArrayList<Word>(mLesson.getWords());
      }
      
      /**
       * Runs on the UI thread before doInBackground; onPrepareDialog resets the bar and text to 0
       * for this run.
       */
      @Override
      protected void onPreExecute() {
        showDialog(DOWNLOAD_PROGRESS_DIALOG);
      }

      @Override
      protected void onCancelled() {
        mWords = null;
        Log.i(TAG, "DownloadLessonsTask canceled and finished!");
        super.onCancelled();
      }

      /**
       * Per word, fetches the word audio and then the translation audio when the lesson has that
       * kind and the file is not yet cached. The flag is checked before and after each fetch, and
       * the first IOException ends the run, with mDownloadException set for onPostExecute.
       */
      @Override
      protected Void doInBackground(Void... params) {
        FileCache fc = FileCache.instance();
        for (int i = 0; i < mWords.size(); ++i) {
          Word w = mWords.get(i);
          if(mCanceled) {
            return null;
          }
          if(mLesson.hasWordAudio()) {
            String wordUrl = mLesson.generateWordAudioUrl(w);
            if(!fc.fileInAudioCache(wordUrl)) {
              if(mCanceled) {
                return null;
              } else {
                try {
                  downladAudioToCache(wordUrl);
                } catch (IOException e) {
                  e.printStackTrace();
                  mDownloadException = e;
                  return null;
                }
              }
              if(mCanceled) {
                return null;
              }
            }
          }
          if(mLesson.hasTranslationdAudio()) {
            String translationUrl = mLesson.generateTranslationAudioUrl(w);
            if(!fc.fileInAudioCache(translationUrl)) {
              if(mCanceled) {
                return null;
              } else {
                try {
                  downladAudioToCache(translationUrl);
                } catch (IOException e) {
                  e.printStackTrace();
                  mDownloadException = e;
                  return null;
                }
              }
              if(mCanceled) {
                return null;
              }              
            }
          }
          // Progress counts the words done, so the last word shows N of N (100 %).
          publishProgress(new Integer[] { (i + 1) * 100/ mWords.size(), i + 1 });
          if(mCanceled) {
            return null;
          }
          
          mDownloaded = i + 1;
          
          
        }
        // Files already cached count as done, so a run over a fully cached lesson still marks it;
        // an empty lesson skips the loop and is marked too, since 0 equals 0. The database update
        // runs on this background thread.
        if(mDownloaded == mWords.size()) {
          mLesson.setInFileCache(true);
          getDb().updateLessonInCacheValue(mLesson);
        }
        return null;
      }

      /**
       * The text reads, e.g., "… 2/4" after the second of four words.
       */
      @Override
      protected void onProgressUpdate(Integer... values) {
        if(mProgressBar != null) {
          // values[0] is the percentage and values[1] is the number of words done.
          mProgressBar.setProgress(values[0]);
        }
        if(mProgressTextView != null) {
          mProgressTextView.setText(
              getString(R.string.dialog_downlad_words_description) + " " + values[1]
                  + "/" + mWords.size());
        }
      }

      /**
       * The message priority is user cancel, then download error, then the success count, which is
       * the number of words processed.
       */
      @Override
      protected void onPostExecute(Void result) {
        dismissDialog(DOWNLOAD_PROGRESS_DIALOG);
        mWords = null;
        Log.i(TAG, "DownloadLessonsTask:OnPostExecute");
        if(mCanceled) {
          Log.i(TAG, "DownloadLessonsTask:OnPostExecute: Canceled internall");
          mInfoMessage = getString(R.string.msg_downloaded_canceled);
        } else if(mDownloadException != null) {
          mInfoMessage = getString(R.string.msg_err_download_lesson);
        } else {
          mInfoMessage = String.format(getString(R.string.msg_downloaded_words_count), mDownloaded); 
        }
        showDialog(INFO_DIALOG);
        super.onPostExecute(result);
      }

      /**
       * Does nothing once the task is cancelled. Open errors are logged and rethrown so
       * doInBackground can record them. A null stream caches nothing and raises no error.
       */
      private void downladAudioToCache(String url) throws IOException {
        if(!isCancelled()) {
          InputStream is = null;
          try {
            is = HttpManager.openRemoterStream(url);
          } catch (IOException e) {
            e.printStackTrace();
            throw e;
          }
          if(!isCancelled()) {
            if(is != null) {
              FileCache fc = FileCache.instance();
              fc.addAudio(url, is);
            }
            if(isCancelled()) {
              
            }
          } else if(is != null) {
            // a stream opened for a cancelled download is not handed to the cache, which closes
            // the ones it reads
            is.close();
          }
        }
        
      }
      
      /**
       * Only sets the flag; a fetch in progress finishes, and the loop stops at its next check.
       */
      public void cancelEx() {
        mCanceled = true;
      }
    }
    
}
