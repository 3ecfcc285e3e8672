/*
 * Shows the signed-in user's profile and edits settings kept in the config file named by the
 * configFileName extra. onCreate sets up the action bar, reads the user and file name, and builds
 * the view in createProfileView. Each editable field loads its stored value first and only then
 * gets a listener that writes every change straight back to the config file, so there is no
 * separate save step. The language radio buttons both update the user object and record the chosen
 * language in the file.
 */
package com.mellelia.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mellelia.database.Users;
import com.mellelia.utils.Utility;

public class Profile extends Activity {

	/**
	 * Names the config file that every read and write on this screen goes through.
	 */
	protected String configFileName;
	private Utility utility = new Utility();
	protected Users user;  
	protected int cartProductsNumber = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// set action bar
		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbarColor)));
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			this.configFileName = extras.getString("configFileName");
			this.user = (Users) this.getIntent().getSerializableExtra("user");
		}
		this.createProfileView();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		try {
			switch (item.getItemId()) {
			// go back
			case android.R.id.home: {
				// Up goes back through the back stack instead of starting the parent screen.
				super.onBackPressed();
				return true;
			}
			}
			return super.onOptionsItemSelected(item);
		} catch(Exception e) {
			// Exceptions are shown as a toast, logged and the click is treated as handled.
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return true;
		}
	}
	
	/**
	 * set the profile view
	 */
	protected void createProfileView() {
		
		try{
			// hide keyboard
			InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
			// getCurrentFocus is null when no view has focus; the exception is swallowed so the
			// screen is still built.
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}catch(Exception e){
		}
		
		setContentView(R.layout.profile);
		
		// button for update profile
		Button updateProfile = (Button) findViewById(R.id.profileUpdateBtn);
		// The update button only closes the screen; every field is already saved while being
		// edited.
		updateProfile.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView usernameValue = (TextView) findViewById(R.id.usernameValue);
		TextView nameValue = (TextView) findViewById(R.id.nameValue);
		TextView codeValue = (TextView) findViewById(R.id.codeValue);
		TextView lastUpdateValue = (TextView) findViewById(R.id.lastUpdateValue);
		
		// VAT percentual
		final EditText vatPercentual = (EditText) findViewById(R.id.vatValue);
		String vatSavedValue = this.utility.getStringParameterFromConfigFile(getApplicationContext(), this.configFileName, "vat");
		// An empty stored VAT value is shown as "0".
		if (vatSavedValue.equals(""))
			vatSavedValue = "0";
		vatPercentual.setText(vatSavedValue);
		// The watcher is added after setText, so loading the stored value does not write it back;
		// after that every keystroke writes the whole field text.
		vatPercentual.addTextChangedListener(new TextWatcher() {			
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				public void afterTextChanged(Editable s) {
					utility.setParameterToConfigFile(getApplicationContext(), configFileName, "vat", vatPercentual.getText().toString());
				}
			});
		
		//email
		final EditText email = (EditText) findViewById(R.id.emailValue);
		String emailValue = this.utility.getStringParameterFromConfigFile(getApplicationContext(), this.configFileName, "email");
		email.setText(emailValue);
		email.addTextChangedListener(new TextWatcher() {			
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				public void afterTextChanged(Editable s) {
					utility.setParameterToConfigFile(getApplicationContext(), configFileName, "email", email.getText().toString());
				}
			});

		// set send cart to email
		CheckBox cartToEmail = (CheckBox) findViewById(R.id.sendCartToEmail);
		String cartToEmailValue = this.utility.getStringParameterFromConfigFile(getApplicationContext(), this.configFileName, "cartToEmail");
		// Only the stored value "1" checks the box; any other value, including an empty one,
		// leaves it unchecked.
		cartToEmail.setChecked((cartToEmailValue.equals("1") ? true : false));
		// Added after setChecked so restoring the saved state is not written back; a check stores
		// "1" and an uncheck "0".
		cartToEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				utility.setParameterToConfigFile(getApplicationContext(), configFileName, "cartToEmail", (isChecked?"1":"0"));
			}
			
		});
		
		// set send cart to portal
		CheckBox cartToPortal = (CheckBox) findViewById(R.id.sendCartToPortal);
		String cartToPortalValue = this.utility.getStringParameterFromConfigFile(getApplicationContext(), this.configFileName, "cartToPortal");
		cartToPortal.setChecked((cartToPortalValue.equals("1") ? true : false));
		cartToPortal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				utility.setParameterToConfigFile(getApplicationContext(), configFileName, "cartToPortal", (isChecked?"1":"0"));
			}
			
		});
		
		// languages
		RadioButton languageIt = (RadioButton) findViewById(R.id.languageIt);
		RadioButton languageEn = (RadioButton) findViewById(R.id.languageEn);
		RadioButton languageDe = (RadioButton) findViewById(R.id.languageDe);
		
		// set values
		usernameValue.setText(this.user.getLogin());
		nameValue.setText(user.getName());
		codeValue.setText(user.getCode());
		lastUpdateValue.setText(this.utility.getStringParameterFromConfigFile(getApplicationContext(), this.configFileName, "lastUpdate"));
		// set selected language
		String configSelectedlanguage = this.utility.getConfigSelectedLanguage(getApplicationContext(), configFileName);
		// "IT" checks Italian and "EN" checks English; any other value, including an empty one,
		// checks German.
		if (configSelectedlanguage.equals("IT")) {
			languageIt.setChecked(true);
			languageEn.setChecked(false);
			languageDe.setChecked(false);
		} else if (configSelectedlanguage.equals("EN")){
			languageIt.setChecked(false);
			languageEn.setChecked(true);
			languageDe.setChecked(false);
		} else {
			languageIt.setChecked(false);
			languageEn.setChecked(false);
			languageDe.setChecked(true);
		}
		
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.languageGroup);
		// Added after the initial checks so restoring the saved language does not trigger a write.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		
			
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The label of the checked button is passed to setLanguageToUser, and the value it
				// returns is what gets stored in the config file.
				RadioButton radioSelectedButton = (RadioButton) findViewById(checkedId);
				// set selected language
				String selectedLanguage = utility.setLanguageToUser(user, radioSelectedButton.getText().toString());
				// update configuration file
				utility.setLanguageSelectedToConfigFile(Profile.this.getApplicationContext(), configFileName, selectedLanguage);
			}
		});
	}

	/**
	 * logout function
	 */
	protected void logout() {
		// remove parameters
		this.utility.emptyConfigFileParameters(this.configFileName, getApplicationContext());
		NavUtils.navigateUpFromSameTask(this); // finish current activity
		
	}

}
