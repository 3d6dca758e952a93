/*
 * Shows the lessons for a language pair passed in the launching intent, either as a browsable list
 * that opens lesson details or, when the PICK_LESSON_REQUEST flag is set, as a single-choice list
 * that returns the chosen lesson to the caller. Lessons are loaded by a LoadLessonsTask, which
 * reports back through the LessonsAcceptor callbacks to fill the list and show or hide the
 * progress view. Loads are started only through a delayed handler message, queued in onStart and
 * again whenever the lessons_update broadcast arrives while the activity is started. onStop
 * cancels a running load, unregisters the receiver and drops pending refresh messages, so no
 * refresh runs while stopped.
 */
package com.sybeto.InternetPolyglot.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sybeto.InternetPolyglot.R;
import com.sybeto.InternetPolyglot.model.Lesson;
import com.sybeto.InternetPolyglot.model.LessonsAcceptor;
import com.sybeto.InternetPolyglot.tasks.LoadLessonsTask;
import com.sybeto.InternetPolyglot.ui.LessonsArrayAdapter;
import com.sybeto.InternetPolyglot.ui.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class LessonsActivity extends IPBaseActivity implements LessonsAcceptor {	
	
	public static final String TAG = "LessonsActivity";
	
	/**
	 * Wait in milliseconds between a refresh request and the load it starts; requests arriving
	 * within this window merge into one load.
	 */
	private static final long DELAY = 500;
	
	public static final int MSG_REFRESH_UI = 1;
	
	private View mLessonsLoadProgressView;
	
	private ListView mLessonsList;
	
	private LoadLessonsTask mLoadLessonsTask;
	private LessonsArrayAdapter mLessonsAddpater;
	private String mLangId;
	private String mTranslateLangId;
	private String mFromLanguageName;	
	private String mToLanguageName;
	
	/**
	 * Set from the intent in setupView and fixed for the activity's life; decides which adapter
	 * and click handler are installed and which branch AddLessons fills.
	 */
	private boolean mJustPickLesson = false;	
	/**
	 * Holds only lesson names in picker mode, so a click is mapped back to a Lesson by name
	 * through mLessons.
	 */
	private ArrayAdapter<String> mLessonsArrayAdapter2;
	
	public static final String LESSON_ID = "LESSON_ID";
	public static final String LESSON_NAME = "LESSON_NAME";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		setupView();			
	}

	@Override
	protected void onStart() {
		super.onStart();				
	
		//register receiver to process Lessons update
		IntentFilter filter = new IntentFilter("com.sybeto.InternetPolyglot.activity.lessons_update");
		registerReceiver(mReceiver,filter);
		
		queueNextUIUpdate();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		//stop AsyncTask execution
		if(mLoadLessonsTask != null && mLoadLessonsTask.getStatus() == AsyncTask.Status.RUNNING) {
			mLoadLessonsTask.cancel(true);
		}	
		
		unregisterReceiver(mReceiver);
		mHandler.removeMessages(MSG_REFRESH_UI);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		//stop AsyncTask execution
		if(mLoadLessonsTask != null && mLoadLessonsTask.getStatus() == AsyncTask.Status.RUNNING) {
			mLoadLessonsTask.cancel(true);
		}
	}

	@Override
	public void onConfigurationChanged (Configuration newConf) {
		super.onConfigurationChanged(newConf);
	}	
	
	private void setupView() {		
		setContentView(R.layout.activity_lessons);		
		// Created before any load can run, because AddLessons and the picker click handler both
		// read this list.
		mLessons = new ArrayList<Lesson>();
		
		mLessonsLoadProgressView = findViewById(R.id.LoadLessonsProgress);		
		TextView progressView = (TextView) mLessonsLoadProgressView.findViewById(R.id.ProgressTextView);
		progressView.setText(R.string.text_progress_laod_lessons);		
		mLessonsList = (ListView) findViewById(R.id.lessonsList);		
		
		Intent intent = getIntent();
		mLangId = intent.getStringExtra("LangId");
		mTranslateLangId = intent.getStringExtra("TranslateLangId");
		mFromLanguageName = intent.getStringExtra("LangName");
		mToLanguageName = intent.getStringExtra("TranslateLangName");
		mJustPickLesson = intent.getBooleanExtra("PICK_LESSON_REQUEST", false);
		
		setTitle(mFromLanguageName + "-" + mToLanguageName);
		
		Log.i(TAG, "Lang id: " + mLangId);
		Log.i(TAG, "Translate id: " + mTranslateLangId);
		
		if(mJustPickLesson) {			
			mLessonsArrayAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice);			
			
			mLessonsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					// The single-choice adapter holds plain names, so the Lesson is found by
					// comparing names; with duplicate names the first match in mLessons is
					// returned.
					String lessonName = mLessonsArrayAdapter2.getItem(position);					
					
					for(int i = 0; i < mLessons.size(); i++) {
						
						if(lessonName.compareTo(mLessons.get(i).getLessonName()) == 0) {
							
							Intent resultIntent = new Intent();
							resultIntent.putExtra(LESSON_ID, mLessons.get(i).getLessonId());
							resultIntent.putExtra(LESSON_NAME, mLessons.get(i).getLessonName());
							                                     
							// Returns the picked lesson's id and name under LESSON_ID and
							// LESSON_NAME to the activity that asked for a pick.
							setResult(RESULT_OK, resultIntent);		                      
							finish();
							
							break;
						}
					}				
				}			
			});		
			
			
			mLessonsList.setAdapter(mLessonsArrayAdapter2);
			mLessonsList.setItemsCanFocus(false);
			mLessonsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		else {
			mLessonsAddpater = new LessonsArrayAdapter(getBaseContext(), this);
			mLessonsList.setAdapter(mLessonsAddpater);
			
			mLessonsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					Lesson lesson = (Lesson) mLessonsAddpater.getItem(position);
					if(lesson != null) {
						
						startLessonDetailsActivity(lesson);
					}			
				}			
			});
		}
	}
	
	/**
	 * Starts a new load only when none is running, so overlapping refresh messages never run two
	 * tasks at once; a finished or cancelled task is replaced by a fresh one because an AsyncTask
	 * can execute only once.
	 */
	private void updateUI() {			
		if(mLoadLessonsTask == null || mLoadLessonsTask.getStatus() != AsyncTask.Status.RUNNING) {			
			
			mLoadLessonsTask = new LoadLessonsTask(this, this);					
			mLoadLessonsTask.execute(mLangId,  mTranslateLangId);
		}
	}
	
	private Handler mHandler = new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			boolean result = false;
			switch(msg.what) {
			case MSG_REFRESH_UI:
				updateUI();
				result = true;
				break;
			}			
			return result;
		}});
	
	/**
	 * Removing the pending message before posting means only the latest request survives: three
	 * broadcasts 100 ms apart yield one refresh 500 ms after the last.
	 */
	private void queueNextUIUpdate(){
		if(mHandler != null) {			
			mHandler.removeMessages(MSG_REFRESH_UI);
			mHandler.sendEmptyMessageDelayed(MSG_REFRESH_UI, DELAY);
		}
	}

	@Override
	public void AddLessons(List<Lesson> items) {
		mLessons.clear();
		mLessons.addAll(items);
		
		if(mJustPickLesson) { 
			mLessonsArrayAdapter2.clear();
			for(Lesson lesson : items) {
				mLessonsArrayAdapter2.add(lesson.getLessonName());
			}
			
			mLessonsArrayAdapter2.notifyDataSetChanged();			
			Toast.makeText(getApplicationContext(), R.string.pick_lesson_msg, Toast.LENGTH_LONG).show();
		}
		else {
			if(mLessonsAddpater != null) {
				// An empty adapter is filled item by item on the first load; later loads hand the
				// list to updateItems instead of adding again.
				if(mLessonsAddpater.getCount() == 0) {
					for(Lesson lesson : items) {
						mLessonsAddpater.add(lesson);
						
						if(lesson.InFileCache()) {
							Log.i(TAG,"lesson with name " + lesson.getLessonName() + " is in cache!");
						}
					}	
				}
				else {
					mLessonsAddpater.updateItems(items);
				}
			}	
		}
	}

	@Override
	public void hideLoadingLessonProgress() {
		if(mLessonsLoadProgressView != null) {
			mLessonsLoadProgressView.setVisibility(View.GONE);
		}
		
	}

	@Override
	public void showLoadingLessonsProgress() {
		if(mLessonsLoadProgressView != null) {
			mLessonsLoadProgressView.setVisibility(View.VISIBLE);
		}		
	}	
	
	/**
	 * Only the lessons_update action triggers a refresh; it is registered in onStart and
	 * unregistered in onStop, so updates arrive only while the activity is started.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {			
			
			final String action = intent.getAction();
			
			if("com.sybeto.InternetPolyglot.activity.lessons_update".compareTo(action) == 0) {
				queueNextUIUpdate();		
			}
		}	
	};
	
	/**
	 * Passes the language pair and names along with the lesson so the details screen has the same
	 * context this screen was opened with.
	 */
	private void startLessonDetailsActivity(Lesson selectedLesson) {
		
		Intent intent = new Intent(this, LessonDetailsActivity.class);
		intent.putExtra(LESSON_ID, selectedLesson.getLessonId());
		intent.putExtra(LESSON_NAME, selectedLesson.getLessonName());
		intent.putExtra("LangId", mLangId);
		intent.putExtra("TranslateLangId", mTranslateLangId);
		intent.putExtra("LangName", mFromLanguageName);
		intent.putExtra("TranslateLangName", mToLanguageName);
		
		startActivity(intent);
	}

	public void onGoToLessonListActivity(View v){
		UIUtils.goHome(this);
		finish();
	}	

	//Model members
	private ArrayList<Lesson> mLessons;
}
