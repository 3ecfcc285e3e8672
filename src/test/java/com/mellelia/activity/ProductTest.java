/*
 * Covers the screens reached from a search. These are the grid and its column switch, the detail
 * page with its VAT-inclusive price, availability and image, and the quantity steppers that feed
 * the cart stored in the config file. The static helpers are shared with other tests: cart reads
 * the stored cart back through Utility, and row builds one grid cell straight from the adapter so
 * its buttons can be clicked. Several tests rebuild an activity from the previous one's intent to
 * see what is kept across starts, and idle lets posted and background work finish before
 * asserting.
 */
package com.mellelia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellelia.database.CartItem;
import com.mellelia.database.Products;
import com.mellelia.utils.BadgeDrawable;
import com.mellelia.utils.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;

public class ProductTest extends AppTest {

	/**
	 * Reads the persisted cart, so assertions see what was stored rather than what a screen holds.
	 */
	static ArrayList<CartItem> cart(Context context) throws Exception {
		return new Utility().getCartList(context, "mellelia_config");
	}

	static View row(Product_grid grid, int position) {
		GridView gridView = (GridView) grid.findViewById(R.id.list_grid);
		// Passing null as convertView asks the adapter for a new cell rather than a recycled one.
		// Two calls for the same position therefore give separate views bound to the same item.
		return gridView.getAdapter().getView(position, null, gridView);
	}

	/**
	 * The qualifiers give a 1280dp-wide landscape screen. On it, the grid starts at one column and
	 * change_view makes three.
	 */
	@Test
	@Config(qualifiers = "w1280dp-h800dp-land")
	public void gridSwitchesToColumnsAndKeepsTheCountForTheNextStart() throws Exception {
		Scan scan = login("demo", "demo", R.id.languageIt);
		Product_grid grid = SearchTest.search(scan, "tazza");
		GridView gridView = (GridView) grid.findViewById(R.id.list_grid);
		assertEquals(1, gridView.getNumColumns());

		grid.onOptionsItemSelected(new RoboMenuItem(R.id.change_view));
		idle(100);
		assertEquals(3, gridView.getNumColumns());
		// A new grid built from the same intent starts with the three columns saved by the switch.
		Product_grid again = loaded(Robolectric.buildActivity(Product_grid.class, grid.getIntent()).setup().get());
		idle(100);
		assertEquals(3, ((GridView) again.findViewById(R.id.list_grid)).getNumColumns());

		again.onOptionsItemSelected(new RoboMenuItem(R.id.change_view));
		// Switching back stores "1", so the count is kept as a string and toggles between 1 and 3.
		assertEquals("1", new Utility().getStringParameterFromConfigFile(again, "mellelia_config", "gridColumnNumber"));
	}

