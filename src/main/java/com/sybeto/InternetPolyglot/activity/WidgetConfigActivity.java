/*
 * Configuration screen for a home-screen widget. It loads the language list asynchronously, fills
 * two language spinners, restores any saved choices for this widget, then loads lessons for the
 * chosen language pair and starts a lesson-details load when a lesson is picked. The three load
 * tasks call back into the activity through the acceptor interfaces, so control runs onCreate →
 * LoadLanguagesTask → AddLanguages → readWidgetPreferencesAndSyncGUI → onLoadLessonsClick →
 * AddLessons → lesson spinner selection → onLoadWordsClick. Choices stay in fields until OK is
 * pressed. They are then written to shared preferences keyed by widget id, the widget is redrawn
 * and the result becomes RESULT_OK.
 */
package com.sybeto.InternetPolyglot.activity;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.sybeto.InternetPolyglot.R;
import com.sybeto.InternetPolyglot.activity.PolyglotWidget.UpdateWidgetDirection;
import com.sybeto.InternetPolyglot.model.Language;
import com.sybeto.InternetPolyglot.model.LanguagesAcceptor;
import com.sybeto.InternetPolyglot.model.Lesson;
import com.sybeto.InternetPolyglot.model.LessonsAcceptor;
import com.sybeto.InternetPolyglot.model.WordsAcceptor;
import com.sybeto.InternetPolyglot.tasks.LoadLanguagesTask;
import com.sybeto.InternetPolyglot.tasks.LoadLessonDetailsTask;
import com.sybeto.InternetPolyglot.tasks.LoadLessonsTask;

import java.util.ArrayList;
import java.util.List;

public class WidgetConfigActivity extends Activity implements LanguagesAcceptor, LessonsAcceptor, WordsAcceptor {

