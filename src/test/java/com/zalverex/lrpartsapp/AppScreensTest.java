/*
 * Drives whole screens from end to end with the shared Screens helpers: adding and removing a
 * saved vehicle, the web page screen with its progress dialog and its custom lrp links, the
 * no-connection warning, and the error dialogs that screens show while the server is stopped. Each
 * test opens a screen, lets the workers settle, and then either follows the intent the screen
 * started or reads its latest dialog. The server test stops StandInServer and starts it again in
 * finally, so later tests find it running.
 */
package com.zalverex.lrpartsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import webapi.StandInServer;

public class AppScreensTest extends Screens {
	@Test
	public void vehiclesAreAddedByModelEngineAndYearAndRemoved() throws Exception {
		// Built with a controller rather than open(), so the same list activity can be taken
		// through its lifecycle later and read again after the add flow has finished.
		ActivityController<UserVehiclesListActivity> controller = Robolectric.buildActivity(UserVehiclesListActivity.class).setup();
		Activity vehicles = controller.get();
		// The list has one row before any vehicle is saved, and tapping that row starts the model
		// list.
		assertEquals(1, rows(vehicles, R.id.listView1));
		tap(vehicles, R.id.listView1, 0);
		Activity models = next(vehicles);
		assertEquals("Please select your vehicle's model", text(models, R.id.textView1));
		assertEquals("Defender 90", ((TextView) row(models, R.id.listView1, 4)).getText().toString());
		tap(models, R.id.listView1, 4);
		Activity engines = next(models);
		assertEquals("Please select your vehicle's engine", text(engines, R.id.textView1));
		tap(engines, R.id.listView1, 0);
		Activity years = next(engines);
		assertEquals(5, rows(years, R.id.listView1));
		// Tapping the third of the five year rows saves the vehicle and finishes the year screen.
		tap(years, R.id.listView1, 2);
		assertTrue(years.isFinishing());

		// Pausing, stopping, restarting and resuming lets the list screen rebuild. Afterwards it
		// shows the new vehicle as well as the row it had before, two rows in all.
		controller.pause().stop().restart().start().resume();
		assertEquals(2, rows(vehicles, R.id.listView1));
		// Row 0 is the saved vehicle. It shows the model, then the year and the engine together in
		// one text.
		View row = row(vehicles, R.id.listView1, 0);
		assertEquals("Defender 90", text(row, R.id.uvModel));
		assertEquals("1996 300 Tdi", text(row, R.id.uvEngineAndYear));
		// The row's image removes the vehicle. The list drops back to one row, and the
		// application's stored vehicles, read through getUserVehicles into three lists, are empty.
		row.findViewById(R.id.imageView1).performClick();
		assertEquals(1, rows(vehicles, R.id.listView1));
		ArrayList<String> models2 = new ArrayList<String>(), engines2 = new ArrayList<String>(), years2 = new ArrayList<String>();
		app().getUserVehicles(models2, engines2, years2);
		assertTrue(models2.isEmpty());
	}

	@Test
	public void webPageLoadsUnderAProgressDialogAndItsLinksGoBackOrHome() throws Exception {
		String url = "http://www.parts-shop.example/en/ui/langIncludes/en/android/about.php";
		Activity page = open(GenericWebViewActivity.class, new Intent().putExtra("url", url));
		WebView web = (WebView) page.findViewById(R.id.webView1);
		// The page loads from the url extra straight away, and a ProgressDialog stays up until the
		// WebViewClient reports that the page has finished.
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertTrue(dialog() instanceof ProgressDialog && dialog().isShowing());
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageFinished(web, url);
		assertFalse(dialog().isShowing());

		// The client takes over the lr_goback link by returning true, and that link only finishes
		// the screen.
		assertTrue(client.shouldOverrideUrlLoading(web, "lrp://lr_goback"));
		assertTrue(page.isFinishing());

		page = open(GenericWebViewActivity.class, new Intent().putExtra("url", url));
		web = (WebView) page.findViewById(R.id.webView1);
		// lr_goback_home first asks "Like us!", and its negative button still starts the home
		// screen.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "lrp://lr_goback_home"));
		assertEquals("Like us!", title(dialog()));
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(HomeScreenActivity.class.getName(), started(page).getComponent().getClassName());
	}

	@Test
	public void withoutAConnectionTheWarningClosesTheScreen() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the screen shows the warning straight away, and the dialog's
		// negative button finishes the screen.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Activity vehicles = open(UserVehiclesListActivity.class, new Intent());
		assertEquals("No Internet connection!", title(dialog()));
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(vehicles.isFinishing());
	}

	@Test
	public void serverErrorsShowTheirDialogs() throws Exception {
		// While the server is down, the engine list shows "Error occured", and its positive button
		// closes that screen. The category list shows "Server error" and closes at once.
		StandInServer.stop();
		try {
			Activity engines = open(EnginesListActivity.class, new Intent().putExtra("model", "Discovery"));
			assertEquals("Error occured", title(dialog()));
			press(dialog(), AlertDialog.BUTTON_POSITIVE);
			assertTrue(engines.isFinishing());

			Activity categories = open(CategoriesListActivity.class, CatalogueTest.level(1, null, null));
			assertEquals("Server error", title(dialog()));
			assertTrue(categories.isFinishing());

			Activity details = open(PartDetailsActivity.class, new Intent().putExtra("pid", "FBP100").putExtra("source", "browse"));
			assertEquals("Server error", title(dialog()));
			// The details never loaded, so Add to basket leaves the basket empty.
			click(details, "Add to basket");
			assertEquals(0, app().getBasketLinesCount());

			// The old dialog is dismissed first, so that the isShowing check tests the dialog the
			// add-vehicle screen opens.
			dialog().dismiss();
			open(UserVehiclesAddNewVehicleActivity.class, new Intent().putExtra("source", "init"));
			assertTrue(dialog().isShowing());
			assertEquals("Server error", title(dialog()));

			// The checkout details are not taken, so checkout goes no further.
			app().addBasketLine("TOW500", 1);
			// continueTo fills billing and ticks same-as-billing, so only the server is left to
			// stop checkout, and no next screen is started.
			Activity entry = CheckoutTest.continueTo("United Kingdom");
			assertEquals("Server error", title(dialog()));
			assertNull(started(entry));
		} finally {
			// Runs even when an assertion fails, so the tests that follow are not left without a
			// server.
			StandInServer.start();
		}
	}
}
