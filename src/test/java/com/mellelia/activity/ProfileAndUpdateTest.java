/*
 * Checks the profile screen and the catalogue update against the local test server. Profile edits
 * are stored as each field changes, so a second Profile built from the same intent, and later
 * searches, read them back. The update tests accept the prompt Scan shows after start, wait for
 * the stored lastUpdateCheck, and then inspect the installed database. When the download folder
 * cannot be written, they check that the progress dialog closes and that the orientation and
 * keep-screen-on flag return to their defaults.
 */
package com.mellelia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.view.WindowManager;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.mellelia.utils.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import java.util.List;

public class ProfileAndUpdateTest extends AppTest {

	@Test
	public void profileStoresEachChangeForTheOtherScreens() throws Exception {
		Scan scan = login("demo", "demo", R.id.languageIt);
		scan.onOptionsItemSelected(new RoboMenuItem(R.id.profile));
		Profile profile = next(scan, Profile.class);
		assertEquals("DEMO", text(profile, R.id.usernameValue));
		type(profile, R.id.vatValue, "10");
		type(profile, R.id.emailValue, "a@b.example");
		((CheckBox) profile.findViewById(R.id.sendCartToPortal)).setChecked(true);
		((RadioButton) profile.findViewById(R.id.languageDe)).setChecked(true);

		// No save button is pressed: a new Profile from the same intent shows the values, so each
		// change is stored as it happens.
		Profile again = Robolectric.buildActivity(Profile.class, profile.getIntent()).setup().get();
		assertEquals("10", text(again, R.id.vatValue));
		assertEquals("a@b.example", text(again, R.id.emailValue));
		assertTrue(((CheckBox) again.findViewById(R.id.sendCartToPortal)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.sendCartToEmail)).isChecked());
		assertTrue(((RadioButton) again.findViewById(R.id.languageDe)).isChecked());

		// Searching in German after the change checks that the language choice reached the search
		// screens.
		Product_grid grid = SearchTest.search(scan, "teekanne");
		android.view.View row = ProductTest.row(grid, 0);
		assertEquals("Teekanne\nEdelstahl\n1 Liter", text(row, R.id.middleText));
		assertEquals("\u20ac 27.50", text(row, R.id.bottomText));
	}

	@Test
	public void scanStartUpdatesTheCatalogueFromTheServer() throws Exception {
		Scan scan = login("demo", "demo", R.id.languageEn);
		// The idle lets Scan's version check get its reply and show the confirm dialog.
		idle(1000);
		assertEquals(scan.getString(R.string.dbUpdateConfirm), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		CartTest.answer(DialogInterface.BUTTON_POSITIVE);
		Utility utility = new Utility();
		// Polls up to 200 times 50 ms, about 10 s of looper time, until lastUpdateCheck is
		// written; that value is taken here as the sign the update has ended.
		for (int i = 0; i < 200 && utility.getStringParameterFromConfigFile(scan, "mellelia_config", "lastUpdateCheck").isEmpty(); i++)
			idle(50);

		SQLiteDatabase db = SQLiteDatabase.openDatabase(scan.getDatabasePath("sambonet.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// The installed file now has version 2, while RulesTest finds the first-start database at
		// version 1.
		assertEquals(2, db.getVersion());
		db.close();
		assertFalse(utility.getStringParameterFromConfigFile(scan, "mellelia_config", "lastUpdate").isEmpty());
		// Finding TT500 for 'tray' shows that searches now read the new file.
		assertEquals(List.of("TT500"), SearchTest.codes(SearchTest.search(scan, "tray")));

		// the versions match now: Cart's update finds nothing to ask
		Cart cart = CartTest.fillCart(scan);
		// Clearing earlier dialogs makes the last check look only at what Cart's update leaves
		// behind.
		ShadowAlertDialog.reset();
		cart.onOptionsItemSelected(new RoboMenuItem(R.id.action_update_catalogue));
		idle(1000);
		// Equal versions end in the dbUpToDate toast without asking.
		assertEquals(cart.getString(R.string.dbUpToDate), lastToast());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void aDownloadThatCannotBeStoredEndsTheWait() throws Exception {
		Scan scan = login("demo", "demo", R.id.languageEn);
		idle(1000);
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// The real folder is moved aside here and renamed back in finally, so later tests keep
		// their downloads.
		File kept = new File(downloads.getPath() + ".kept");
		// the download folder turns into one where no file can be written
		assertTrue(downloads.renameTo(kept));
		Files.createSymbolicLink(downloads.toPath(), Paths.get("/proc"));
		try {
			CartTest.answer(DialogInterface.BUTTON_POSITIVE);
			Dialog progress = null;
			// Picks the last ProgressDialog among all shown dialogs.
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				if (dialog instanceof ProgressDialog)
					progress = dialog;
			// Waits up to 100 times 50 ms for the failed download to close the dialog.
			for (int i = 0; i < 100 && progress.isShowing(); i++)
				idle(50);
			assertFalse(progress.isShowing());
			assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, scan.getRequestedOrientation());
			assertEquals(0, scan.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} finally {
			// Deleting the symbolic link removes only the link, and the kept folder then takes its
			// name back.
			downloads.delete();
			kept.renameTo(downloads);
		}
	}

	/**
	 * Returns an AlertDialog shadow, whose getMessage is read above, without a static import of
	 * Shadows.shadowOf.
	 */
	private static org.robolectric.shadows.ShadowAlertDialog shadowOf(android.app.AlertDialog dialog) {
		return org.robolectric.Shadows.shadowOf(dialog);
	}
}
