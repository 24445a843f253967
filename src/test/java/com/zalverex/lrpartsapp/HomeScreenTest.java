package com.zalverex.lrpartsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
	@Test
	public void launcherShowsSixVehiclesAndATapOpensItsEngines() throws Exception {
		Activity home = AppStart.launch();
		assertTrue(home instanceof HomeScreenActivity);
		assertTrue(home.getApplication() instanceof LRPSApplication);
		int[] vehicles = { R.id.imageView4, R.id.imageView5, R.id.imageView6, R.id.imageView8, R.id.imageView9, R.id.imageView10 };
		for (int id : vehicles)
			assertTrue(((ImageView) home.findViewById(id)).getDrawable() != null);

		home.findViewById(R.id.imageView5).performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(EnginesListActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("Range rover", started.getStringExtra("model"));
	}
}
