/*
 * Runs the home screen, where two wheel pickers list the same loaded languages, one for the source
 * language and one for the translation language. onCreate starts the ad SDK, builds the views and
 * starts a LoadLanguagesTask with this activity. Languages arrive through AddLanguages, which
 * appends each one to mLanguagesCache and to both wheel adapters, so item i in either wheel is
 * cache entry i. The wheels are then restored to the language ids that onStop saved in the
 * HOME_SETTINGS preferences. The buttons turn the two wheel positions back into cache entries to
 * open LessonsActivity, and a picked lesson comes back through onActivityResult and is passed on
 * to GeusingGameActivity.
 */
package com.sybeto.InternetPolyglot.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sybeto.InternetPolyglot.R;
import com.sybeto.InternetPolyglot.model.Language;
import com.sybeto.InternetPolyglot.model.LanguagesAcceptor;
import com.sybeto.InternetPolyglot.tasks.LoadLanguagesTask;
import com.startapp.android.publish.adsCommon.AutoInterstitialPreferences;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.util.ArrayList;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayListWheelAdapter;

public class HomeActivity extends IPBaseActivity implements LanguagesAcceptor  {	  
	private WheelView mLanguagesView;
	private ArrayAdapter<String> mFromLanguagesAdapter;	
	private ArrayAdapter<String> mToLanguagesAdapter;
	private View mLoadLanguagesProgressView;
	private WheelView mTranslateTanguagesView;
	/**
	 * Orientation recorded by setupView; AddLanguages compares it with the current one to decide
	 * whether the layout must be inflated again.
	 */
	private int mScreenOrientation;
	private ArrayListWheelAdapter<String> mLanguagesWhellAddpater;
	private ArrayListWheelAdapter<String> mTranslateLanguagesWhellAddpater;
	private Language mToLanguage;
	private Language mFromLanguage;
	private LoadLanguagesTask mLoadLanguagesTask;
	/**
	 * Index-aligned with the items of both wheel adapters, so a wheel position can be used
	 * directly as an index here.
	 */
	private ArrayList<Language> mLanguagesCache = new ArrayList<Language>();
	public static final String TAG            = "HomeActivity";
	/**
	 * Intent extra key carrying the boolean pickLesson flag from getLessonsIntent.
	 */
	public static final String PICK_LESSON    = "PICK_LESSON_REQUEST";
	public static final String HOME_SETTINGS  = "HomeSettings";
    public static final String SETTINGS_LANG  = "lang";
    public static final String LANG_ID        = "LangId";
    public static final String TRANSLATE_LANG_ID = "TranslateLangId";
    public static final String LANG_NAME         = "LangName";
    public static final String TRANSLATE_LANG_NAME = "TranslateLangName";
    public static final String SETTINGS_TRANSLATE_LANG  = "TranslateLang";
    /**
     * Request code used by the game button and matched in onActivityResult.
     */
    static final int PICK_LESSON_REQUEST = 0;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false);
        StartAppAd.setAutoInterstitialPreferences(
                new AutoInterstitialPreferences().setSecondsBetweenAds(120));
        StartAppAd.setAutoInterstitialPreferences(
        		new AutoInterstitialPreferences().setActivitiesBetweenAds(3));
        setupView();
        // The task is kept in a field so onDestroy can cancel it and onConfigurationChanged can
        // tell whether loading is still running.
        mLoadLanguagesTask = new LoadLanguagesTask(this, this);
        mLoadLanguagesTask.execute();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// While loading is still running nothing is replayed; otherwise the cached list is fed
    	// back through AddLanguages.
    	if (mLoadLanguagesTask == null || mLoadLanguagesTask.getStatus() != AsyncTask.Status.RUNNING) {
    		ArrayList<Language> langs = new ArrayList<Language>(mLanguagesCache); //copy before the cache is cleared
    		mLanguagesCache.clear();
    		// AddLanguages appends to the now-empty cache, so the replay restores the same order;
    		// if the orientation changed, it first inflates a new layout whose adapters start
    		// empty.
    		AddLanguages(langs);
    		hideLoadingLanguagesProgress();
    	}	
    }
    
    @Override
    protected void onDestroy() {
		super.onDestroy();
		// cancel(true) may interrupt the background work so it does not outlive the activity.
		if (mLoadLanguagesTask != null && mLoadLanguagesTask.getStatus() == AsyncTask.Status.RUNNING)
			mLoadLanguagesTask.cancel(true);
	}
    
    @Override
    protected void onStart() {
    	super.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        int idx = mLanguagesView.getCurrentItem();
        int idx1 = mTranslateTanguagesView.getCurrentItem();
        // Nothing is saved until languages have loaded, because the wheel positions only mean
        // something once the cache is filled.
        if (idx>=0 && idx<=mLanguagesCache.size() && mLanguagesCache.size()!=0) {
           mFromLanguage = mLanguagesCache.get(idx);
           mToLanguage   = mLanguagesCache.get(idx1); 
           if (mFromLanguage != null && mToLanguage != null) {
           	SharedPreferences settings = getSharedPreferences(HOME_SETTINGS, MODE_PRIVATE);
        	SharedPreferences.Editor editor = settings.edit();
        	// Ids are stored rather than positions, so the selection can be matched again even if
        	// the list order changes.
        	editor.putString(SETTINGS_LANG, mFromLanguage.getId());
        	editor.putString(SETTINGS_TRANSLATE_LANG, mToLanguage.getId());
        	editor.commit();
           }
        }       
        
    }
    
    
    
    
    @Override
    public synchronized void AddLanguages(ArrayList<Language> languages) {
    	// After a rotation the layout for the new orientation is inflated, which replaces both
    	// wheels and their adapters.
    	if (mScreenOrientation != getScreenOrientation())
    	  setupView();
    	// A null or empty list changes nothing and skips the restore below.
    	if (languages==null || languages.isEmpty())
    		return;
    	for (Language l: languages) {
    		mLanguagesCache.add(l);
    		mLanguagesWhellAddpater.addItem(l.getName());
    		mTranslateLanguagesWhellAddpater.addItem(l.getName());
    	}
    	int n = mLanguagesWhellAddpater.getItemsCount();
    	// Both wheels start centred, e.g. with 7 items each one shows item 3.
    	mLanguagesView.setCurrentItem(n / 2);
    	n = mTranslateLanguagesWhellAddpater.getItemsCount();
    	mTranslateTanguagesView.setCurrentItem(n / 2);
    	SharedPreferences settings = getSharedPreferences(HOME_SETTINGS, MODE_PRIVATE);
    	String langId = settings.getString(SETTINGS_LANG, "");
    	String translateLangId = settings.getString(SETTINGS_TRANSLATE_LANG, "");
    	// If either saved id is missing, the preference defaults to "" and the centred positions
    	// are kept.
    	if (langId=="" || translateLangId=="")
    		return;
    	// The first cache entry whose id matches, ignoring case, is selected; if none matches,
    	// that wheel stays centred.
    	for (int i=0; i<mLanguagesCache.size(); i++)
    		if (langId.compareToIgnoreCase(mLanguagesCache.get(i).getId())==0) {
    			mLanguagesView.setCurrentItem(i);
    			break;
    		}
    	for (int i=0; i<mLanguagesCache.size(); i++)
    		if (translateLangId.compareToIgnoreCase(mLanguagesCache.get(i).getId())==0) {
    			mTranslateTanguagesView.setCurrentItem(i);
    			break;
    		}	
    }
    
    @Override
    public void hideLoadingLanguagesProgress() {
    	if (mLoadLanguagesProgressView!=null)
    		mLoadLanguagesProgressView.setVisibility(View.GONE);
    }
    
    @Override
    public void showLoadingLanguagesProgress() {
    	if (mLoadLanguagesProgressView!=null)
    		mLoadLanguagesProgressView.setVisibility(View.VISIBLE);
    }
     
    /**
     * Only the two wheel positions are exchanged; the cache and the adapters keep their order.
     */
    private void swapLanguages() {
    	if (mLanguagesCache.isEmpty())
    		return;
    	int idx      = mLanguagesView.getCurrentItem();
        int idx1 = mTranslateTanguagesView.getCurrentItem();
        if (idx>=0 && idx<=mLanguagesCache.size() && mLanguagesCache.size()!=0) {
           mLanguagesView.setCurrentItem(idx1);
           mTranslateTanguagesView.setCurrentItem(idx);
        }	
    }
    
    /**
     * Inflates the layout again and replaces every view field and both adapters, so after a call
     * the wheels are empty until languages are added.
     */
    private void setupView() {
    	setContentView(R.layout.activity_home);
    	
    	findViewById(R.id.mainPanel);
    	
    	mScreenOrientation = getScreenOrientation();
        
    	
    	mLoadLanguagesProgressView = findViewById(R.id.LoadLanguagesProgress);
    	
    	ProgressBar spinner = (ProgressBar)mLoadLanguagesProgressView.findViewById(R.id.progressBar);
    	if (spinner!=null)
    	    spinner.getIndeterminateDrawable().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
    	
		TextView tvp = (TextView)mLoadLanguagesProgressView.findViewById(R.id.ProgressTextView);
		tvp.setText(R.string.text_progress_laod_languages);
		
		mLanguagesWhellAddpater = new ArrayListWheelAdapter<String>(getBaseContext());
		mTranslateLanguagesWhellAddpater = new ArrayListWheelAdapter<String>(getBaseContext());
	    mLanguagesView = (WheelView)findViewById(R.id.Languages);
	    mTranslateTanguagesView = (WheelView)findViewById(R.id.translateLanguages);
	    mLanguagesView.setViewAdapter(mLanguagesWhellAddpater);
	    // Each wheel shows 10 rows at a time.
	    mLanguagesView.setVisibleItems(10);
	    mTranslateTanguagesView.setViewAdapter(mTranslateLanguagesWhellAddpater);
	    mTranslateTanguagesView.setVisibleItems(10);
	    
	    Button b = (Button)findViewById(R.id.lessonsButton);
	    b.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			  // The lessons button does nothing before any language has loaded.
			  if (!mLanguagesCache.isEmpty()) {
			     Intent i = getLessonsIntent(false);
			     if(i!=null)
			     	startActivity(i);
			  }
		    }
		});
	    
	    Button sb = (Button)findViewById(R.id.swapButton);
	    sb.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			  swapLanguages();
			}
		});
	    
	    b = (Button)findViewById(R.id.gameButton);
	    // The game button is wired only when the current layout contains it.
	    if (b != null) {
	    	b.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {			
				    	// This is not gated on the cache; with an empty cache getLessonsIntent
				    	// fails its index check (0 < 0 is false) and returns null.
				    	Intent i = getLessonsIntent(true);
				    	if(i!=null)
				    	   startActivityForResult(i, PICK_LESSON_REQUEST);	
			    	}
				});
	    }
	    
    }
    
    /**
     * Reads both wheel positions, stores the matching cache entries in mFromLanguage and
     * mToLanguage, and packs their ids and names plus the pickLesson flag into an Intent for
     * LessonsActivity. It returns null when the source position is outside the cache.
     */
    private Intent getLessonsIntent(Boolean pickLesson) {
    	   Intent i = null;
           int idx = mLanguagesView.getCurrentItem();
           int idx1 = mTranslateTanguagesView.getCurrentItem();
           if (idx>=0 && idx<mLanguagesCache.size()) {
              mFromLanguage = mLanguagesCache.get(idx);
              mToLanguage   = mLanguagesCache.get(idx1); 
              i = new Intent(getBaseContext(), LessonsActivity.class);
             
              i.putExtra(LANG_ID,       mFromLanguage.getId());
              i.putExtra(TRANSLATE_LANG_ID, mToLanguage.getId());
              i.putExtra(LANG_NAME,       mFromLanguage.getName());
              i.putExtra(TRANSLATE_LANG_NAME, mToLanguage.getName());
              i.putExtra(PICK_LESSON, pickLesson);
         }
         return i;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == PICK_LESSON_REQUEST) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
            	// Only a successful result that carries LESSON_ID starts the game, passing on the
            	// lesson id and name.
            	if (data.hasExtra("LESSON_ID")) {
            		Intent i           = new Intent(getApplicationContext(), GeusingGameActivity.class);
            		i.putExtra("LESSON_ID", data.getStringExtra("LESSON_ID"));
            		i.putExtra("LESSON_NAME", data.getStringExtra("LESSON_NAME"));
        		    startActivity(i);
            	}
            	   
            } 
        }
    }

    /**
     * Returns the Configuration orientation constant, such as portrait or landscape.
     */
    private int getScreenOrientation()
    {
    	return getResources().getConfiguration().orientation;
    }
}
