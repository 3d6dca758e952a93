/*
 * Checks the home screen against the lessons service Host starts: that the launcher Intent
 * resolves to HomeActivity, that the language wheels are filled from the service and then from the
 * database, that the stored pair is selected, swapped and stored again, and which error message
 * shows when the service is down or answers with something other than the expected JSON. Each test
 * sets up HomeActivity and idles the main looper once so the language load has finished before any
 * check. A wheel's selection is read from its content description, which holds the current
 * language's name.
 */
package com.sybeto.InternetPolyglot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;

import com.sybeto.InternetPolyglot.Host;
import com.sybeto.InternetPolyglot.R;
import com.sybeto.InternetPolyglot.api.InternetPolyglotApi;
import com.sybeto.InternetPolyglot.db.IPDatabase;
import com.sybeto.InternetPolyglot.model.Language;
import com.sybeto.InternetPolyglot.net.HttpManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import kankan.wheel.widget.WheelView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	@Rule
	public final Host mHost = new Host();
	private final IPApplication mApp = Host.app();

	/**
	 * Idling runs the result of the language load started in setup.
	 */
	private HomeActivity startHome() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Host.idle(0);
		return home;
	}

	private static WheelView wheel(Activity activity, int id) {
		return (WheelView) activity.findViewById(id);
	}

	private static String current(Activity activity, int id) {
		// String.valueOf turns a missing description into the text "null" rather than throwing.
		return String.valueOf(wheel(activity, id).getContentDescription());
	}

	@Test
	public void launcherIntentStartsHomeWithWheelsAndButtons() throws Exception {
		// Resolved from the manifest's MAIN/LAUNCHER entry, so this checks that the manifest names
		// HomeActivity.
		Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		Class<? extends Activity> launcher =
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		assertEquals(HomeActivity.class, launcher);

		Activity home = Robolectric.buildActivity(launcher, launch).setup().get();

		// Setup alone must have opened the app's database.
		assertTrue(mApp.getDb().IsOpen());
		// the new database holds user lessons too
		mApp.getDb().addUserLessonToDb("My words");
		// Opened separately and read-only from the database file, so the row is counted straight
		// from the table rather than through the app's queries.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(mApp.getDatabasePath(IPDatabase.DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(1, DatabaseUtils.queryNumEntries(db, IPDatabase.USER_LESSONS_TABLE_NAME));
		db.close();
		for (int id : new int[] { R.id.Languages, R.id.translateLanguages, R.id.lessonsButton, R.id.swapButton, R.id.gameButton }) {
			assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
		}
		assertEquals("Lessons", ((Button) home.findViewById(R.id.lessonsButton)).getText().toString());
		assertEquals("Swap", ((Button) home.findViewById(R.id.swapButton)).getText().toString());
		assertEquals("Game", ((Button) home.findViewById(R.id.gameButton)).getText().toString());
	}

	@Test
	public void languagesComeFromTheServiceAreStoredAndThenComeFromTheDatabase() throws Exception {
		HomeActivity home = startHome();

		// the wheels start in the middle of the service's three languages
		assertEquals("German", current(home, R.id.Languages));
		assertEquals("German", current(home, R.id.translateLanguages));
		// Items 0 and 2 are the first and last of the three languages, English and French.
		wheel(home, R.id.Languages).setCurrentItem(0);
		wheel(home, R.id.translateLanguages).setCurrentItem(2);
		assertEquals("English", current(home, R.id.Languages));
		assertEquals("French", current(home, R.id.translateLanguages));
		// The progress bar is hidden once the load has finished.
		assertEquals(View.GONE, home.findViewById(R.id.LoadLanguagesProgress).getVisibility());
		ArrayList<Language> stored = mApp.getDb().getLanguages();
		assertEquals(3, stored.size());
		// Languages are stored in the service's order, English first.
		assertEquals("en", stored.get(0).getId());
		// the service's languages keep their audio address
		Language fetched = InternetPolyglotApi.getLanguagesList(HttpManager.readPage(InternetPolyglotApi.GET_LANGUAGES_REQUEST)).get(0);
		assertEquals(System.getProperty("lessons.service.url") + "/media/", String.valueOf(fetched.getAudioUrl()));

		Host.stopService();
		// With the service stopped the wheels still show German, so the languages now come from
		// the database, and no error message is shown.
		HomeActivity again = startHome();
		assertEquals("German", current(again, R.id.Languages));
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storedPairIsSelectedSwapExchangesAndStopStoresThePair() {
		SharedPreferences settings = mApp.getSharedPreferences(HomeActivity.HOME_SETTINGS, Context.MODE_PRIVATE);
		// commit writes at once, so the pair is there before setup reads it.
		settings.edit().putString(HomeActivity.SETTINGS_LANG, "en").putString(HomeActivity.SETTINGS_TRANSLATE_LANG, "fr").commit();
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		Host.idle(0);
		HomeActivity home = controller.get();
		assertEquals("English", current(home, R.id.Languages));
		assertEquals("French", current(home, R.id.translateLanguages));

		home.findViewById(R.id.swapButton).performClick();
		assertEquals("French", current(home, R.id.Languages));
		assertEquals("English", current(home, R.id.translateLanguages));

		// Stopping the screen stores the swapped pair, French as the language and English as the
		// translation.
		controller.pause().stop();
		assertEquals("fr", settings.getString(HomeActivity.SETTINGS_LANG, ""));
		assertEquals("en", settings.getString(HomeActivity.SETTINGS_TRANSLATE_LANG, ""));
	}

	@Test
	public void unreachableServiceWithNothingStoredShowsTheLoadError() {
		// Stopped before home starts, with nothing yet in the database, so the language load
		// fails.
		Host.stopService();
		HomeActivity home = startHome();
		assertEquals("The data could not be loaded from the web.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, home.findViewById(R.id.LoadLanguagesProgress).getVisibility());
		// with no languages the game button has no pair to pick a lesson of
		home.findViewById(R.id.gameButton).performClick();
		assertEquals(null, shadowOf(home).getNextStartedActivityForResult());
	}

	@Test
	public void answerThatIsNotTheExpectedJsonShowsTheParseError() throws Exception {
		Host.stopService();
		int port = URI.create(System.getProperty("lessons.service.url")).getPort();
		// A JDK HTTP server on the service's port answers every path with status 200 and an HTML
		// page, so the request succeeds but the answer cannot be parsed.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			byte[] page = "<html>maintenance</html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			startHome();
		} finally {
			// Stopped in finally, so the port is freed even when startHome throws.
			server.stop(0);
		}
		assertEquals("The data from the web could not be read.", ShadowToast.getTextOfLatestToast());
		// A parse failure leaves no languages stored.
		assertTrue(mApp.getDb().getLanguages().isEmpty());
	}
}
