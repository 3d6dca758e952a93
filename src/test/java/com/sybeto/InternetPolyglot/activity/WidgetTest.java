/*
 * Tests the home-screen widget through Robolectric's widget manager shadow, with
 * HomeScreenWidgetManager installed as an extra shadow. setUp creates one widget. configure opens
 * WidgetConfigActivity for that widget, and configureAnimals fills its spinners as a user would.
 * The tests check that the choice is stored per widget id and restored, and that the widget's
 * buttons step through words and open the configuration and the site. They also cover scheduled
 * updates with and without auto-change, and the update service following broadcasts for another
 * lesson.
 */
package com.sybeto.InternetPolyglot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.sybeto.InternetPolyglot.HomeScreenWidgetManager;
import com.sybeto.InternetPolyglot.Host;
import com.sybeto.InternetPolyglot.R;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The widget's configuration, the widget on Robolectric's home screen, and its update service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreenWidgetManager.class)
public class WidgetTest {
	private ShadowAppWidgetManager mHomeScreen;
	/**
	 * One test reassigns this to a second widget, so the helpers always act on the newest widget.
	 */
	private int mWidgetId;

	@Rule
	public final Host mHost = new Host();
	private final IPApplication mApp = Host.app();

	@Before
	public void setUp() throws Exception {
		Host.registerReceiverDataFilters();
		mHomeScreen = shadowOf(AppWidgetManager.getInstance(mApp));
		// Each test starts with one widget whose id the configuration screen receives.
		mWidgetId = mHomeScreen.createWidget(PolyglotWidget.class, R.layout.polyglot_widget);
	}

	private WidgetConfigActivity configure() {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(mApp, WidgetConfigActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
		WidgetConfigActivity config = Robolectric.buildActivity(WidgetConfigActivity.class, intent).setup().get();
		Host.idle(100);
		return config;
	}

	private static void select(Activity activity, int spinner, int position) {
		((Spinner) activity.findViewById(spinner)).setSelection(position);
		// Idles after each selection so the spinner's listener can react before the next step.
		Host.idle(100);
	}

	private static View button(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// Searches the whole window, so buttons anywhere in the configuration screen are found.
		// get(0) throws if none matches.
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	private String widgetText(int id) {
		return ((TextView) mHomeScreen.getViewFor(mWidgetId).findViewById(id)).getText().toString();
	}

	/** The home screen's scheduled update of the widget. */
	private void scheduledUpdate() {
		// Sends the same update a home screen would schedule, naming just this widget.
		mApp.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { mWidgetId }));
		Host.idle(0);
	}

	/** Configures the widget for English-German "Animals", as a user would. */
	private WidgetConfigActivity configureAnimals(boolean autoChange) {
		WidgetConfigActivity config = configure();
		select(config, R.id.fromLangsSpinner, 0);
		// Index 0 of the first spinner and index 1 of the second give the English-German pair that
		// this helper's own comment names.
		select(config, R.id.toLangsSpinner, 1);
		button(config, "Load lessons").performClick();
		Host.idle(100);
		select(config, R.id.widgetConfigLessonsSpinner, 0);
		((android.widget.CheckBox) config.findViewById(R.id.updateWidgetCheckBox)).setChecked(autoChange);
		button(config, "OK").performClick();
		return config;
	}

