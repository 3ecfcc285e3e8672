/*
 * Robolectric tests of the cart, saved orders and order sending, each starting with a login as
 * demo in English. fillCart puts six spoons and two cups in the cart from a search. Helper methods
 * press dialog buttons and fill the note dialog, idling the main looper so that posted work runs.
 * The tests compare screen texts with what the config file holds through Utility. They also check
 * how unreadable stored values are handled, and what an order send uploads and mails.
 */
package com.mellelia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.app.ListActivity;
import android.widget.ListView;

import com.mellelia.database.SavedCartItem;
import com.mellelia.utils.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class CartTest extends AppTest {

	/**
	 * Reads and writes the same "mellelia_config" file that the app uses.
	 */
	private Utility utility = new Utility();

	/** Six tea spoons (one pack) and two tea cups from the grid, then the cart screen. */
	static Cart fillCart(Scan scan) throws Exception {
		Product_grid grid = SearchTest.search(scan, "tea");
		View spoon = ProductTest.row(grid, 0);
		// One addQta click on the spoon row adds one pack, which the cart later shows as 6 pieces.
		spoon.findViewById(R.id.addQta).performClick();
		spoon.findViewById(R.id.addToCart).performClick();
		View cup = ProductTest.row(grid, 1);
		cup.findViewById(R.id.addQta).performClick();
		cup.findViewById(R.id.addQta).performClick();
		cup.findViewById(R.id.addToCart).performClick();
		grid.onOptionsItemSelected(new RoboMenuItem(R.id.action_cart));
		// The cart menu item starts Cart, and next() builds and resumes it from that intent.
		return loaded(next(grid, Cart.class));
	}

	static View row(ListActivity list, int position) {
		ListView listView = list.getListView();
		// Asks the adapter for a fresh row view, so clicks act on the adapter's data rather than
		// on a view already on screen.
		return listView.getAdapter().getView(position, null, listView);
	}

	static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling lets the work posted by the button's listener finish before the test checks
		// results.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Types the note into the latest dialog's text field and confirms it. */
	static void note(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void cartChangesQuantitiesDeletesRowsAndEmpties() throws Exception {
		Cart cart = fillCart(login("demo", "demo", R.id.languageEn));
		// 6 spoon pieces plus 2 cups give 8 products; 16.20 is 7.20 for the spoons (6 × 1.20) plus
		// 9.00 for the two cups.
		assertEquals("8", text(cart, R.id.elementNumber));
		assertEquals("16.20", text(cart, R.id.cartTotal));

		View spoon = row(cart, 0);
		spoon.findViewById(R.id.addQta).performClick();
		// One more pack makes 12 pieces and adds 7.20 to the total: 16.20 + 7.20 = 23.40. The
		// stored quantity for CS300 follows.
		assertEquals("12", text(spoon, R.id.qta));
		assertEquals("23.40", text(cart, R.id.cartTotal));
		assertEquals("12", utility.getProductQuantityInCart(cart, "mellelia_config", "CS300"));
		spoon.findViewById(R.id.subQta).performClick();
		spoon.findViewById(R.id.subQta).performClick();
		// After two subtractions the row is expected to show 6 pieces.
		assertEquals("6", text(spoon, R.id.qta));

		// Row 1 holds the cups; confirming the deletion leaves the 6 spoons as the only cart
		// entry.
		row(cart, 1).findViewById(R.id.delete_item).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("6", text(cart, R.id.elementNumber));
		assertEquals(1, utility.getCartList(cart, "mellelia_config").size());

		// Emptying the cart also waits for a confirmation in a dialog.
		cart.onOptionsItemSelected(new RoboMenuItem(R.id.emptyCart));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(utility.getCartList(cart, "mellelia_config").isEmpty());
	}

	@Test
	public void savedOrdersAreListedDeletedAndRestored() throws Exception {
		Scan scan = login("demo", "demo", R.id.languageEn);
		Cart cart = fillCart(scan);
		// Saving asks for a note, then empties the cart and starts a new Cart screen.
		click(cart, R.id.saveCartBtn);
		note("first order");
		assertTrue(utility.getCartList(cart, "mellelia_config").isEmpty());
		Cart empty = loaded(next(cart, Cart.class));
		// Saving an empty cart only shows the noCartElements toast.
		click(empty, R.id.saveCartBtn);
		assertEquals(empty.getString(R.string.noCartElements), lastToast());
		cart = fillCart(scan);
		click(cart, R.id.saveCartBtn);
		note("second order");

		cart.onOptionsItemSelected(new RoboMenuItem(R.id.savedCarts));
		SavedCarts saved = loaded(next(cart, SavedCarts.class));
		// Both orders are listed; the first row shows its note, its 8 products and 16.20.
		assertEquals("2", text(saved, R.id.elementNumber).trim());
		View first = row(saved, 0);
		assertEquals("first order", text(first, R.id.description));
		assertEquals(saved.getString(R.string.productNumber) + " 8", text(first, R.id.elementNumber));
		assertEquals(saved.getString(R.string.savedCartTotal) + " 16.20", text(first, R.id.price));

		// Deleting the first order leaves only the second one in storage.
		first.findViewById(R.id.delete_item).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		List<SavedCartItem> orders = utility.getSavedCartList(saved, "mellelia_config");
		assertEquals(1, orders.size());
		assertEquals("second order", orders.get(0).getDescription());

		// Restoring puts the order's 8 products back in the cart and removes the order from
		// storage; idle gives the background work time to finish.
		row(saved, 0).findViewById(R.id.restore_cart).performClick();
		idle(100);
		assertEquals("8", utility.getCartProductsNumber(saved, "mellelia_config"));
		assertTrue(utility.getSavedCartList(saved, "mellelia_config").isEmpty());
	}

	@Test
	public void unreadableStoredValuesEndTheWaitAndLoseNothing() throws Exception {
		Scan scan = login("demo", "demo", R.id.languageEn);
		Cart cart = fillCart(scan);
		// With an unreadable orders list, saving fails without overwriting the list or touching
		// the cart.
		utility.setParameterToConfigFile(cart, "mellelia_config", "myOrdersList", "unreadable");
		click(cart, R.id.saveCartBtn);
		note("order");
		assertEquals("unreadable", utility.getStringParameterFromConfigFile(cart, "mellelia_config", "myOrdersList"));
		assertEquals("8", utility.getCartProductsNumber(cart, "mellelia_config"));
		cart = loaded(next(cart, Cart.class));
		cart.onOptionsItemSelected(new RoboMenuItem(R.id.savedCarts));
		SavedCarts saved = loaded(next(cart, SavedCarts.class));
		// The saved-orders screen then loads 0 orders and closes its loading dialog.
		assertEquals("0", text(saved, R.id.elementNumber).trim());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		utility.setParameterToConfigFile(cart, "mellelia_config", "myOrdersList", "");
		click(cart, R.id.saveCartBtn);
		note("order");
		// With a valid order stored but an unreadable cart, restoring shows addToCartError and
		// keeps the order.
		utility.setParameterToConfigFile(cart, "mellelia_config", "cart", "unreadable");
		saved = loaded(Robolectric.buildActivity(SavedCarts.class, saved.getIntent()).setup().get());
		row(saved, 0).findViewById(R.id.restore_cart).performClick();
		idle(100);
		assertEquals(saved.getString(R.string.addToCartError), lastToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, utility.getSavedCartList(saved, "mellelia_config").size());

		// A new Cart screen on the unreadable cart shows 0 products, the literal error toast and
		// no open dialog.
		cart = loaded(Robolectric.buildActivity(Cart.class, cart.getIntent()).setup().get());
		assertEquals("0", text(cart, R.id.elementNumber));
		assertEquals("Impossibile reperire dati dal carrello", lastToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void sendingUploadsTheCsvMailsTheXlsAndRecordsTheOrder() throws Exception {
		Scan scan = login("demo", "demo", R.id.languageEn);
		scan.onOptionsItemSelected(new RoboMenuItem(R.id.profile));
		// The profile screen is kept so that its checkboxes can be changed later in the test.
		Profile profile = next(scan, Profile.class);
		type(profile, R.id.emailValue, "orders@shop.example");
		Cart cart = fillCart(scan);
		click(cart, R.id.confirmCartBtn);
		idle(1000);
		// the server's catalogue is newer: the send goes on only after Yes
		answer(DialogInterface.BUTTON_POSITIVE);
		// With neither send option checked, the send stops with the sendCartNoPermission toast.
		assertEquals(cart.getString(R.string.sendCartNoPermission), lastToast());

		((CheckBox) profile.findViewById(R.id.sendCartToPortal)).setChecked(true);
		((CheckBox) profile.findViewById(R.id.sendCartToEmail)).setChecked(true);
		File uploads = new File(SERVER_OUT, "uploads/DEMO");
		// Counted before sending, so that exactly one new upload can be expected afterwards.
		File[] before = uploads.listFiles();
		click(cart, R.id.confirmCartBtn);
		idle(1000);
		// Two confirmations come before the note dialog, with idles to let the network work run.
		answer(DialogInterface.BUTTON_POSITIVE);
		answer(DialogInterface.BUTTON_POSITIVE);
		note("urgent");
		idle(2000);

		assertEquals(cart.getString(R.string.sendCartB2BOk), lastToast());
		File[] after = uploads.listFiles();
		assertEquals((before == null ? 0 : before.length) + 1, after.length);
		// The newest file by modification time is the upload from this send.
		File csv = after[0];
		for (File file : after)
			if (file.lastModified() > csv.lastModified())
				csv = file;
		List<String> lines = Files.readAllLines(csv.toPath());
		assertEquals(2, lines.size());
		// The first line ends with the note, product code, description, pieces, unit price, pieces
		// again and line total: 6 × 1.20 = 7.20.
		assertTrue(lines.get(0).endsWith(";urgent;CS300;Tea spoonSteel;6;1.20;6;7.20"));

		// The mail goes through a chooser; its wrapped intent is addressed to the address typed in
		// the profile and attaches a file from the app's content provider.
		Intent chooser = shadowOf(cart).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("orders@shop.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		Uri xls = email.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.mellelia.activity.provider", xls.getAuthority());
		InputStream in = cart.getContentResolver().openInputStream(xls);
		// Reads the attachment through the content resolver and checks its first byte.
		assertEquals(0xD0, in.read());
		in.close();

		ArrayList<SavedCartItem> orders = utility.getSavedCartList(cart, "mellelia_config");
		assertEquals(1, orders.size());
		// The sent order is stored with sended set, and the cart is left empty.
		assertTrue(orders.get(0).isSended());
		assertFalse(utility.getCartList(cart, "mellelia_config").size() > 0);
	}
}
