/*
 * Starts StandInServer, launches the package's launcher activity under Robolectric, and prints the
 * activity and application class names, the message of any alert dialog still showing, and an
 * indented tree of the content views. The server is started before launch so that it is already
 * listening while the activity goes through setup.
 */
package com.zalverex.lrpartsapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import webapi.StandInServer;

// The app's start. Robolectric is the app's host here: this launches the activity that the
// manifest names as launcher, with LRPSApplication, against the stand-in web API server, and
// prints what the home screen shows.
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	/**
	 * The launcher class comes from the package manager's launch intent, so it follows the
	 * manifest. setup() drives the activity through create, start and resume, and idling the main
	 * looper runs the tasks posted meanwhile before the activity is returned.
	 */
	public static Activity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	@Test
	public void start() throws Exception {
		StandInServer.start();
		Activity activity = launch();
		System.out.println(activity.getClass().getSimpleName() + " in " + activity.getApplication().getClass().getSimpleName());
		// Only the latest alert dialog is checked, and only if it is still showing.
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		if (tip != null && tip.isShowing())
			System.out.println("dialog: " + ((TextView) tip.findViewById(android.R.id.message)).getText());
		print(activity.findViewById(android.R.id.content), "");
	}

	/**
	 * Depth-first walk printing one line per view, indented two spaces per level. For example, a
	 * TextView with id title inside a FrameLayout prints as "  TextView title" followed by its
	 * quoted text. Views that are not TextViews show their content description instead, when set.
	 */
	static void print(View view, String indent) {
		String line = indent + view.getClass().getSimpleName();
		if (view.getId() != View.NO_ID)
			line += " " + view.getResources().getResourceEntryName(view.getId());
		if (view instanceof TextView)
			line += " \"" + ((TextView) view).getText() + "\"";
		else if (view.getContentDescription() != null)
			line += " [" + view.getContentDescription() + "]";
		System.out.println(line);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