	@Test
	public void configurationStoresTheChoiceAndDrawsTheWidgetAndIsRestored() {
		WidgetConfigActivity config = configure();
		assertEquals(3, ((Spinner) config.findViewById(R.id.fromLangsSpinner)).getAdapter().getCount());
		assertEquals(3, ((Spinner) config.findViewById(R.id.toLangsSpinner)).getAdapter().getCount());
		// OK before a lesson is chosen leaves the screen open.
		button(config, "OK").performClick();
		assertFalse(config.isFinishing());

		config = configureAnimals(false);
		assertTrue(config.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		SharedPreferences prefs = mApp.getSharedPreferences(WidgetConfigActivity.PREF_ID, Context.MODE_PRIVATE);
		// The lesson id is stored under the lesson key prefix followed by this widget's id, so
		// each widget keeps its own lesson.
		assertEquals("1001", prefs.getString(WidgetConfigActivity.PREF_WIDGETLESSON_ID + mWidgetId, null));
		assertEquals("dog", widgetText(R.id.widgetWordLabel));
		assertEquals("Hund", widgetText(R.id.widgetTranslationLabel));

		WidgetConfigActivity again = configure();
		// Reopening restores the second language at index 1 and the chosen lesson.
		assertEquals(1, ((Spinner) again.findViewById(R.id.toLangsSpinner)).getSelectedItemPosition());
		assertEquals("Animals", ((Spinner) again.findViewById(R.id.widgetConfigLessonsSpinner)).getSelectedItem());
		button(again, "Cancel").performClick();
		assertTrue(again.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
		// Cancel still returns the widget id with its canceled result.
		assertEquals(mWidgetId, shadowOf(again).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	@Test
	public void widgetStepsThroughTheWordsAndOpensTheConfigurationAndTheSite() {
		configureAnimals(false);
		View widget = mHomeScreen.getViewFor(mWidgetId);
		// Prev on the first word leaves dog in place.
		widget.findViewById(R.id.widgetPrevWordButton).performClick();
		Host.idle(0);
		assertEquals("dog", widgetText(R.id.widgetWordLabel));
		// Six Next taps walk through the remaining five words and wrap from cow back to dog.
		for (String word : new String[] { "cat", "horse", "bird", "fish", "cow", "dog" }) {
			mHomeScreen.getViewFor(mWidgetId).findViewById(R.id.widgetNextWordButton).performClick();
			Host.idle(0);
			assertEquals(word, widgetText(R.id.widgetWordLabel));
		}

		// without auto-change a scheduled update keeps the word
		scheduledUpdate();
		assertEquals("dog", widgetText(R.id.widgetWordLabel));

		// a second widget, drawn last, leaves the first one's word opening the first's configuration
		int first = mWidgetId;
		mWidgetId = mHomeScreen.createWidget(PolyglotWidget.class, R.layout.polyglot_widget);
		configureAnimals(false);
		mHomeScreen.getViewFor(first).findViewById(R.id.widgetWordButton).performClick();
		// A tap on the widget starts its activity from the application, so the intent is read from
		// the app, not from an activity.
		Intent config = shadowOf(mApp).getNextStartedActivity();
		assertEquals(WidgetConfigActivity.class.getName(), config.getComponent().getClassName());
		assertEquals(first, config.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		mHomeScreen.getViewFor(first).findViewById(R.id.WidgetShowIpWebPageButton).performClick();
		// The web button opens the address held in dialog_about_ip_url_actual.
		assertEquals(mApp.getString(R.string.dialog_about_ip_url_actual), shadowOf(mApp).getNextStartedActivity().getDataString());
	}

	@Test
	public void scheduledUpdateMovesOnWithAutoChange() {
		configureAnimals(true);
		// With auto-change on, one scheduled update moves from dog to cat.
		scheduledUpdate();
		assertEquals("cat", widgetText(R.id.widgetWordLabel));
	}

	@Test
	public void updateServiceShowsTheConfiguredLessonAndStepsThroughAnotherLesson() {
		configureAnimals(false);
		Intent start = new Intent(mApp, WidgetUpdateService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
		// Starts the update service for this widget with flags 0 and start id 1.
		ServiceController<WidgetUpdateService> service = Robolectric.buildService(WidgetUpdateService.class, start).create().startCommand(0, 1);
		assertEquals("1001", widgetText(R.id.widgetWordLabel));

		Host.bindPlaybackService();
		// Colours' words are stored once its details are loaded
		LessonDetailsActivityTest.openDetails(new Intent().putExtra("LESSON_ID", "1002"));
		// Switching lessons goes by broadcast, with the id under the LessonId extra, and the
		// widget jumps to Colours' first word.
		mApp.sendBroadcast(new Intent(WidgetUpdateService.ACTION_WIDGET_UPDATELESSON).putExtra("LessonId", "1002"));
		Host.idle(0);
		assertEquals("red", widgetText(R.id.widgetWordLabel));
		assertEquals("rot", widgetText(R.id.widgetTranslationLabel));
		// Each next-word broadcast moves one word, and after black the list wraps to red.
		for (String word : new String[] { "blue", "green", "yellow", "black", "red" }) {
			mApp.sendBroadcast(new Intent(WidgetUpdateService.ACTION_WIDGET_NEXTWORD));
			Host.idle(0);
			assertEquals(word, widgetText(R.id.widgetWordLabel));
		}
		service.destroy();
	}
}
