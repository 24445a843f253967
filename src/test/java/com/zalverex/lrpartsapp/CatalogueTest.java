/*
 * Walks through the parts catalogue: the engine list grouped under its models, the category levels
 * with their breadcrumb and icons, the part list with fitments and vehicle ticks, diagram links,
 * and search. The static level and group helpers build the intents that the category and part list
 * screens read, so other test classes can open those screens partway down without walking from the
 * home screen.
 */
package com.zalverex.lrpartsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;

public class CatalogueTest extends Screens {
	/**
	 * Builds a category screen intent for one fixed model and engine. listtodisplay picks the
	 * level: in these tests 1 shows categories and 3 shows groups. category and subcategory may be
	 * null at level 1.
	 */
	static Intent level(int level, String category, String subcategory) {
		return new Intent().putExtra("model", "Discovery 1").putExtra("engine", "200 Tdi").putExtra("listtodisplay", level)
				.putExtra("category", category).putExtra("subcategory", subcategory);
	}

	/**
	 * Adds a Braking subcategory, the group, the source and a fixed breadcrumb to a level 3
	 * intent. The part list test expects the breadcrumb "crumb" to be shown exactly as given.
	 */
	static Intent group(String subcategory, String group) {
		return level(3, "Braking", subcategory).putExtra("group", group).putExtra("source", "browse").putExtra("breadcrumb", "crumb");
	}

