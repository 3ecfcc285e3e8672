/*
 * Entry screen of the app. Each creation first honours an exit request, then makes sure the local
 * catalogue database exists. It then tries the credentials remembered in the config file and opens
 * Scan directly if they still match a local user. Otherwise the login button checks the typed
 * credentials with a background task and then with the local users table, stores them with the
 * chosen language, and opens Scan.
 */
package com.mellelia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.mellelia.asyncTask.AsyncTaskParseJson;
import com.mellelia.database.DataBaseHelper;
import com.mellelia.database.Users;
import com.mellelia.utils.Utility;

import java.io.IOException;
import java.util.HashMap;

/**
 * Launcher activity: prepares the catalogue database on first start, checks the credentials and
 * opens Scan. Every screen returns here on logout and on exit.
 */
public class Login extends Activity {

	/**
	 * Config file name handed to every later screen through the configFileName extra.
	 */
	private static final String CONFIG_FILE_NAME = "mellelia_config";

	private Utility utility = new Utility();
	private DataBaseHelper dbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// the other screens ask for the program exit with this extra
		if (getIntent().getBooleanExtra(getResources().getString(R.string.exit_code), false)) {
			finish();
			return;
		}

		// first start: copy the catalogue and build its full text index
		dbHelper = new DataBaseHelper(this);
		// A false result means this is the first start; the three steps run in this order, so the
		// index is built on the copied data.
		if (!dbHelper.checkDataBase()) {
			try {
				dbHelper.createDataBase();
				dbHelper.copyDataBase();
				dbHelper.createFtsIndex();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}

		setContentView(R.layout.login);
		Button loginBtn = (Button) findViewById(R.id.loginBtn);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				login();
			}
		});

		// remembered login: logout blanks these values
		String username = utility.getStringParameterFromConfigFile(getApplicationContext(), CONFIG_FILE_NAME, "username");
		String password = utility.getStringParameterFromConfigFile(getApplicationContext(), CONFIG_FILE_NAME, "password");
		// After logout both values are empty, so the form stays on screen.
		if (!username.equals("") && !password.equals("")) {
			// The remembered credentials must still match a local user; otherwise the form is
			// shown as usual.
			Users user = dbHelper.findUser(username, password);
			if (user != null) {
				String language = utility.getConfigSelectedLanguage(getApplicationContext(), CONFIG_FILE_NAME);
				utility.setLocaleByLanguage(getApplicationContext(), language);
				utility.setLanguageToUser(user, language);
				startScan(user);
			}
		}
	}

	private void login() {
		String username = ((EditText) findViewById(R.id.username)).getText().toString();
		String password = ((EditText) findViewById(R.id.password)).getText().toString();
		RadioGroup languageGroup = (RadioGroup) findViewById(R.id.languageGroup);
		String language = ((RadioButton) findViewById(languageGroup.getCheckedRadioButtonId())).getText().toString();

		AsyncTaskParseJson checkLogin = new AsyncTaskParseJson();
		checkLogin.setUsername(username);
		checkLogin.setPassword(password);
		checkLogin.setConnection(utility.isOnline(getApplicationContext()));
		checkLogin.setContext(this);
		HashMap<String, String> jMap;
		try {
			// get() waits for the background task to end before its result is read, so this click
			// blocks until then.
			jMap = checkLogin.execute().get();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			return;
		}
		// A message from the task ends the login before the local users table is checked.
		if (jMap.get("error_message") != null) {
			Toast.makeText(getApplicationContext(), jMap.get("error_message"), Toast.LENGTH_LONG).show();
			return;
		}

		Users user = dbHelper.findUser(username, password);
		if (user == null) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.login_failed), Toast.LENGTH_LONG).show();
			return;
		}

		// Stored so that the next onCreate can log in without the form.
		utility.setParameterToConfigFile(getApplicationContext(), CONFIG_FILE_NAME, "username", username);
		utility.setParameterToConfigFile(getApplicationContext(), CONFIG_FILE_NAME, "password", password);
		// The config file keeps the short language code, while the locale and the user receive the
		// radio button's label.
		utility.setLanguageSelectedToConfigFile(getApplicationContext(), CONFIG_FILE_NAME, utility.getShortLangByLanguage(language));
		utility.setLocaleByLanguage(getApplicationContext(), language);
		utility.setLanguageToUser(user, language);
		startScan(user);
	}

	private void startScan(Users user) {
		Intent i = new Intent(getApplicationContext(), Scan.class);
		i.putExtra("user", user);
		i.putExtra("configFileName", CONFIG_FILE_NAME);
		// Login is not finished, so it stays under Scan in the back stack; exit's CLEAR_TOP
		// returns to this instance.
		startActivity(i);
	}
}
