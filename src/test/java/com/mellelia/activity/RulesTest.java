/*
 * Calls DataBaseHelper and Utility directly, after a demo login has built the local database. It
 * covers the word rules of the full-text search, the checks on update zip files before any
 * catalogue change, and how prices are written in the Excel export of a cart.
 */
package com.mellelia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.mellelia.database.CartItem;
import com.mellelia.database.DataBaseHelper;
import com.mellelia.database.Products;
import com.mellelia.database.Users;
import com.mellelia.utils.Utility;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules and error paths under the screens: search terms, package codes, update files, exports. */
public class RulesTest extends AppTest {

	/**
	 * JUnit makes a new test instance for each method, so this Utility is not shared between
	 * tests.
	 */
	private Utility utility = new Utility();

	@Test
	public void searchWordsArePrefixesAndPackageCodesNeedTheSeparator() throws Exception {
		Scan scan = login("demo", "demo", R.id.languageEn);
		DataBaseHelper dbHelper = new DataBaseHelper(scan);
		dbHelper.setConfigFileName("mellelia_config");
		Users user = dbHelper.findUser("demo", "demo");
		// Keeps the connection held before the search, to check that findProductByTxt closes it;
		// callers must not reuse it afterwards.
		SQLiteDatabase previous = dbHelper.getMyDataBase();

		// a hyphen splits words, and every word must match the start of one
		ArrayList<Products> found = dbHelper.findProductByTxt("tea-sp", user, false);
		assertFalse(previous.isOpen());
		// Both words, tea and sp, must match word starts, and CS300 is the one product that does.
		assertEquals(1, found.size());
		assertEquals("CS300", found.get(0).getProductCode());
		// Words are combined so that all of them must match the same product; two words from
		// different products find nothing.
		assertTrue(dbHelper.findProductByTxt("cup pot", user, false).isEmpty());
		// "CT" is not a whole package code, nor a barcode once padded
		assertTrue(dbHelper.findProductByTxt("CT", user, true).isEmpty());
	}

	@Test
	public void updateFilesAreCheckedBeforeTheCatalogueIsTouched() throws Exception {
		Scan scan = login("demo", "demo", R.id.languageEn);
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		DataBaseHelper dbHelper = new DataBaseHelper(scan);
		// An update file name that does not exist makes updateDb throw with the noUpdateFileExists
		// text.
		dbHelper.dbFileUpdate = "missing.zip";
		try {
			utility.updateDb(scan, dbHelper);
			fail();
		} catch (Exception e) {
			assertEquals(scan.getString(R.string.noUpdateFileExists), e.getMessage());
		}

		// an entry that would land outside the download folder is refused
		File zip = new File(downloads, "evil.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("../evil.db"));
		out.write(1);
		out.close();
		try {
			utility.unpackZip(downloads.getPath(), "/evil.zip");
			fail();
		} catch (IOException e) {
			assertFalse(new File(downloads.getParentFile(), "evil.db").exists());
		}
		// The installed catalogue is still at version 1, so neither failure touched it.
		assertEquals(1, dbHelper.getReadableDatabase().getVersion());
	}

	@Test
	public void exportedPricesAreRoundedToTheCent() throws Exception {
		Scan scan = login("demo", "demo", R.id.languageEn);
		DataBaseHelper dbHelper = new DataBaseHelper(scan);
		Users user = dbHelper.findUser("demo", "demo");
		// a product no longer in the catalogue keeps the data stored in the cart
		Products tray = new Products();
		tray.setBarcode("8009999999999");
		tray.setProductCode("TR900");
		tray.setDescriptionForUser("Tray");
		// 2.3f has no exact binary form, yet the export must write 2.3, not a longer float
		// expansion.
		tray.setPriceForUser(2.3f);
		CartItem item = new CartItem();
		item.setProduct(tray);
		item.setQta(1);
		ArrayList<CartItem> cart = new ArrayList<CartItem>();
		cart.add(item);
		utility.setCartList(scan, "mellelia_config", cart);

		File xls = utility.transformCartToXls(scan, "mellelia_config", "", user, dbHelper);
		HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(xls));
		// With quantity 1, both price columns, 5 and 7, must read 2.3 as text.
		assertEquals("2.3", workbook.getSheetAt(0).getRow(1).getCell(5).getStringCellValue());
		assertEquals("2.3", workbook.getSheetAt(0).getRow(1).getCell(7).getStringCellValue());
		workbook.close();
	}
}
