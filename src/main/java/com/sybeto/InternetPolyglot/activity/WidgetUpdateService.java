/*
 * Background service that drives the widget's word display. On creation it registers a receiver
 * for next-word and lesson-change broadcasts and builds one RemoteViews whose next-word button
 * sends the next-word broadcast. A lesson-change broadcast loads that lesson's words from
 * IPDatabase and shows the first one. Each next-word broadcast advances a wrapping index and
 * pushes the shared views to every instance of the widget provider. onStartCommand separately
 * writes the stored lesson id into the word label of the widget named in the intent.
 */
package com.sybeto.InternetPolyglot.activity;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.sybeto.InternetPolyglot.R;
import com.sybeto.InternetPolyglot.db.IPDatabase;
import com.sybeto.InternetPolyglot.model.Lesson;
import com.sybeto.InternetPolyglot.model.Word;

import java.util.ArrayList;

public class WidgetUpdateService extends Service {

	public static String ACTION_WIDGET_NEXTWORD = "NextWord";
	public static String ACTION_WIDGET_UPDATELESSON = "UpdateLesson";
    public static final String PolyglotWidgetSvcTag = "Polyglot widget svc";
	private ComponentName mWidgetName;
	private Lesson mLesson;
	private ArrayList<Word> mWordsList;
	private RemoteViews mViews;
	private String mlessonId = "-5004301120";
	/**
	 * Index into mWordsList of the word on display. It is reset to 0 whenever a lesson loads.
	 */
	private int mWordId = 0;
	
    private BroadcastReceiver mReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			
			Log.e(PolyglotWidgetSvcTag, "OnReceive");
			
			if (intent.getAction().equals(ACTION_WIDGET_NEXTWORD))
			{
				nextWordClick(context);
			}else if (intent.getAction().equals(ACTION_WIDGET_UPDATELESSON)){
				Log.e(PolyglotWidgetSvcTag, "OnReceive change lesson action");
				// The lesson id comes in a string extra named "LessonId"; if the extra is missing,
				// loadLesson receives null.
				loadLesson(intent.getStringExtra("LessonId"));
			}
			
			
		}
    	
    };
	
	/**
	 * Obsługa zdarzenia kliknięcia klawisza "następne słowo"
	 */
	private void nextWordClick(Context context) {
		
		if (mWordsList != null && mWordsList.size() > 0)
		{
			
			// The index wraps around: at the last index it drops to -1 so the increment returns it
			// to 0. With 3 words the index goes 0, 1, 2, 0.
			if (mWordId >= mWordsList.size() - 1) mWordId = -1;
			mWordId++;
	    	syncronizeLessonWithRemoteView(mViews, mWordId, context);	
		}
		
		// This runs even when there are no words. When there are words,
		// syncronizeLessonWithRemoteView has already pushed the views, so they are pushed twice.
		updateWidget();
	}
	
	
	private void syncronizeLessonWithRemoteView(RemoteViews views, int wordId, Context context)
	{
		
		// An out-of-range index leaves both labels unchanged, but the views are still pushed.
		if(wordId >= 0 && wordId < mWordsList.size())
		{
			views.setTextViewText(R.id.widgetWordLabel, mWordsList.get(wordId).getWord());
			views.setTextViewText(R.id.widgetTranslationLabel, mWordsList.get(wordId).getTranslation());
		}
		
		updateWidget();
	}
	
	@Override
	public void onCreate() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_WIDGET_NEXTWORD);
		filter.addAction(ACTION_WIDGET_UPDATELESSON);
		registerReceiver(mReceiver , filter);
		// the views and the provider that every later update of the lesson's words goes to
		mViews = buildUpdate(this);
		mWidgetName = new ComponentName(this, PolyglotWidget.class);
		super.onCreate();
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
    	Log.i(PolyglotWidgetSvcTag, "onStartCommand call");
    	
    	if (intent != null)
    	{
    		// getExtras() is dereferenced directly, so a non-null start intent must carry extras.
    		int widgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);	
        	SharedPreferences pref = getApplicationContext().getSharedPreferences(WidgetConfigActivity.PREF_ID, Context.MODE_PRIVATE);
    		String lessonId = pref.getString(WidgetConfigActivity.PREF_WIDGETLESSON_ID + Integer.toString(widgetId), "-5004301120");
    		if (!"".equals(lessonId))
    		{
    			// A fresh RemoteViews is built here with only the word label set, separate from
    			// the shared mViews, and sent to the single widget id.
    			RemoteViews remoteView = new RemoteViews(
    	                getApplicationContext().getPackageName(), R.layout.polyglot_widget);
                AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
    			
    			remoteView.setTextViewText(R.id.widgetWordLabel, lessonId);
    		    manager.updateAppWidget(widgetId, remoteView);
    		}
    		
	        return super.onStartCommand(intent, flags, startId);		
    	}   	
    	
    	return 0;
    }
	
	
	private void loadLesson(String lessonId){
    	mlessonId = lessonId;
    	// If no lesson is found, mWordsList and the views keep the previous lesson's words while
    	// mWordId has already been reset to 0.
    	mLesson = IPDatabase.getLessonById(lessonId, this);
    	mWordId = 0;
    	if (mLesson != null)
    	{
    		mWordsList = new ArrayList<Word>(mLesson.getWords());
	    	syncronizeLessonWithRemoteView(mViews, mWordId, this);
    	}
		
	}
	
	private void updateWidget(){
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		// Updating by ComponentName sends the same views to every widget instance of
		// PolyglotWidget, not to a single id.
		manager.updateAppWidget(mWidgetName, mViews);
	}
	
    @Override
	public void onDestroy() {
    	Log.i(PolyglotWidgetSvcTag, "Service destroy call");
		// Matches the registration in onCreate.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

    public RemoteViews buildUpdate(Context ctx) {
        RemoteViews ret=new RemoteViews(ctx.getPackageName(),
                                        R.layout.polyglot_widget);
        
        Intent intent = new Intent();
        intent.setAction(ACTION_WIDGET_NEXTWORD);
        // With request code 0 and FLAG_UPDATE_CURRENT, the same pending broadcast is reused for
        // this action. The broadcast is caught by the receiver registered in onCreate.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		ret.setOnClickPendingIntent(R.id.widgetNextWordButton, pendingIntent);
		
        return ret;
    }
	
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	
}
