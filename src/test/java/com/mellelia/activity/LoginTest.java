/*
 * Drives the login screen through Robolectric and checks where each attempt leads. Valid
 * credentials open Scan with the user as the "user" extra, while wrong or empty ones show a toast
 * and start nothing. A remembered login skips the form until logout clears it. With no network,
 * the users table alone decides the login. The tests use the AppTest helpers (login, type, click,
 * next, lastToast) and read back the catalogue database that the first start builds.
 */
package com.mellelia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellelia.asyncTask.AsyncTaskParseJson;
import com.mellelia.database.Users;
import com.mellelia.utils.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class LoginTest extends AppTest {

	@Test
	public void firstStartBuildsTheCatalogueAndDemoReachesScan() {
		// The login is typed in lower case, but the user that reaches Scan carries it upper-cased.
		// The radio id picks the language the user keeps.
		Scan scan = login("demo", "demo", R.id.languageEn);

		Users user = (Users) scan.getIntent().getSerializableExtra("user");
		assertEquals("DEMO", user.getLogin());
		assertEquals("EN", user.getSelectedLanguage());
		// Opening the file read-only by its path checks the database the app wrote on first start,
		// not a new one made here.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(scan.getDatabasePath("sambonet.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// A full-text MATCH on the English table that finds CS300 for 'spoon' shows the
		// per-language index was filled.
		Cursor cursor = db.rawQuery("SELECT product_code FROM products_fts_EN WHERE products_fts_EN MATCH 'spoon'", null);
		assertTrue(cursor.moveToFirst());
		assertEquals("CS300", cursor.getString(0));
		cursor.close();
		db.close();
	}

	@Test
	public void wrongCredentialsAndEmptyFieldsAreRefused() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.username, "demo");
		type(login, R.id.password, "wrong");
		click(login, R.id.loginBtn);
		assertEquals("Nome utente o password errati", lastToast());
		// A refused login must start no activity, so the next started intent is null.
		assertNull(shadowOf(login).getNextStartedActivity());

		// offline only the users table decides
		ConnectivityManager connectivity = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network puts the device offline for the attempts that follow.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		type(login, R.id.username, "");
		type(login, R.id.password, "");
		click(login, R.id.loginBtn);
		// Empty fields give the login_failed resource text, not the literal message checked above.
		assertEquals(login.getString(R.string.login_failed), lastToast());
		type(login, R.id.username, "rossi");
		type(login, R.id.password, "rossi123");
		click(login, R.id.loginBtn);
		// Reaching Scan while offline shows the users table accepts these credentials, and the
		// login is again upper-cased.
		assertEquals("ROSSI", ((Users) next(login, Scan.class).getIntent().getSerializableExtra("user")).getLogin());

		// the online check keeps its result once the task is done
		AsyncTaskParseJson check = new AsyncTaskParseJson();
		check.setUsername("demo");
		check.setPassword("demo");
		check.setConnection(true);
		// The check runs outside any activity. get() blocks until the background work ends, and
		// idling the main looper then runs what was posted back to it.
		check.execute().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The result map must still hold the reply after the task ends; here that reply carries
		// error_message.
		assertTrue(check.getJMap().containsKey("error_message"));
	}

	@Test
	public void rememberedLoginGoesStraightToScanUntilLogout() {
		Scan scan = login("demo", "demo", R.id.languageDe);
		// A fresh Login with the saved credentials forwards to Scan with no typing, and the user
		// keeps the DE language chosen at the first login.
		Login again = Robolectric.buildActivity(Login.class).setup().get();
		Users user = (Users) next(again, Scan.class).getIntent().getSerializableExtra("user");
		assertEquals("DE", user.getSelectedLanguage());

		scan.onOptionsItemSelected(new RoboMenuItem(R.id.logout));
		next(scan, Login.class);
		// Logout blanks the stored username, so the Login built next stays on its form.
		assertEquals("", new Utility().getStringParameterFromConfigFile(scan, "mellelia_config", "username"));
		assertNull(shadowOf(Robolectric.buildActivity(Login.class).setup().get()).getNextStartedActivity());
	}

	@Test
	public void menusOpenInfoAndExitClosesTheApp() {
		Scan scan = login("demo", "demo", R.id.languageIt);
		scan.onOptionsItemSelected(new RoboMenuItem(R.id.info));
		next(scan, Credits.class);

		scan.onOptionsItemSelected(new RoboMenuItem(R.id.exit));
		CartTest.answer(DialogInterface.BUTTON_POSITIVE);
		Intent exit = shadowOf(scan).getNextStartedActivity();
		// Exit relaunches Login with FLAG_ACTIVITY_CLEAR_TOP, and a Login built from that intent
		// finishes at once.
		assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(Robolectric.buildActivity(Login.class, exit).setup().get().isFinishing());
	}
}
