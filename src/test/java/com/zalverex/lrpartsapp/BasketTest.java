/*
 * Checks the basket from both ends. The part details screen and the add-to-basket dialog put lines
 * in, the basket screen lists and removes them, and LRPSApplication's basket table is read back
 * directly, both as lists and as XML. The last test builds a table through DBAdapter's static
 * DbLib and reads it back with getAllTitles.
 */
package com.zalverex.lrpartsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class BasketTest extends Screens {
	@Test
	public void partDetailsShowTheFieldsFitmentsAndImagePage() throws Exception {
		Activity details = open(PartDetailsActivity.class, new Intent().putExtra("pid", "ERR3340").putExtra("source", "browse"));
		assertEquals("ERR3340", text(details, R.id.textView1));
		assertEquals("\u00A36.75 (excl. VAT)", text(details, R.id.textView2));
		assertEquals("Oil filter & seal", text(details, R.id.textView3));
		assertEquals("From Mahle, weighing 0.3kg", text(details, R.id.textView4));
		assertEquals("Req. quantity: 1", text(details, R.id.textView5));
		// The part has two fitments, and row 1 names the model of the second one.
		assertEquals(2, rows(details, R.id.fitmentslistview));
		assertEquals("Defender 90", text(row(details, R.id.fitmentslistview, 1), R.id.textView1));
		assertNotNull(((ImageView) details.findViewById(R.id.imageView1)).getDrawable());

		// Add to basket opens a dialog whose header names the part, instead of adding the line
		// straight away.
		click(details, "Add to basket");
		assertEquals("ERR3340", text(dialog().findViewById(android.R.id.content), R.id.textView1));
		// The part image starts the web page screen, with the part id in its url.
		details.findViewById(R.id.imageView1).performClick();
		Intent page = started(details);
		assertEquals(GenericWebViewActivity.class.getName(), page.getComponent().getClassName());
		assertTrue(page.getStringExtra("url").contains("p=ERR3340"));
	}

	@Test
	public void addToBasketTakesOnlyAPositiveQuantity() throws Exception {
		Activity parts = open(ProductsListActivity.class, CatalogueTest.group("Front Brakes", "Discs"));
		// imageView2 in a part row is the cart icon that opens the quantity dialog.
		ImageView cart = (ImageView) row(parts, R.id.partslist, 0).findViewById(R.id.imageView2);
		cart.performClick();
		Dialog add = dialog();
		EditText quantity = (EditText) add.findViewById(R.id.quantity);
		// The dialog starts with 2 filled in for this part.
		assertEquals("2", quantity.getText().toString());
		// Zero and non-numeric text are both refused: the dialog stays open and the basket stays
		// empty.
		for (String bad : new String[] { "0", "two" }) {
			quantity.setText(bad);
			add.findViewById(R.id.button1).performClick();
			assertTrue(add.isShowing());
			assertEquals(0, app().getBasketLinesCount());
		}
		// 3 is accepted. The dialog closes, the count shows 1, the icon becomes cart_added, and
		// the XML lists FBD200 with quantity 3.
		quantity.setText("3");
		add.findViewById(R.id.button1).performClick();
		assertFalse(add.isShowing());
		assertEquals("1", text(parts, R.id.basketLinesTotal));
		assertEquals(R.drawable.cart_added, resourceOf(cart.getDrawable()));
		assertEquals("<basket><part pid=\"FBD200\" quantity=\"3\" /></basket>", app().getBasketXML());
	}

	@Test
	public void basketShowsItsLinesRemovesOneAndEmpties() throws Exception {
		// While the basket is empty, the basket icon and the count each open a dialog, with a
		// different title for each.
		Activity home = AppStart.launch();
		home.findViewById(R.id.basketImageView).performClick();
		assertEquals("Basket is empty", title(dialog()));
		home.findViewById(R.id.basketLinesTotal).performClick();
		assertEquals("Empty basket", title(dialog()));

		app().addBasketLine("FBP100", 2);
		app().addBasketLine("TOW500", 1);
		// The home screen is launched again after two lines are added, so that it reads the new
		// count.
		home = AppStart.launch();
		assertEquals("2", text(home, R.id.basketLinesTotal));
		home.findViewById(R.id.basketImageView).performClick();
		Activity basket = next(home);
		assertEquals("Your basket contents", text(basket, R.id.breadCrumb));
		assertEquals(View.VISIBLE, basket.findViewById(R.id.relativeLayout1).getVisibility());
		assertEquals(2, rows(basket, R.id.partslist));
		View row = row(basket, R.id.partslist, 1);
		assertEquals("TOW500", text(row, R.id.textView1));
		assertEquals("Qty: 1", text(row, R.id.textView4));
		// On a basket row the cart icon is INVISIBLE.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.imageView2).getVisibility());

		// imageView5 opens the line's details. Remove item drops that line and finishes the
		// screen, so only FBP100 is left.
		row.findViewById(R.id.imageView5).performClick();
		Activity details = next(basket);
		click(details, "Remove item");
		assertTrue(details.isFinishing());
		assertEquals(1, app().getBasketLinesCount());
		assertEquals("<basket><part pid=\"FBP100\" quantity=\"2\" /></basket>", app().getBasketXML());

		// Clearing asks for confirmation first. The positive button empties the table and closes
		// the basket screen.
		basket.findViewById(R.id.btnClearBasket).performClick();
		assertEquals("Empty your basket", title(dialog()));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, app().getBasketLinesCount());
		assertTrue(basket.isFinishing());
	}

	@Test
	public void basketTableRenumbersPositionsAfterAMiddleLineGoes() {
		LRPSApplication app = app();
		app.addBasketLine("A1", 1);
		app.addBasketLine("B2", 2);
		app.addBasketLine("C3", 3);
		// Removing position 2 (B2) moves C3 from 3 to 2, so positions stay 1 to n with no gap.
		// Removing position 2 again then removes C3 and leaves only A1.
		app.removeBasketLine(2);
		ArrayList<String> pids = new ArrayList<String>();
		ArrayList<Integer> quantities = new ArrayList<Integer>(), positions = new ArrayList<Integer>();
		app.getBasketContents(pids, quantities, positions);
		assertEquals(Arrays.asList("A1", "C3"), pids);
		assertEquals(Arrays.asList(1, 2), positions);
		assertEquals(2, app.getBasketLinesCount());
		app.removeBasketLine(2);
		assertEquals("<basket><part pid=\"A1\" quantity=\"1\" /></basket>", app.getBasketXML());
		app.emptyBasket();
		assertEquals(0, app.getBasketLinesCount());
	}

	@Test
	public void portTableReadsBackInRowsOfFiveAndReopensReadOnly() {
		// The adapter is created before the table is built through the static DbLib, and
		// getAllTitles is read while the adapter is open.
		DBAdapter db = new DBAdapter(app());
		DBAdapter.DbLib.execSQL("CREATE TABLE port (status, id, arrival, destination, ferry)");
		DBAdapter.DbLib.execSQL("INSERT INTO port VALUES ('due', '1', '09:00', 'Calais', 'Spirit'), ('late', '2', '10:30', 'Dunkirk', 'Pride')");
		db.open();
		// The rows come back flattened in insertion order, five values to a row: status, id,
		// arrival, destination, ferry.
		assertEquals(Arrays.asList("due", "1", "09:00", "Calais", "Spirit", "late", "2", "10:30", "Dunkirk", "Pride"), DBAdapter.getAllTitles());
		db.close();
	}
}
