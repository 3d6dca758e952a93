package com.sybeto.InternetPolyglot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.net.URI;

import lessonsservice.LessonsService;

/**
 * The start: does the host's part only. It starts the lessons service stand-in at the address the
 * build gives the app (a free loopback port), starts the activity that the manifest names for
 * MAIN/LAUNCHER in the application Robolectric creates, runs the main looper while the screen
 * loads, then prints the texts the screen shows and writes its screenshot to target/.
 * Run with: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// No rule runs in this class, so the test starts and stops the service itself.
		LessonsService service = LessonsService.start(URI.create(System.getProperty("lessons.service.url")).getPort());
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class comes from the manifest's launch intent, so a different launcher activity
		// needs no change here.
		Class<? extends Activity> launcher =
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Fifty rounds of idling with 100 ms sleeps give the background loading about 5000 ms of
		// real time to post its results.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		View screen = activity.getWindow().getDecorView();
		System.out.println("Screen of " + launcher.getSimpleName() + ":");
		printTexts(screen);
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("Message: " + ShadowToast.getTextOfLatestToast());
		}
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// Drawing gives real pixels because the class runs in the NATIVE graphics mode.
		screen.draw(new Canvas(bitmap));
		String file = "target/" + launcher.getSimpleName() + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
		service.stop();
	}

	private static void printTexts(View view) {
		// isShown is false when the view or any of its ancestors is hidden, so hidden subtrees
		// print nothing.
		if (!view.isShown()) {
			return;
		}
		// Text views, buttons among them, give their text; other views give their content
		// description, as the wheels do for their current item.
		CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
		if (text != null && text.length() > 0) {
			System.out.println("  " + text);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
