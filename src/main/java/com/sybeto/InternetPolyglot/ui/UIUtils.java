package com.sybeto.InternetPolyglot.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.sybeto.InternetPolyglot.R;
import com.sybeto.InternetPolyglot.activity.HomeActivity;

/**
 * Navigation and message helpers shared by the screens.
 */
public class UIUtils {

	/**
	 * Opens the site in the browser; the widget's site button opens the same address.
	 */
	public static void goIPWebSite(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.dialog_about_ip_url_actual)));
		// The context need not be an activity, and Android requires NEW_TASK to start an activity
		// from any other context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Returns to the home screen, closing the screens opened above it.
	 */
	public static void goHome(Activity activity) {
		Intent intent = new Intent(activity, HomeActivity.class);
		// CLEAR_TOP finishes the screens above an existing home instead of stacking a new home on
		// them; setFlags replaces any earlier flags.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	/**
	 * Opens this package's page in the store app.
	 */
	public static void startRateActivity(Activity activity) {
		// The market scheme is opened by the store app, with this package's name as the id.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
		activity.startActivity(intent);
	}

	public static void showMessage(String message, Context context) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