	@Test
	public void detailShowsDescriptionPriceWithVatAvailabilityAndImage() throws Exception {
		Scan scan = login("demo", "demo", R.id.languageIt);
		scan.onOptionsItemSelected(new RoboMenuItem(R.id.profile));
		Profile profile = next(scan, Profile.class);
		// This 22% VAT is the one the detail price below includes.
		type(profile, R.id.vatValue, "22");

		Product_grid grid = SearchTest.search(scan, "tazza");
		GridView gridView = (GridView) grid.findViewById(R.id.list_grid);
		// performItemClick needs a view, so a built cell for position 0 serves.
		gridView.performItemClick(row(grid, 0), 0, 0);
		Product_detail detail = next(grid, Product_detail.class);
		// The availability text, colour and stock count come from the server's reply, so the
		// looper is idled long enough for it to arrive.
		idle(1500);

		assertEquals("TC100", text(detail, R.id.productDetailTitle));
		assertEquals("Tazza da tè\nPorcellana bianca", text(detail, R.id.productDetailDescription));
		// Worked example: 4.50, the TC100 price in the English search, times 1.22 for the 22% VAT
		// gives 5.49.
		assertEquals("\u20ac 5.49", text(detail, R.id.productDetailPriceValue));
		assertEquals("Disponibile", text(detail, R.id.productDetailAvailability));
		assertEquals(detail.getResources().getColor(R.color.green), ((TextView) detail.findViewById(R.id.productDetailAvailability)).getCurrentTextColor());
		// The stock count row is shown and holds the quantity the server reported.
		assertEquals("25", text(detail, R.id.productDetailNumberItems));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.items_number_layout).getVisibility());

		// the picture opens only on Wi-Fi
		click(detail, R.id.productImage);
		// Without Wi-Fi the image tap only shows this toast and opens nothing.
		assertEquals(detail.getString(R.string.imgDetailWifi), lastToast());
		ConnectivityManager connectivity = (ConnectivityManager) detail.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With Wi-Fi marked connected, the same tap opens ImageDetail with the product passed as
		// the "product" extra.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		click(detail, R.id.productImage);
		ImageDetail image = next(detail, ImageDetail.class);
		assertEquals("TC100", ((Products) image.getIntent().getSerializableExtra("product")).getProductCode());
		idle(1500);
		// A non-null drawable after idling shows the image was fetched and set.
		assertNotNull(((ImageView) image.findViewById(R.id.productImage)).getDrawable());
	}

	@Test
	public void quantitiesStepByPackAndAddToTheCart() throws Exception {
		Scan scan = login("demo", "demo", R.id.languageEn);
		Product_grid grid = SearchTest.search(scan, "tea");

		// grid: CS300 is sold in packs of 6
		View spoon = row(grid, 0);
		// Each tap adds one pack of 6, so two taps give 12, and one subtraction brings it back to
		// 6.
		spoon.findViewById(R.id.addQta).performClick();
		spoon.findViewById(R.id.addQta).performClick();
		assertEquals("12", text(spoon, R.id.qta));
		spoon.findViewById(R.id.subQta).performClick();
		assertEquals("6", text(spoon, R.id.qta));
		spoon.findViewById(R.id.addToCart).performClick();
		assertEquals(grid.getString(R.string.productAddToCartOk), lastToast());
		// A successful add resets the row to 0, so a second add with nothing chosen is refused
		// with noProductQuantity.
		assertEquals("0", text(spoon, R.id.qta));
		spoon.findViewById(R.id.addToCart).performClick();
		assertEquals(grid.getString(R.string.noProductQuantity), lastToast());

		// "all in cart" takes the temporary quantities of the rows
		View cup = row(grid, 1);
		// The cup and the pot step by 1, leaving temporary quantities of 2 and 1 that are not in
		// the cart yet.
		cup.findViewById(R.id.addQta).performClick();
		cup.findViewById(R.id.addQta).performClick();
		View pot = row(grid, 2);
		pot.findViewById(R.id.addQta).performClick();
		// shown again, the grid keeps them
		grid = loaded(Robolectric.buildActivity(Product_grid.class, grid.getIntent()).setup().get());
		assertEquals("2", text(row(grid, 1), R.id.qta));
		assertEquals("1", text(row(grid, 2), R.id.qta));
		grid.onOptionsItemSelected(new RoboMenuItem(R.id.allInCart));
		ArrayList<CartItem> cart = cart(grid);
		// The three entries are CS300 from the earlier add plus TC100 and TP200 from allInCart.
		assertEquals(3, cart.size());
		assertEquals("2", new Utility().getProductQuantityInCart(grid, "mellelia_config", "TC100"));
		assertEquals("1", new Utility().getProductQuantityInCart(grid, "mellelia_config", "TP200"));

		// list row
		Intent intent = new Intent(grid.getIntent()).setClass(grid, Product_list.class);
		// The same search shown as a list, built by re-targeting the grid's intent to
		// Product_list.
		Product_list list = loaded(Robolectric.buildActivity(Product_list.class, intent).setup().get());
		ListView listView = list.getListView();
		// Position 2 is TP200, and its row shows the 1 chosen on the grid, so both screens read
		// the same temporary quantity.
		View listRow = listView.getAdapter().getView(2, null, listView);
		assertEquals("1", text(listRow, R.id.qta));
		listRow.findViewById(R.id.addQta).performClick();
		listRow.findViewById(R.id.addToCart).performClick();
		// Worked example: 1 already in the cart plus the row's 1+1 gives 3.
		assertEquals("3", new Utility().getProductQuantityInCart(grid, "mellelia_config", "TP200"));

		// detail of the pack product
		list.getListView().performItemClick(listRow, 0, 0);
		Product_detail detail = next(list, Product_detail.class);
		assertEquals("6", text(detail, R.id.unitPackItem));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.unit_pack_layout).getVisibility());
		click(detail, R.id.addQta);
		click(detail, R.id.addQta);
		assertEquals("12", text(detail, R.id.qta));
		click(detail, R.id.addToCart);
		// Worked example: two packs of 6 give 12, added to the 6 already in the cart for 18.
		assertEquals("18", new Utility().getProductQuantityInCart(grid, "mellelia_config", "CS300"));

		// the badge on the cart icon
		Menu menu = new RoboMenu(detail);
		detail.onCreateOptionsMenu(menu);
		// The cart icon is a layer drawable whose badge layer is a BadgeDrawable.
		assertTrue(((LayerDrawable) menu.findItem(R.id.action_cart).getIcon()).findDrawableByLayerId(R.id.ic_badge) instanceof BadgeDrawable);
		// The count sums quantities, not entries: 18 + 2 + 3 = 23.
		assertEquals("23", new Utility().getCartProductsNumber(detail, "mellelia_config"));
	}

	@Test
	public void allInCartClearsTheShownRowsOnlyOnceTheyAreInTheCart() throws Exception {
		Scan scan = login("demo", "demo", R.id.languageEn);
		Product_grid grid = SearchTest.search(scan, "tea");
		GridView gridView = (GridView) grid.findViewById(R.id.list_grid);
		// the first row scrolled just out of sight: the tea cup is the first child
		gridView.scrollListBy(gridView.getChildAt(0).getHeight() + 1);
		View cup = gridView.getChildAt(0);
		assertEquals("TC100", text(cup, R.id.topText));
		// These taps act on a cell the grid really laid out, unlike row(), so later reads of this
		// view show what the screen shows.
		cup.findViewById(R.id.addQta).performClick();
		cup.findViewById(R.id.addQta).performClick();

		// a stored cart that can't be read: nothing is added and the chosen quantity stays
		new Utility().setParameterToConfigFile(grid, "mellelia_config", "cart", "corrupt");
		grid.onOptionsItemSelected(new RoboMenuItem(R.id.allInCart));
		assertTrue(lastToast().startsWith("Error:"));
		assertEquals("2", text(cup, R.id.qta));

		// With an empty stored cart the add succeeds. The cup's 2 reaches the cart, and only then
		// is the shown row reset to 0.
		new Utility().setParameterToConfigFile(grid, "mellelia_config", "cart", "");
		grid.onOptionsItemSelected(new RoboMenuItem(R.id.allInCart));
		assertEquals("2", new Utility().getProductQuantityInCart(grid, "mellelia_config", "TC100"));
		assertEquals("0", text(cup, R.id.qta));
	}
}
