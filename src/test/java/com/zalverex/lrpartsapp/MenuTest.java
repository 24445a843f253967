package com.zalverex.lrpartsapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	// The menu as the window builds it before it shows.
	static Menu optionsMenu(Activity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void checkoutHiddenWithEmptyBasketAndHomeHiddenOnHomeScreen() throws Exception {
		Menu menu = optionsMenu(AppStart.launch());
		assertFalse(menu.findItem(R.id.checkout).isVisible());
		assertFalse(menu.findItem(R.id.homescreen).isVisible());

		((LRPSApplication) RuntimeEnvironment.getApplication()).addBasketLine("PID1", 1);
		Activity vehicles = Robolectric.buildActivity(UserVehiclesListActivity.class).setup().get();
		menu = optionsMenu(vehicles);
		assertTrue(menu.findItem(R.id.checkout).isVisible());
		assertTrue(menu.findItem(R.id.homescreen).isVisible());
	}
}
