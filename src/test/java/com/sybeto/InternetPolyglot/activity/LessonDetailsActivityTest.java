package com.sybeto.InternetPolyglot.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sybeto.InternetPolyglot.Host;
import com.sybeto.InternetPolyglot.R;
import com.sybeto.InternetPolyglot.model.Lesson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LessonDetailsActivityTest {
	private IPApplication mApp;

	@Before
	public void setUp() throws Exception {
		Host.startService();
		Host.bindPlaybackService();
		mApp = (IPApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		Host.stopService();
	}

	/** Opens the lessons list of the pair and taps the lesson's row, as the app joins them. */
	static Intent detailsIntent(String langId, String translateLangId, int position) {
		LessonsActivity lessons = LessonsActivityTest.openLessons(langId, translateLangId);
		ListView list = (ListView) lessons.findViewById(R.id.lessonsList);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return shadowOf(lessons).getNextStartedActivity();
	}

	static LessonDetailsActivity openDetails(Intent intent) {
		LessonDetailsActivity details = Robolectric.buildActivity(LessonDetailsActivity.class, intent).setup().get();
		Host.idle(100);
		return details;
	}

	/** The pager's page of the given kind: the word list or the cards. */
	static <T extends View> T page(LessonDetailsActivity details, Class<T> kind) {
		ViewGroup pager = (ViewGroup) details.findViewById(R.id.mainViewPager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (kind.isInstance(pager.getChildAt(i))) {
				return kind.cast(pager.getChildAt(i));
			}
		}
		throw new AssertionError("no page " + kind.getSimpleName());
	}

	@Test
	public void detailsComeFromTheServiceAreStoredAndThenComeFromTheDatabase() {
		Intent intent = detailsIntent("en", "de", 0);
		LessonDetailsActivity details = openDetails(intent);

		assertEquals("Animals", details.getTitle().toString());
		assertEquals(View.GONE, details.findViewById(R.id.LoadLessonWordsProgress).getVisibility());
		Lesson stored = mApp.getDb().getLessonById("1001");
		assertEquals(6, stored.getWords().size());
		String url = System.getProperty("lessons.service.url");
		assertEquals(url + "/media/1001/words/", stored.getWordAudioFolder());
		assertEquals(url + "/media/1001/images/", stored.getImgFolder());

		Host.stopService();
		details = openDetails(intent);
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		assertEquals(6, mApp.getDb().getLessonById("1001").getWords().size());
		assertEquals(6, page(details, ListView.class).getAdapter().getCount());
	}
}
