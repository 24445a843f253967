/*
 * Shared base for the screen tests. It starts the server before each test and offers helpers that
 * open activities, follow the intents they start, read list rows and text, click views found by
 * their text, and press dialog buttons. Every action that can start work ends in settle(), so
 * assertions see the views after the worker threads, and the main looper work they posted, are
 * done. started() takes each recorded intent off the queue, so a second call returns the next one
 * or null.
 */
package com.zalverex.lrpartsapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import webapi.StandInServer;

// Runs the app's screens as a user does, against the stand-in server: open a screen from the
// intent the previous one sent, let its worker threads and the main looper run, read its views.
@RunWith(RobolectricTestRunner.class)
public abstract class Screens {
	@Before
	public void startServer() throws Exception {
		StandInServer.start();
	}

	static LRPSApplication app() {
		return (LRPSApplication) RuntimeEnvironment.getApplication();
	}

	// Lets the app's worker threads finish, then runs what they posted to the main looper, until
	// no worker is left.
	static void settle() throws InterruptedException {
		// Runs at most 1000 rounds. While any worker is alive it sleeps 10 ms; otherwise it idles
		// the main looper and returns once that idling started no new worker. When the cap is
		// reached it returns anyway.
		for (int i = 0; i < 1000; i++) {
			if (busy()) {
				Thread.sleep(10);
				continue;
			}
			ShadowLooper.idleMainLooper();
			if (!busy())
				return;
		}
	}

	private static boolean busy() {
		// Any live thread with the default Thread- name counts as an app worker, and named threads
		// are ignored. One that never ends keeps settle() looping until its cap.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.isAlive() && t.getName().startsWith("Thread-"))
				return true;
		return false;
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) throws InterruptedException {
		// setup() takes the activity through create, start and resume before settle() runs.
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		settle();
		return activity;
	}

	static Intent started(Activity from) {
		return shadowOf(from).getNextStartedActivity();
	}

	// Opens the screen that the given one started last.
	static Activity next(Activity from) throws Exception {
		Intent intent = started(from);
		// The class is loaded from the intent's component name, and the same intent is passed on
		// so the screen sees its extras.
		return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static View row(Activity activity, int list, int pos) {
		ListView lv = (ListView) activity.findViewById(list);
		// Builds a new row view from the adapter with no view to recycle, instead of taking one
		// the list is showing.
		return lv.getAdapter().getView(pos, null, lv);
	}

	static int rows(Activity activity, int list) {
		return ((ListView) activity.findViewById(list)).getAdapter().getCount();
	}

	static void tap(Activity activity, int list, int pos) throws InterruptedException {
		ListView lv = (ListView) activity.findViewById(list);
		// The position is also passed as the row id.
		lv.performItemClick(row(activity, list, pos), pos, pos);
		settle();
	}

	// Clicks the view that shows the given text.
	static void click(View root, String text) throws InterruptedException {
		find(root, text).performClick();
		settle();
	}

	static void click(Activity activity, String text) throws InterruptedException {
		click(activity.getWindow().getDecorView(), text);
	}

	static View find(View view, String text) {
		// Searches depth first, and the first TextView whose text equals the string wins; Buttons
		// count, since they are TextViews. Returns null when none matches.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	static Dialog dialog() {
		// The dialog most recently created by any screen, whether or not it is still showing.
		return ShadowDialog.getLatestDialog();
	}

	static String title(Dialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	static String message(Dialog dialog) {
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	static void press(Dialog dialog, int button) throws InterruptedException {
		((AlertDialog) dialog).getButton(button).performClick();
		settle();
	}

	static int resourceOf(Drawable drawable) {
		// The resource id the drawable was loaded from, for comparing with R.drawable values.
		return shadowOf(drawable).getCreatedFromResId();
	}
}
