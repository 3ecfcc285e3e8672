package com.manateeworks.cameraDemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Stand-in for the camera barcode reader of the device SDK (not available here): the code is typed
 * instead of scanned. OK returns it as the "scanResult" extra with RESULT_OK; back returns nothing.
 */
public class ActivityCapture extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText code = new EditText(this);
		code.setId(android.R.id.edit);
		Button ok = new Button(this);
		ok.setId(android.R.id.button1);
		ok.setText("OK");
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("scanResult", code.getText().toString());
				setResult(RESULT_OK, data);
				finish();
			}
		});
		layout.addView(code);
		layout.addView(ok);
		setContentView(layout);
	}
}