	@Test
	public void enginesComeUnderTheirModelsAndAnEngineGoesWithTheModelAboveIt() throws Exception {
		Activity home = AppStart.launch();
		home.findViewById(R.id.imageView4).performClick();
		Activity engines = next(home);
		// Model headers and engines share one list: Discovery 1 comes first with its two engines,
		// then Discovery 2 with its one.
		String[] expected = { "Discovery 1", "200 Tdi", "V8 3.9", "Discovery 2", "Td5" };
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], text(row(engines, R.id.EnginesListView, i), R.id.label));

		// Row 3 is a model header, so tapping it starts nothing. Row 4 starts level 1 of the
		// categories, with the model taken from the nearest header above it.
		tap(engines, R.id.EnginesListView, 3);
		assertNull(started(engines));
		tap(engines, R.id.EnginesListView, 4);
		Intent categories = started(engines);
		assertEquals(CategoriesListActivity.class.getName(), categories.getComponent().getClassName());
		assertEquals("Discovery 2", categories.getStringExtra("model"));
		assertEquals("Td5", categories.getStringExtra("engine"));
		assertEquals(1, categories.getIntExtra("listtodisplay", 0));
	}

	@Test
	public void catalogueLevelsShowIconsAndBreadcrumbAndAOneRowListMovesOn() throws Exception {
		Activity categories = open(CategoriesListActivity.class, level(1, null, null));
		assertEquals("Discovery 1 > 200 Tdi > Select a category", text(categories, R.id.breadCrumb));
		assertEquals(3, rows(categories, R.id.catList));
		View braking = row(categories, R.id.catList, 0);
		assertEquals("Braking", text(braking, R.id.label));
		assertEquals(R.drawable.icon_braking, resourceOf(((ImageView) braking.findViewById(R.id.icon)).getDrawable()));
		View accessories = row(categories, R.id.catList, 2);
		// The third row's icon is only checked after settle() has let the workers finish.
		settle();
		assertEquals("Accessories", text(accessories, R.id.label));
		assertNotNull(((ImageView) accessories.findViewById(R.id.icon)).getDrawable());

		tap(categories, R.id.catList, 0);
		Activity subcategories = next(categories);
		assertEquals("Discovery 1 > 200 Tdi > Braking > Select a subcategory", text(subcategories, R.id.breadCrumb));
		assertEquals("Front Brakes", text(row(subcategories, R.id.catList, 0), R.id.label));
		// Subcategory row 1 opens the group list. That screen starts the part list on its own,
		// with no tap, carrying the only group, Shoes.
		tap(subcategories, R.id.catList, 1);
		Activity groups = next(subcategories);
		Intent products = started(groups);
		assertEquals(ProductsListActivity.class.getName(), products.getComponent().getClassName());
		assertEquals("Shoes", products.getStringExtra("group"));
		assertEquals("Rear Brakes", products.getStringExtra("subcategory"));
		// The breadcrumb gains one name per level and ends with the prompt for the next screen.
		assertEquals("Discovery 1 > 200 Tdi > Braking > Rear Brakes > Shoes > Select a part", products.getStringExtra("breadcrumb"));
	}

	@Test
	public void partsShowTheirFieldsTickFitmentsAndDetails() throws Exception {
		// Five saved vehicles test the fitment match on model, engine and year range. The tick
		// message below lists only the three that fit, each with the note for its fitment.
		app().insertUserVehicle("Defender 90", "300 Tdi", 1998);	// engine named, last year
		app().insertUserVehicle("Discovery 1", "V8 3.9", 1989);	// "All" engines, first year
		app().insertUserVehicle("Defender 90", "300 Tdi", 1999);	// after the range
		app().insertUserVehicle("Freelander 1", "Td4", 2004);		// not a fitment
		app().insertUserVehicle("Discovery 2", "Td5", 2003);		// only the model's second fitment
		Activity parts = open(ProductsListActivity.class, group("Front Brakes", "Pads"));
		assertEquals("crumb", text(parts, R.id.breadCrumb));
		// The Pads group holds one part, and its price is shown without a currency sign.
		assertEquals(1, rows(parts, R.id.partslist));
		View row = row(parts, R.id.partslist, 0);
		assertEquals("FBP100", text(row, R.id.textView1));
		assertEquals("24.50", text(row, R.id.textView2));
		assertEquals("Mintex Front brake pad set\n110x50x17mm", text(row, R.id.textView3));
		settle();
		assertNotNull(((ImageView) row.findViewById(R.id.imageView1)).getDrawable());

		View tick = row.findViewById(R.id.imageView4);
		// The tick is visible here because fitting vehicles are saved. In the search test, with no
		// vehicles saved, it is INVISIBLE.
		assertEquals(View.VISIBLE, tick.getVisibility());
		tick.performClick();
		assertEquals("This part fits your Defender 90, 1998 300 Tdi provided with ABS\n-----------------\n"
				+ "This part fits your Discovery 1, 1989 V8 3.9\n-----------------\n"
				+ "This part fits your Discovery 2, 2003 Td5 provided from VIN 2A000001\n-----------------", message(dialog()));

		row.findViewById(R.id.imageView3).performClick();
		Dialog fitments = dialog();
		assertEquals("FBP100 fitments information", text(fitments.findViewById(android.R.id.content), R.id.textView1));
		// The fitments dialog lists all four fitments of FBP100.
		assertEquals(4, ((ListView) fitments.findViewById(R.id.listView1)).getAdapter().getCount());

		// The details icon and the part image both start PartDetailsActivity for this pid.
		row.findViewById(R.id.imageView5).performClick();
		Intent details = started(parts);
		assertEquals(PartDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("FBP100", details.getStringExtra("pid"));
		row.findViewById(R.id.imageView1).performClick();
		assertEquals("FBP100", started(parts).getStringExtra("pid"));
	}

	@Test
	public void diagramRowOpensTheDiagramAndAPartLinkListsThatPart() throws Exception {
		Activity groups = open(CategoriesListActivity.class, level(3, "Braking", "Front Brakes"));
		assertEquals(3, rows(groups, R.id.catList));
		// The first row of the group list is the diagram entry, which comes ahead of the groups.
		assertEquals("Select from diagram", text(row(groups, R.id.catList, 0), R.id.label));
		tap(groups, R.id.catList, 0);
		Activity diagram = next(groups);
		WebView page = (WebView) diagram.findViewById(R.id.webView1);
		// The diagram page's url carries p and tid parameters.
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("p=4711&tid=BRK01"));

		// The client takes over an imgname and ref link and opens a part list that holds only that
		// part, FBD200.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.vendor-site.example/d?imgname=BRK01&ref=02"));
		Activity parts = next(diagram);
		assertEquals(1, rows(parts, R.id.partslist));
		assertEquals("FBD200", text(row(parts, R.id.partslist, 0), R.id.textView1));
	}

	@Test
	public void searchListsMatchingPartsAndKeepsTheQuery() throws Exception {
		Activity home = AppStart.launch();
		home.findViewById(R.id.searchImageView).performClick();
		// The query has spaces around it. The breadcrumb and the saved suggestion both use it
		// trimmed.
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " filter ");
		Activity parts = open(ProductsListActivity.class, search);
		assertEquals("filter search results", text(parts, R.id.breadCrumb));
		assertEquals(R.drawable.sch_down, resourceOf(((ImageView) parts.findViewById(R.id.searchImageView)).getDrawable()));
		assertEquals(2, rows(parts, R.id.partslist)); // the third match has no price, so the list ends before it
		View row = row(parts, R.id.partslist, 0);
		assertEquals("Mahle Oil filter & seal\n76x120mm", text(row, R.id.textView3));
		assertEquals(View.INVISIBLE, row.findViewById(R.id.imageView4).getVisibility());

		// The suggestion is saved off the UI thread, so the provider is polled up to 100 times, 20
		// ms apart, until a row appears.
		Uri suggestions = Uri.parse("content://" + SearchSuggestionsProvider.AUTHORITY + "/suggestions");
		String saved = null;
		for (int i = 0; i < 100 && saved == null; i++, Thread.sleep(20)) {
			Cursor c = parts.getContentResolver().query(suggestions, new String[] { "query" }, null, null, null);
			if (c.moveToFirst())
				saved = c.getString(0);
			c.close();
		}
		assertEquals("filter", saved);
	}
}
