/*
 * Runs checkout from the country list, through the billing and delivery form, to the shipment and
 * pay screens. It also checks the orders history and the form's input rules. The static helpers
 * open the address screen for a country, type into fields by id in order, and walk billing with
 * delivery the same straight past Continue; AppScreensTest uses that last helper too. An order
 * exists as soon as the address form is accepted, and tests read orders back through
 * getOrdersHistory.
 */
package com.zalverex.lrpartsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CheckoutTest extends Screens {
	/**
	 * Opens the address screen directly, with the country in customer_country, just as the country
	 * screen's intent carries it.
	 */
	static Activity addressEntry(String country) throws Exception {
		return open(CheckoutAddressEntryActivity.class, new Intent().putExtra("customer_country", country));
	}

	/**
	 * Sets each view in ids to the value at the same index, so values must be at least as long as
	 * ids.
	 */
	static void fill(View root, int[] ids, String... values) {
		for (int i = 0; i < ids.length; i++)
			((TextView) root.findViewById(ids[i])).setText(values[i]);
	}

	/**
	 * Fills all eight billing fields with valid text. The email is a parameter so that a bad one
	 * can be tried.
	 */
	static void fillBilling(Activity entry, String email) {
		fill(entry.getWindow().getDecorView(), new int[] { R.id.billingFN, R.id.billingLN, R.id.billingAddress1, R.id.billingCity,
				R.id.billingState, R.id.billingPost, R.id.billingPhone, R.id.billingEmail },
				"Ann", "Hill", "1 Main Street", "Leeds", "Yorkshire", "LS1 1AA", "0113 000000", email);
	}

	// Billing filled, delivery the same, and on to payment.
	static Activity continueTo(String country) throws Exception {
		Activity entry = addressEntry(country);
		fillBilling(entry, "ann@example.com");
		((CheckBox) entry.findViewById(R.id.sameAsBilling)).setChecked(true);
		click(entry, "Continue");
		return entry;
	}

	@Test
	public void checkoutGoesFromCountryThroughAddressesToShipmentAndPay() throws Exception {
		Activity home = AppStart.launch();
		// With an empty basket, checkout from the menu only shows the Empty basket dialog.
		shadowOf(home).clickMenuItem(R.id.checkout);
		assertEquals("Empty basket", title(dialog()));

		app().addBasketLine("FBP100", 2);
		app().addBasketLine("TOW500", 1);
		shadowOf(home).clickMenuItem(R.id.checkout);
		Activity countries = next(home);
		ListView list = (ListView) countries.findViewById(R.id.countryList);
		assertEquals(4, list.getCount());
		// Four countries are listed, and position 2 is checked before the user picks one. Continue
		// then passes United Kingdom.
		assertEquals(2, list.getCheckedItemPosition());
		click(countries, "Continue");
		Activity entry = next(countries);
		assertEquals("Destination: United Kingdom", text(entry, R.id.billingCountry));
		fillBilling(entry, "ann@example.com");

		// Delivery address opens a dialog, and its button1 saves the six fields and closes it.
		click(entry, "Delivery address");
		Dialog delivery = dialog();
		fill(delivery.findViewById(android.R.id.content), new int[] { R.id.deliveryFN, R.id.deliveryLN, R.id.deliveryAddress1,
				R.id.deliveryCity, R.id.deliveryState, R.id.deliveryPost }, "Bob", "Hill", "2 Mill Lane", "York", "Yorkshire", "YO1 1AA");
		delivery.findViewById(R.id.button1).performClick();
		assertTrue(!delivery.isShowing());
		click(entry, "Continue");

		ArrayList<String> orders = new ArrayList<String>();
		app().getOrdersHistory(orders);
		assertEquals(1, orders.size());
		Activity shipment = next(entry);
		assertEquals("Parcelforce", text(shipment, R.id.radio0));
		assertEquals("TNT", text(shipment, R.id.radio1));
		// Worked total: the basket's 194.00 plus 7.50 shipment is 201.50, and 20% VAT on that
		// gives 241.80.
		assertEquals("\u00A3 194.00", text(shipment, R.id.basketCharge));
		assertEquals("\u00A3 7.50", text(shipment, R.id.shipmentCharge));
		assertEquals("20.00 %", text(shipment, R.id.vatCharge));
		assertEquals("\u00A3 241.80", text(shipment, R.id.orderTotal));

		// Insurance makes the subtotal 204.00, and 204.00 × 1.2 is 244.80. Uninsure puts insurance
		// back to 0.00.
		click(shipment, "Add 2.50");
		assertEquals("\u00A3 2.50", text(shipment, R.id.shipmentInsurance));
		assertEquals("\u00A3 244.80", text(shipment, R.id.orderTotal));
		click(shipment, "Uninsure");
		assertEquals("\u00A3 0.00", text(shipment, R.id.shipmentInsurance));
		assertEquals("\u00A3 241.80", text(shipment, R.id.orderTotal));

		// find() is used instead of click() so that the test can check no intent has started
		// before settle().
		find(shipment.getWindow().getDecorView(), "Pay").performClick();
		assertNull(started(shipment)); // the server is asked off the UI thread
		settle();
		Intent pay = started(shipment);
		assertEquals(GenericWebViewActivity.class.getName(), pay.getComponent().getClassName());
		// The pay url carries the order number from the history and the total to two decimals.
		assertEquals("https://www.vehicle-spares.example/en/pay.php?ono=" + orders.get(0) + "&amount=241.80", pay.getStringExtra("url"));
		// The other carrier costs more: 247.20 / 1.2 is 206.00, so its charge is 12.00 against
		// 7.50.
		click(shipment, "TNT");
		assertEquals("\u00A3 247.20", text(shipment, R.id.orderTotal));
	}

	@Test
	public void vatIsNotAddedWhereTheCountryHasNone() throws Exception {
		app().addBasketLine("TOW500", 1);
		// TOW500 alone goes to a country with no VAT, so the total is the basket plus shipment
		// with nothing added.
		Activity shipment = next(continueTo("United States"));
		assertEquals("0.00 %", text(shipment, R.id.vatCharge));
		assertEquals("\u00A3 180.00", text(shipment, R.id.orderTotal));
		click(shipment, "Pay"); // the shipment's name has a space
		assertTrue(started(shipment).getStringExtra("url").endsWith("&amount=180.00"));
	}

	@Test
	public void customCarriageShowsTheQuoteMessageThenGoesHomeWithAnEmptyBasket() throws Exception {
		app().addBasketLine("TOW500", 1);
		// With no standard shipment, the form shows a quote dialog instead of moving on. Its
		// positive button empties the basket, goes home with hidetip set, and finishes the form.
		Activity entry = continueTo("Australia");
		assertEquals("Custom carriage required", title(dialog()));
		assertTrue(message(dialog()).startsWith("We have no standard shipment to Australia, so carriage needs a quote."));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		Intent home = started(entry);
		assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("hidetip", false));
		assertEquals(0, app().getBasketLinesCount());
		assertTrue(entry.isFinishing());
	}

	@Test
	public void ordersShowLinesTotalAndStatusWithPayLinks() throws Exception {
		app().addBasketLine("TOW500", 1);
		// The quote dialog is left unanswered here, so the basket still holds TOW500 when FBP100
		// is added. The second order therefore has two lines totalling 194.00.
		continueTo("Australia");
		app().addBasketLine("FBP100", 2);
		started(continueTo("United Kingdom")); // the shipment screen is not opened here
		ArrayList<String> numbers = new ArrayList<String>();
		app().getOrdersHistory(numbers);

		// Built with a controller so that it can be paused, stopped and restarted later.
		ActivityController<OrdersHistoryLayout> history = Robolectric.buildActivity(OrdersHistoryLayout.class, new Intent()).setup();
		settle();
		Activity orders = history.get();
		assertEquals(2, rows(orders, R.id.listOrders));
		View pending = row(orders, R.id.listOrders, 0);
		assertEquals(numbers.get(0), text(pending, R.id.orderNo));
		assertTrue(text(pending, R.id.orderDescription).startsWith("2 line(s) on "));
		assertEquals("194.00", text(pending, R.id.orderTotal));
		CharSequence link = ((TextView) pending.findViewById(R.id.TextView1)).getText();
		// A pending order's status is a pay link drawn with one underline span. The quote order
		// shows plain text.
		assertEquals(1, ((Spanned) link).getSpans(0, link.length(), UnderlineSpan.class).length);
		assertEquals("Awaiting quote", text(row(orders, R.id.listOrders, 1), R.id.TextView1));

		pending.findViewById(R.id.TextView1).performClick();
		assertNull(started(orders)); // the server is asked off the UI thread
		settle();
		assertTrue(started(orders).getStringExtra("url").contains("ono=" + numbers.get(0)));
		// Tapping the other order's row starts a page for that order's own number.
		tap(orders, R.id.listOrders, 1);
		assertTrue(started(orders).getStringExtra("url").contains("ono=" + numbers.get(1)));

		// Coming back reloads the orders off the UI thread, under the progress dialog.
		history.pause().stop().restart();
		assertTrue(dialog().isShowing());
		settle();
		assertFalse(dialog().isShowing());
		assertEquals(2, rows(orders, R.id.listOrders));
	}

	@Test
	public void billingFormRefusesAnEmptyRequiredFieldABadEmailAndNoDeliveryAddress() throws Exception {
		// The form refuses three cases, each with Input error and no next screen: a blank city, a
		// shortened email, and delivery not set to same-as-billing with no delivery address saved.
		Activity entry = addressEntry("United Kingdom");
		fillBilling(entry, "ann@example.com");
		((TextView) entry.findViewById(R.id.billingCity)).setText(" ");
		click(entry, "Continue");
		assertEquals("Input error", title(dialog()));
		dialog().dismiss();

		fillBilling(entry, "ann@example");
		click(entry, "Continue");
		assertEquals("Input error", title(dialog()));
		dialog().dismiss();

		fillBilling(entry, "ann@example.com"); // not the same as billing, and no delivery address saved
		click(entry, "Continue");
		assertEquals("Input error", title(dialog()));
		assertNull(started(entry));
	}

	@Test
	public void aSavedCountryIsPreselectedOverTheServersChoice() throws Exception {
		// Tapping row 1 saves that choice. A fresh country screen then checks row 1 instead of its
		// default and passes France on.
		Activity countries = open(CheckoutSelectCountryActivity.class, new Intent());
		tap(countries, R.id.countryList, 1);
		countries = open(CheckoutSelectCountryActivity.class, new Intent());
		assertEquals(1, ((ListView) countries.findViewById(R.id.countryList)).getCheckedItemPosition());
		click(countries, "Continue");
		assertEquals("France", started(countries).getStringExtra("customer_country"));
	}
}
