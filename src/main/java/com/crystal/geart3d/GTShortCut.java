package com.crystal.geart3d;

import android.app.Activity;
import android.content.Intent;

public class GTShortCut {

	/**
	 * Asks the launcher for a home-screen shortcut that starts the given activity, named by
	 * nameRes and drawn with iconRes; the launcher is told not to make a duplicate.
	 */
	public static void createShortCut(Activity activity, int iconRes, int nameRes) {
		// The shortcut's intent is the same MAIN plus LAUNCHER intent the launcher sends, aimed at
		// whichever activity class calls this.
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		launch.setClassName(activity, activity.getClass().getName());

		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getString(nameRes));
		// With duplicate false, a second call should not add a second icon.
		shortcut.putExtra("duplicate", false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(activity, iconRes));
		activity.sendBroadcast(shortcut);
	}
}
