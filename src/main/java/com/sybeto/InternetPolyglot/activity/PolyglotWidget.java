/*
 * Home-screen widget that shows one word and its translation from a lesson, with next and previous
 * buttons that step through the lesson's words. Per-widget settings live in the PolyglotPref
 * shared preferences under keys suffixed with the widget id: the lesson id, the current word index
 * and the auto-change flag. Button presses come back as the NextWord and PrevWord broadcasts
 * handled in onReceive, which force a step; periodic onUpdate calls step only when auto-change is
 * on. Each redraw stores the new index, builds RemoteViews and wires click intents for the
 * navigation buttons, the web page button and the config screen.
 */
package com.sybeto.InternetPolyglot.activity;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.sybeto.InternetPolyglot.R;
import com.sybeto.InternetPolyglot.db.IPDatabase;
import com.sybeto.InternetPolyglot.model.Lesson;
import com.sybeto.InternetPolyglot.model.Word;

import java.util.HashMap;

public class PolyglotWidget extends AppWidgetProvider {		
	
	public static String ACTION_WIDGET_NEXTWORD = "com.sybeto.PolyglotWidget.NextWord";
	public static String ACTION_WIDGET_PREVWORD = "com.sybeto.PolyglotWidget.PrevWord";
	
	public enum UpdateWidgetDirection {
		NextWord,
		PrevWord,
		None
	}
	
	public static final String Tag = "PolyglotWidget";
	
	private static HashMap<Integer, Lesson> mWidgetId2Lesson = new HashMap<Integer, Lesson>();
	
	private String mlessonId = "-5004301120";
	

	@Override	
	public void onReceive(Context context, Intent intent) {
		
		if(intent.getAction().equals(ACTION_WIDGET_NEXTWORD)) {
			
			Bundle extra = intent.getExtras();
		    // A missing widget id yields 0, which updateWidget rejects before doing any work.
		    int appWidgetId = extra.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			
			updateWidget(context, appWidgetId, UpdateWidgetDirection.NextWord, true);
			
		}
		else if(intent.getAction().equals(ACTION_WIDGET_PREVWORD)) {
			
			Bundle extra = intent.getExtras();		    			   
			int appWidgetId = extra.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
			
			updateWidget(context, appWidgetId, UpdateWidgetDirection.PrevWord, true);
		}
		
		// The base class still dispatches the standard widget actions such as update and delete
		// after the custom ones are handled.
		super.onReceive(context, intent);
	}
	
	@Override
	public void onDisabled(Context context) {
        // Runs when the last instance of this widget is removed, so the update service is stopped
        // only once no widget needs it.
        context.stopService(new Intent(context, WidgetUpdateService.class));
        super.onDisabled(context);
    }
	
	@Override
	public void onEnabled(final Context context) {
		Log.i(Tag, "OnEnabled call");
		Log.i(Tag, "Lessons count: " + Integer.toString(mWidgetId2Lesson.size()));
		
		super.onEnabled(context);
		
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		Log.i(Tag, "onUpdate call");
		
		Log.i(Tag, "Lessons count: " + Integer.toString(mWidgetId2Lesson.size()));
				
		final int N = appWidgetIds.length;
		// Perform this loop procedure for each App Widget that belongs to this provider	
		for (int i=0; i<N; i++) {
		
			// Not forced, so the word changes here only for widgets with automatic word change
			// enabled; otherwise the stored word is redrawn.
			updateWidget(context, appWidgetIds[i], UpdateWidgetDirection.NextWord, false);
		
		}
		
	}	
		
	static void updateWidget(Context context, int appWidgetId, UpdateWidgetDirection dir, boolean force){
		if(appWidgetId == 0) {
			Log.e(Tag, "Calling updateWidget with invalid widget id");
			return;
		}
		
		SharedPreferences pref = context.getSharedPreferences("PolyglotPref", Context.MODE_PRIVATE);
				
		// -1 means no word shown yet; without a step it is clamped to 0, so a new widget shows the
		// first word.
		int wordIdx = pref.getInt("widgetWordId" + Integer.toString(appWidgetId), -1);		
		String lessonId = pref.getString("widgetLessonId" + Integer.toString(appWidgetId), "");				
		boolean changeWordAutomatically = pref.getBoolean("AutomaticalyChangeWord" + Integer.toString(appWidgetId), false);
		
		if(lessonId == "") {
			return;
		}
	
		Word[] words = IPDatabase.readWords(lessonId, context);
		
		if(words == null || words.length == 0) {
			return;
		}
		
		//change word index
		if(force || changeWordAutomatically) {
			if(dir == UpdateWidgetDirection.NextWord) {
				wordIdx++;
			}
			else if(dir == UpdateWidgetDirection.PrevWord){
				wordIdx--;
			}
		}		
		
		// Stepping back from the first word stays on it (0 becomes -1, then 0), while stepping
		// past the last wraps to the start: with 5 words, index 4 becomes 5 and then 0.
		if(wordIdx < 0) {
			wordIdx = 0;
		}
		
		if(wordIdx >= words.length) {
			wordIdx = 0;
		}
	
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt("widgetWordId" + Integer.toString(appWidgetId), wordIdx);
		// Saved before drawing so the next button press steps from the index now shown.
		edit.commit();
		
		Word word = words[wordIdx];
		
		// Construct the RemoteViews object
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.polyglot_widget);
		views.setTextViewText(R.id.widgetWordLabel, word.getWord());
		views.setTextViewText(R.id.widgetTranslationLabel, word.getTranslation());
		
		// Gives every widget a distinct intent data URI; intents that differ only in extras count
		// as equal, so without it all widgets would share one PendingIntent with request code 0
		// and FLAG_UPDATE_CURRENT would overwrite the widget id of the others.
		Uri data = Uri.withAppendedPath(Uri.parse("polyglot_scheme://widget/id#"+ Integer.toString(appWidgetId)), 
				String.valueOf(appWidgetId));		
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(context.getString(R.string.dialog_about_ip_url_actual)));
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.WidgetShowIpWebPageButton, pendingIntent);
		
		//Prepare intent which is triggered if the
		// next word button is pressed
		intent = new Intent(ACTION_WIDGET_NEXTWORD);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.setData(data);
		pendingIntent = PendingIntent.getBroadcast(context, 0 /* no requestCode */, 
			    intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		views.setOnClickPendingIntent(R.id.widgetNextWordButton, pendingIntent);
		
		intent = new Intent(ACTION_WIDGET_PREVWORD);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.setData(data);
		pendingIntent = PendingIntent.getBroadcast(context, 0 /* no requestCode */, 
			    intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		views.setOnClickPendingIntent(R.id.widgetPrevWordButton, pendingIntent);
		
		// Both the word and translation areas open the config screen for this widget id.
		intent = new Intent(context, WidgetConfigActivity.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.setData(data);
		pendingIntent = PendingIntent.getActivity(
			    context, 
			    0, 
			    intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		views.setOnClickPendingIntent(R.id.widgetWordButton, pendingIntent);			
		views.setOnClickPendingIntent(R.id.widgetTranslationButton, pendingIntent);
	
		
		// Instruct the widget manager to update the widget
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}	
}