	public static final String TAG = "WidgetConfigActivity";
	/**
	 * Name of the shared preferences file. Every key below gets the widget id appended so each
	 * widget instance keeps its own settings; for example, widget 7 stores its lesson under
	 * "widgetLessonId7".
	 */
	public static final String PREF_ID = "PolyglotPref";
	public static final String PREF_WIDGET_FROM_LANG_ID = "widgetFromLanguage";
	public static final String PREF_WIDGET_TO_LANG_ID = "widgetToLanguage";
	public static final String PREF_WIDGETLESSON_ID = "widgetLessonId";
	public static final String PREF_WIDGETWORD_ID = "widgetWordId";
	public static final String PREF_WIDGET_SHOULD_CHANGE_WORD = "AutomaticalyChangeWord";
	/**
	 * Id of the widget being configured, read from the launching intent. It is
	 * INVALID_APPWIDGET_ID if the extra is absent.
	 */
	int mWidgetId;
	private Language mFromLanguage;
	private Language mToLanguage;
	private Spinner mFromLangsSpinner;
	private Spinner mToLangsSpinner;
	private Spinner mLessonsSpinner;
	private ArrayAdapter<String> mFromLanguagesAdapter;
	private ArrayAdapter<String> mToLanguagesAdapter;
    /**
     * Language objects in the same order as the names in both language adapters, so a spinner
     * position indexes straight into this list.
     */
    private ArrayList<Language> mLanguagesCache = new ArrayList<Language>();
    /**
     * Lessons in the same order as mLessonsAdapter. Each AddLessons call with a non-empty list
     * replaces them.
     */
    private ArrayList<Lesson> mLessonsCache = new ArrayList<Lesson>();
    private View mLoadLanguagesProgressView = null;
    private Button mOkButton = null;
    private CheckBox mAutoUpdateWidgetCheckBox = null;
    private Lesson mSelectedLesson;
	/**
	 * Lesson id read from preferences. It is held until the next non-empty lesson list arrives so
	 * that lesson can be preselected, and is cleared after that one use.
	 */
	private String mLessonIdFromPreferences = null;
	private ArrayAdapter<String> mLessonsAdapter;
    private LoadLanguagesTask mLoadLanguagesTask;
    private LoadLessonsTask mLoadLessonsTask;
	private LoadLessonDetailsTask mLoadLessonWordsTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent widgetIntent = getIntent();
		// getExtras() is dereferenced directly, so the activity expects to be launched with
		// extras.
		mWidgetId = widgetIntent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);	
		Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
        // The result is set to cancelled up front, so leaving by back or Cancel reports
        // cancellation. Only onOkClick replaces it with RESULT_OK.
        setResult(RESULT_CANCELED, resultValue);
		
		setContentView(R.layout.widget_config);
		// setupView must run after setContentView because it looks up views from that layout. It
		// must also run before the language task starts, because the task's callbacks use the
		// spinners it stores.
		setupView();
		
		mLoadLanguagesTask = new LoadLanguagesTask(this, this); 
        mLoadLanguagesTask.execute();
	}

	/**
	 * Sets up the view.
	 */
	private void setupView()
	{
		setTitle(R.string.config_widget_activity_title);
		
		mOkButton = (Button)findViewById(R.id.widgetConfigButtonOk);
		
		mLoadLanguagesProgressView = findViewById(R.id.widgetOperationProgress);
		mFromLangsSpinner = (Spinner) findViewById(R.id.fromLangsSpinner);
		mToLangsSpinner = (Spinner) findViewById(R.id.toLangsSpinner);
		mAutoUpdateWidgetCheckBox = (CheckBox)findViewById(R.id.updateWidgetCheckBox);

		// The language listeners only record the chosen Language and do not reload lessons. A
		// language change alone therefore leaves the lesson list as it was until
		// onLoadLessonsClick runs.
		mFromLangsSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				mFromLanguage = mLanguagesCache.get(position);
				
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});


		mToLangsSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				mToLanguage = mLanguagesCache.get(position);

			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		
		mLessonsSpinner = (Spinner)findViewById(R.id.widgetConfigLessonsSpinner);
		mLessonsSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// The bounds check keeps get() from throwing when the cache is empty or shorter
				// than the position. A valid selection immediately starts loading that lesson's
				// words.
				if (mLessonsCache.size() > 0 && position < mLessonsCache.size()) {
					
					mSelectedLesson = mLessonsCache.get(position);
					onLoadWordsClick(view);
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		
	}
	
	
    public void onOkClick(View v) {
       
    	// OK does nothing until a lesson is selected, so preferences are only saved once a lesson
    	// exists.
    	if (mSelectedLesson == null) return;
       
    	saveWidgetPreferences();
    	
    	PolyglotWidget.updateWidget(this, mWidgetId, UpdateWidgetDirection.None, true);

    	// Create return result and finish this activity.
    	Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
        setResult(RESULT_OK, resultValue);
    	
    	finish();	
    }
    
    
	/**
	 * Writes one entry per setting under its key plus the widget id. The word index is reset to -1
	 * on every save, and commit() writes synchronously before the widget is redrawn.
	 */
	private void saveWidgetPreferences(){
		SharedPreferences pref = getSharedPreferences(PREF_ID, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PREF_WIDGET_FROM_LANG_ID + Integer.toString(mWidgetId), mFromLanguage.getId());
		editor.putString(PREF_WIDGET_TO_LANG_ID + Integer.toString(mWidgetId), mToLanguage.getId());
		editor.putString(PREF_WIDGETLESSON_ID + Integer.toString(mWidgetId), mSelectedLesson.getLessonId());
		editor.putInt(PREF_WIDGETWORD_ID + Integer.toString(mWidgetId), -1);
		editor.putBoolean(PREF_WIDGET_SHOULD_CHANGE_WORD + Integer.toString(mWidgetId), mAutoUpdateWidgetCheckBox.isChecked());
		editor.commit();
	}
	
	
	private void readWidgetPreferencesAndSyncGUI() {
		
		// There is nothing to match saved ids against until AddLanguages has filled the cache.
		if (mLanguagesCache == null || mLanguagesCache.size() == 0) return;

		SharedPreferences pref = getSharedPreferences(PREF_ID, MODE_PRIVATE); 
		// "-1" is returned when this widget has no saved languages, for example on first
		// configuration.
		String fromLangId = pref.getString(PREF_WIDGET_FROM_LANG_ID + Integer.toString(mWidgetId), "-1") ;
		String toLangId = pref.getString(PREF_WIDGET_TO_LANG_ID + Integer.toString(mWidgetId), "-1") ;
        mAutoUpdateWidgetCheckBox.setChecked(pref.getBoolean(PREF_WIDGET_SHOULD_CHANGE_WORD + Integer.toString(mWidgetId), false));
        mLessonIdFromPreferences = pref.getString(PREF_WIDGETLESSON_ID + Integer.toString(mWidgetId), null) ;
		
		if (fromLangId != "-1" && toLangId != "-1")
		{
			//Selekcja we from language spinner.
			int i;
			// This is a linear, case-insensitive search by id. The spinner position and
			// mFromLanguage are set together on a match; if no id matches, both keep their earlier
			// values.
			for(i=0;i<mLanguagesCache.size();i++)
			{
				if (mLanguagesCache.get(i).getId().equalsIgnoreCase(fromLangId))
				{
					mFromLangsSpinner.setSelection(i);
					mFromLanguage = mLanguagesCache.get(i);
					break;
				}
			}
			//Selekcja w to language spinner.
			for(i=0;i<mLanguagesCache.size();i++)
			{
				if (mLanguagesCache.get(i).getId().equalsIgnoreCase(toLangId))
				{
					mToLangsSpinner.setSelection(i);
					mToLanguage = mLanguagesCache.get(i);
					break;
				}
			}
			
			// Loads lessons for the restored pair. onLoadLessonsClick returns early if either
			// language is still null, for example when a saved id is no longer in the list.
			onLoadLessonsClick(null);
		}
	}
    
    
    

    public void onCancelClick(View v) {
    	finish();
    }

    /**
     * Callback from LoadLanguagesTask; a null or empty list leaves the spinners without adapters.
     * Each language goes into the cache and both adapters in one pass, which keeps spinner
     * positions and cache indexes aligned.
     */
    public synchronized void AddLanguages(ArrayList<Language> languagesList){
        if (languagesList != null && !languagesList.isEmpty())
        {
            //Tworzymy adapter dla spinnera ze źródłowymi językami
            mFromLanguagesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);

            //Tworzymy adapter dla spinnera z językami docelowymi 
            mToLanguagesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
             
            for (Language lang:languagesList){
            	mLanguagesCache.add(lang);
                mFromLanguagesAdapter.add(lang.getName());
                mToLanguagesAdapter.add(lang.getName());
            }

            mFromLangsSpinner.setAdapter(mFromLanguagesAdapter);
            mToLangsSpinner.setAdapter(mToLanguagesAdapter);

            // Restoring saved choices has to wait until now because it searches the cache and sets
            // spinner positions.
            readWidgetPreferencesAndSyncGUI();
        }
    }
	
    
    
    
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}

	
    /**
     * Starts a LoadLessonsTask for the selected pair, and the result comes back through
     * AddLessons. The view argument is unused, so callers may pass null.
     */
    public void onLoadLessonsClick(View root) {
    	
    	Log.i(TAG, "onLoadLessonsClick");
        if (mFromLanguage == null || mToLanguage == null) 
        {
        	Log.i(TAG, "Languages not selected");
        	return;
        }
        
        // While an earlier lesson load is still running, the request is dropped rather than
        // queued, so this call does not load the pair that is selected now.
        if (mLoadLessonsTask != null && mLoadLessonsTask.getStatus() == AsyncTask.Status.RUNNING)
        {
        	Log.i(TAG, "Lessons is still loading...");
        }
        else
        {
        	Log.i(TAG, "Loading lessons for " + mFromLanguage.getName() + " - " + mToLanguage.getName());
            mLoadLessonsTask = new LoadLessonsTask(this, this);
            mLoadLessonsTask.execute(mFromLanguage.getId(), mToLanguage.getId());
        }
        
    }
    
    

	/**
	 * Starts a LoadLessonDetailsTask for the selected lesson unless one is already running, giving
	 * it the application context. AddWords does nothing with the lesson it gets back.
	 */
	public void onLoadWordsClick(View root) {
		
		if (mSelectedLesson != null &&  (mLoadLessonWordsTask == null || mLoadLessonWordsTask.getStatus() != AsyncTask.Status.RUNNING)){
			mLoadLessonWordsTask = new LoadLessonDetailsTask(this, getApplicationContext());
			mLoadLessonWordsTask.execute(mSelectedLesson.getLessonId());	
		}
	}
	

	@Override
	public void showLoadingLanguagesProgress() {
		// OK is disabled while a load is shown and re-enabled when it is hidden. All loads share
		// one progress view, so whichever load finishes first re-enables OK.
		if (mLoadLanguagesProgressView != null)
		{
			mOkButton.setEnabled(false);
			mLoadLanguagesProgressView.setVisibility(View.VISIBLE);
		}
	}


	@Override
	public void hideLoadingLanguagesProgress() {
		if (mLoadLanguagesProgressView != null)
		{
			mOkButton.setEnabled(true);
			mLoadLanguagesProgressView.setVisibility(View.GONE);
		}
	}

	
	@Override
	public void AddLessons(List<Lesson> lessonsList) {
		
		if(lessonsList != null && !lessonsList.isEmpty())
		{
			
			// The cache is cleared only when the result is non-empty, so an empty lesson list
			// leaves the previous lessons in the spinner.
			mLessonsCache.clear();

			mLessonsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			
			for(Lesson l : lessonsList)
			{
				mLessonsAdapter.add(l.getLessonName());
				mLessonsCache.add(l);
			}
			
			mLessonsSpinner.setAdapter(mLessonsAdapter);
			
			// Preselects the saved lesson by case-insensitive id. If none matches, the spinner
			// keeps its default position.
			if (mLessonIdFromPreferences != null && mLessonIdFromPreferences.length() > 0)
			{
				for(int i=0;i<mLessonsCache.size();i++)
				{
					if (mLessonsCache.get(i).getLessonId().equalsIgnoreCase(mLessonIdFromPreferences))
					{
						mLessonsSpinner.setSelection(i);
						break;
					}
				}
			}
			
			// Cleared after the first list arrives, so later lesson loads (for example after
			// changing languages) do not jump back to the saved lesson.
			mLessonIdFromPreferences = null; 
			
		}
		
		
	}


	@Override
	public void showLoadingLessonsProgress() {
		if (mLoadLanguagesProgressView != null)
		{
			mOkButton.setEnabled(false);
			mLoadLanguagesProgressView.setVisibility(View.VISIBLE);
		}
		
	}


	@Override
	public void hideLoadingLessonProgress() {
		if (mLoadLanguagesProgressView != null)
		{
			mOkButton.setEnabled(true);
			mLoadLanguagesProgressView.setVisibility(View.GONE);
		}
		
	}


	@Override
	public void AddWords(Lesson lesson) {
		//Nic nie trzeba tutaj robić.
	}


	@Override
	public void hideLoadingLessonWordsProgress() {
		if (mLoadLanguagesProgressView != null)
		{
			mOkButton.setEnabled(true);
			mLoadLanguagesProgressView.setVisibility(View.GONE);
		}
		
	}    

    
}
