package com.sybeto.InternetPolyglot;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home screen's widget manager, as Android's: an update sent to a provider's component goes
 * to each of its widgets (Robolectric's drops it).
 */
@Implements(AppWidgetManager.class)
public class HomeScreenWidgetManager extends ShadowAppWidgetManager {
	/**
	 * Resolves the provider to its widget ids and sends the same views to each, so tests can read
	 * the update from every one of its widgets.
	 */
	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
