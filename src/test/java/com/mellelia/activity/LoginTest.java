package com.mellelia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellelia.database.Users;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTest {

	@Test
	public void firstStartBuildsTheCatalogueAndDemoReachesScan() {
		Scan scan = login("demo", "demo", R.id.languageEn);

		Users user = (Users) scan.getIntent().getSerializableExtra("user");
		assertEquals("DEMO", user.getLogin());
		assertEquals("EN", user.getSelectedLanguage());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(scan.getDatabasePath("sambonet.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.rawQuery("SELECT product_code FROM products_fts_EN WHERE products_fts_EN MATCH 'spoon'", null);
		assertTrue(cursor.moveToFirst());
		assertEquals("CS300", cursor.getString(0));
		cursor.close();
		db.close();
	}
}
