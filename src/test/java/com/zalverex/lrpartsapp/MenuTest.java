/*
 * Checks the options menu that the screens share: which items are visible on the home screen and
 * on other screens, and that each item starts its screen, an info page, or the store page.
 * optionsMenu builds a menu outside any window by calling the activity's create hook and then its
 * prepare hook, so item visibility follows the basket at the moment of the call.
 */
package com.zalverex.lrpartsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

public class MenuTest extends Screens {
	// The menu as the window builds it before it shows.
	static Menu optionsMenu(Activity activity) {
		Menu menu = new RoboMenu(activity);
		// Prepare has to come after create, because it works on the items that create added.
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void checkoutHiddenWithEmptyBasketAndHomeHiddenOnHomeScreen() throws Exception {
		Menu menu = optionsMenu(AppStart.launch());
		assertFalse(menu.findItem(R.id.checkout).isVisible());
		assertFalse(menu.findItem(R.id.homescreen).isVisible());

		// One basket line makes checkout visible, and a screen other than home shows the home
		// item.
		app().addBasketLine("PID1", 1);
		Activity vehicles = Robolectric.buildActivity(UserVehiclesListActivity.class).setup().get();
		menu = optionsMenu(vehicles);
		assertTrue(menu.findItem(R.id.checkout).isVisible());
		assertTrue(menu.findItem(R.id.homescreen).isVisible());
	}

	@Test
	public void everyItemOpensItsScreenOrPage() throws Exception {
		Activity vehicles = open(UserVehiclesListActivity.class, new Intent());
		// Each pair is a menu item with either the screen class it starts or the page name its url
		// must end with.
		Object[][] items = { { R.id.checkout, CheckoutSelectCountryActivity.class }, { R.id.yourorders, OrdersHistoryLayout.class },
				{ R.id.yourvehicles, UserVehiclesListActivity.class }, { R.id.homescreen, HomeScreenActivity.class },
				{ R.id.contactsupplier, "contactform.php" }, { R.id.aboutus, "about.php" }, { R.id.termsandconditions, "terms.php" },
				{ R.id.keytosymbols, "symbols.php" }, { R.id.qualitystatement, "quality.php" }, { R.id.privacypolicy, "privacy.php" },
				{ R.id.returnspolicy, "returns.php" } };
		// A basket line is added before the loop so that checkout opens its screen.
		app().addBasketLine("TOW500", 1);
		for (Object[] item : items) {
			shadowOf(vehicles).clickMenuItem((Integer) item[0]);
			Intent intent = started(vehicles);
			if (item[1] instanceof Class)
				assertEquals(((Class<?>) item[1]).getName(), intent.getComponent().getClassName());
			else
				assertTrue(intent.getStringExtra("url").endsWith("/android/" + item[1]));
		}
		// Feedback is the only item that leaves the app. It sends an ACTION_VIEW market link for
		// this package.
		shadowOf(vehicles).clickMenuItem(R.id.feedback);
		Intent store = started(vehicles);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.zalverex.lrpartsapp", store.getDataString());
	}
}
