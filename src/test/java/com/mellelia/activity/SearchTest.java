/*
 * Checks how Scan turns typed text, a scanned barcode or a package code into the results shown on
 * Product_grid or Product_list. The static helpers are also used by the other test classes. search
 * types into Scan, presses the search button and returns the grid it started. codes reads the top
 * text of every cell in adapter order. A barcode is typed into the ActivityCapture screen, and its
 * result is handed back to Scan by hand. The server's search log is read to see that a search was
 * recorded.
 */
package com.mellelia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;

import com.manateeworks.cameraDemo.ActivityCapture;
import com.mellelia.database.Products;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class SearchTest extends AppTest {

	static List<String> codes(Product_grid grid) {
		GridView gridView = (GridView) grid.findViewById(R.id.list_grid);
		List<String> codes = new ArrayList<String>();
		// The loop is bounded by the adapter count, so cells that are off screen are read too.
		for (int i = 0; i < gridView.getAdapter().getCount(); i++)
			codes.add(text(gridView.getAdapter().getView(i, null, gridView), R.id.topText));
		return codes;
	}

	static Product_grid search(Scan scan, String text) throws Exception {
		type(scan, R.id.searchProductByText, text);
		click(scan, R.id.searchBtn);
		return loaded(next(scan, Product_grid.class));
	}

	@Test
	public void textSearchListsTheUsersProductsInTheChosenLanguageAndIsLogged() throws Exception {
		Scan scan = login("demo", "demo", R.id.languageEn);
		type(scan, R.id.searchProductByText, "te");
		click(scan, R.id.searchBtn);
		// The two-letter text is refused with no_text_inserted, while the three-letter 'tea' below
		// is searched.
		assertEquals(scan.getString(R.string.no_text_inserted), lastToast());

		Product_grid grid = search(scan, "tea");

		// FK400 is a tea fork too, but outside the user's areas and price list
		assertEquals(List.of("CS300", "TC100", "TP200"), codes(grid));
		GridView gridView = (GridView) grid.findViewById(R.id.list_grid);
		android.view.View row = gridView.getAdapter().getView(1, null, gridView);
		// Cell 1 is TC100, shown with its two-line English description and its English price.
		assertEquals("Tea cup\nWhite porcelain", text(row, R.id.middleText));
		assertEquals("\u20ac 4.50", text(row, R.id.bottomText));
		// The server appends login;text;package for each search, so the trailing 0 is the package
		// value sent for a plain text search.
		assertTrue(Files.readAllLines(SERVER_OUT.toPath().resolve("search.log")).contains("DEMO;tea;0"));
	}

	@Test
	public void barcodeAndPackageSearch() throws Exception {
		Scan scan = login("demo", "demo", R.id.languageIt);
		click(scan, R.id.scan_button);
		ActivityCapture capture = next(scan, ActivityCapture.class);
		// android.R.id.edit and button1 are the code field and the OK button of the capture
		// screen.
		type(capture, android.R.id.edit, "8001234567891");
		click(capture, android.R.id.button1);
		Intent captureIntent = capture.getIntent();
		// Robolectric does not deliver the result on its own, so Scan receives the capture
		// screen's result code and intent through receiveResult.
		shadowOf(scan).receiveResult(captureIntent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		Product_grid grid = loaded(next(scan, Product_grid.class));
		assertEquals(List.of("TP200"), codes(grid));

		// package search: the package code ends in the barcode, and its quantity is proposed
		((CheckBox) scan.findViewById(R.id.packageSearch)).setChecked(true);
		// The result is built by hand here, without opening the capture screen again.
		shadowOf(scan).receiveResult(captureIntent, Activity.RESULT_OK, new Intent().putExtra("scanResult", "8001234567892"));
		grid = loaded(next(scan, Product_grid.class));
		assertEquals(List.of("CS300"), codes(grid));
		GridView gridView = (GridView) grid.findViewById(R.id.list_grid);
		// The grid proposes the package quantity, 12, in the row's quantity field.
		assertEquals("12", text(gridView.getAdapter().getView(0, null, gridView), R.id.qta));

		// typed package code, then a short code padded with zeros to 13 digits
		assertEquals(List.of("TC100"), codes(search(scan, "CT6")));
		assertEquals(List.of("TP200"), codes(search(scan, "12345")));

		// back from the reader without a code
		shadowOf(scan).receiveResult(captureIntent, Activity.RESULT_CANCELED, null);
		assertEquals(scan.getString(R.string.no_scan_data), lastToast());
	}

	@Test
	public void productListShowsTheSearchAsRows() throws Exception {
		Scan scan = login("demo", "demo", R.id.languageDe);
		// The list is started directly with the three extras the search passes on: searchText,
		// user and configFileName.
		Intent intent = new Intent(scan, Product_list.class).putExtra("searchText", "tee")
				.putExtra("user", scan.getIntent().getSerializableExtra("user")).putExtra("configFileName", "mellelia_config");
		Product_list list = loaded(Robolectric.buildActivity(Product_list.class, intent).setup().get());
		ListView listView = list.getListView();
		assertEquals(3, listView.getCount());
		assertEquals("Teetasse\nWeißes Porzellan", ((Products) listView.getItemAtPosition(1)).getDescriptionForUser());
		// The counter ends with the hit count and the quoted text, here ": 3 " then the searchFor
		// word and 'tee'.
		assertTrue(text(list, R.id.elementNumber).endsWith(": 3 " + list.getString(R.string.searchFor) + " 'tee'"));

		list.onOptionsItemSelected(new RoboMenuItem(R.id.barcodeSearch));
		// barcodeSearch goes back to Scan and passes on the config file name.
		assertEquals("mellelia_config", next(list, Scan.class).getIntent().getStringExtra("configFileName"));
	}

	@Test
	public void aSearchThatFailsLetsGoOfTheWaitDialog() throws Exception {
		// a size in inches leaves a quote open, which the full-text query refuses
		Scan scan = login("demo", "demo", R.id.languageEn);
		type(scan, R.id.searchProductByText, "tea 5\"");
		click(scan, R.id.searchBtn);
		// The grid still starts, even though its query fails.
		Product_grid grid = next(scan, Product_grid.class);
		idle(500);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Product_list runs the same failing search and must also close its wait dialog.
		Robolectric.buildActivity(Product_list.class, new Intent(grid.getIntent()).setClass(grid, Product_list.class)).setup();
		idle(500);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
