// Stand-in for the hybrid-app engine (not rebuilt here): looks up the app's resources by name.
package com.uzmap.pkg.uzcore;

import android.app.ActivityThread;
import android.content.Context;

/** The app's resource id of a name, 0 when there is none. Works in any screen of the app. */
public class UZResourcesIDFinder {

	public static int getResLayoutID(String name) {
		return find(name, "layout");
	}

	public static int getResIdID(String name) {
		return find(name, "id");
	}

	public static int getResDrawableID(String name) {
		return find(name, "drawable");
	}

	public static int getResStyleID(String name) {
		return find(name, "style");
	}

	private static int find(String name, String type) {
		Context app = ActivityThread.currentApplication();
		return app.getResources().getIdentifier(name, type, app.getPackageName());
	}
}
