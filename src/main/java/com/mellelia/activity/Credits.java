/*
 * Shows a static credits layout under a coloured action bar whose Up arrow works as Back.
 */
package com.mellelia.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Info screen: the app's name and version.
 */
public class Credits extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbarColor)));
		actionBar.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.credits);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up behaves like Back, returning to whichever screen opened this one rather than to a
		// fixed parent.
		if (item.getItemId() == android.R.id.home) {
			super.onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
