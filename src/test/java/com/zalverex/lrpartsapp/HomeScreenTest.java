/*
 * Launches the app as the launcher does and checks the home screen: six vehicle images, an empty
 * basket count, a tip dialog that closes by itself, and a vehicle tap that starts the engine list
 * for its model.
 */
package com.zalverex.lrpartsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;

public class HomeScreenTest extends Screens {
	@Test
	public void launcherShowsSixVehiclesATipThatClosesAndAnEmptyBasket() throws Exception {
		Activity home = AppStart.launch();
		assertTrue(home instanceof HomeScreenActivity);
		assertTrue(home.getApplication() instanceof LRPSApplication);
		int[] vehicles = { R.id.imageView4, R.id.imageView5, R.id.imageView6, R.id.imageView8, R.id.imageView9, R.id.imageView10 };
		for (int id : vehicles)
			assertNotNull(((ImageView) home.findViewById(id)).getDrawable());
		assertEquals("0", text(home, R.id.basketLinesTotal));
		Dialog tip = dialog();
		assertEquals("Tip: touch a vehicle to continue.", message(tip));
		// Moving the main looper on by 1.3 s is enough for the tip to close with no tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		assertFalse(tip.isShowing());

		home.findViewById(R.id.imageView5).performClick();
		// The tapped image changes to its pressed drawable, and the engine list starts with that
		// model.
		assertEquals(R.drawable.rr_down, resourceOf(((ImageView) home.findViewById(R.id.imageView5)).getDrawable()));
		Intent started = started(home);
		assertEquals(EnginesListActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("Range rover", started.getStringExtra("model"));
	}
}
