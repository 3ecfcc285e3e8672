/*
 * Builds the action bar menu shared by screens that extend this activity. The cart icon gets a
 * badge with the number of cart products, and each item either opens another screen or ends the
 * session. Navigation passes the user and configFileName as extras, so the opened screen works
 * with the same session and config file. Logout and exit both finish this screen and go back to
 * Login; exit adds an extra that makes Login close itself.
 */
package com.mellelia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.mellelia.database.Users;
import com.mellelia.utils.Utility;

import java.io.IOException;

/**
 * Action bar menu of the home screen: cart with badge, saved carts, profile, info, logout and exit.
 */
public class BaseActivity extends Activity {

	/**
	 * Never assigned in this class, yet read for every navigation intent and for the cart count,
	 * so a subclass has to fill both before the menu is used.
	 */
	protected Users user;
	protected String configFileName;
	private Utility utility = new Utility();

	@Override
	public void onResume() {
		super.onResume();
		// Makes onCreateOptionsMenu run again, so the badge shows the current cart count after
		// returning from another screen.
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.scan, menu);
		// The cast requires the cart item's icon resource to be a layer drawable; setBadgeCount
		// receives it together with the parsed count.
		LayerDrawable icon = (LayerDrawable) menu.findItem(R.id.action_cart).getIcon();
		try {
			int cartProductsNumber = Integer.parseInt(utility.getCartProductsNumber(getApplicationContext(), configFileName));
			Utility.setBadgeCount(this, icon, cartProductsNumber);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			Intent intent;
			switch (item.getItemId()) {
			case R.id.action_cart:
				intent = new Intent(getApplicationContext(), Cart.class);
				break;
			case R.id.savedCarts:
				intent = new Intent(getApplicationContext(), SavedCarts.class);
				break;
			case R.id.profile:
				intent = new Intent(getApplicationContext(), Profile.class);
				break;
			case R.id.info:
				intent = new Intent(getApplicationContext(), Credits.class);
				break;
			case R.id.logout:
				logout();
				return true;
			case R.id.exit:
				exitProgram();
				return true;
			default:
				return super.onOptionsItemSelected(item);
			}
			// Reached only from the four navigation cases, because logout and exit return earlier.
			intent.putExtra("user", user);
			intent.putExtra("configFileName", configFileName);
			startActivity(intent);
			return true;
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
			return true;
		}
	}

	private void logout() {
		utility.emptyConfigFileParameters(configFileName, getApplicationContext());
		Intent intent = new Intent(getApplicationContext(), Login.class);
		finish();
		startActivity(intent);
	}

	private void exitProgram() {
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		alertDlg.setMessage(getResources().getString(R.string.exit_confirm));
		// Not cancelable, so only Yes or No closes the dialog.
		alertDlg.setCancelable(false);
		alertDlg.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				utility.setParameterToConfigFile(getApplicationContext(), configFileName, "lastUpdateCheck", "");
				Intent intent = new Intent(getApplicationContext(), Login.class);
				// CLEAR_TOP brings back the Login already in the stack and removes the screens
				// above it; the exit_code extra then makes that Login finish.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra(getResources().getString(R.string.exit_code), true);
				finish();
				startActivity(intent);
			}
		});
		alertDlg.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDlg.create().show();
	}
}
