/*
 * Runs the main scan screen. A barcode scan through ActivityCapture and a typed search both open
 * Product_grid with the same user, packageSearch and configFileName extras. The screen also checks
 * a server for a newer product database and, if the user agrees, downloads it and installs it on a
 * background thread. After the install, the stored credentials are checked again against the new
 * database. The public check methods set updateForced, lockScreenOnUpdate and sendCartAfterUpdate
 * before calling checkForUpdates. The shared progressDialog is created there and is dismissed by
 * whichever update path ends the flow.
 */
package com.mellelia.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.manateeworks.cameraDemo.ActivityCapture;
import com.mellelia.database.CartItem;
import com.mellelia.database.DataBaseHelper;
import com.mellelia.database.Users;
import com.mellelia.utils.ObjectSerializer;
import com.mellelia.utils.ToastHandler;
import com.mellelia.utils.Utility;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class Scan extends BaseActivity implements OnClickListener {
	private Button scanBtn;
	private TextView searchProductByText;
	private Users user;
	/**
	 * Names the config file that Utility reads and writes for packageSearch, tempQtaList,
	 * credentials and update timestamps. It stays null when the launching intent carries no such
	 * extra.
	 */
	private String configFileName;
	private Utility utility = new Utility();
	private DataBaseHelper dbHelper;
	private ProgressDialog progressDialog = null;
	/**
	 * When true, checkForUpdates continues even if lastUpdateCheck reports that no check is due.
	 * Only the force methods set it, and checkForUpdatesNoLock clears it; the call in onCreate
	 * sees the default false.
	 */
	private boolean updateForced = false;
	/**
	 * When true, the caller's orientation is locked before the progress dialog appears. Each path
	 * that ends the update calls unlockScreenOrientation.
	 */
	private boolean lockScreenOnUpdate = true; 
	CheckBox packageSearch;
	/**
	 * Passed to startActivityForResult in onClick and matched again in onActivityResult.
	 */
	static final int PICK_PRODUCT_REQUEST = 1;  // The request code
	/**
	 * Set to true by forceCheckForUpdatesThenSendCart and never reset in this class.
	 */
	public boolean sendCartAfterUpdate = false;
	
	/**
	 * Endpoint that sendRemoteLog posts each accepted search text to.
	 */
	private String remoteLogUrl = "http://logs.example/app_utility/logSearch.php";

	private Button searchBtn;
	private Button clearSearchBtn;

	private Handler dialogHandler = null;
	/**
	 * Holds the install job built in the download success callback; it runs on its own thread, not
	 * the UI thread.
	 */
	private Runnable updateDbProcess;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(R.color.actionbarColor)));
		actionBar.setDisplayHomeAsUpEnabled(false);
		// The config name is taken only when extras exist and hold a non-null value; otherwise the
		// field stays null.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.getString("configFileName") != null)
				configFileName = extras.getString("configFileName");
		}
		user = (Users) getIntent().getSerializableExtra("user");
		boolean scanImmediately = getIntent().getBooleanExtra("scanImmediately", false);

		// The database is opened before checkForUpdates, so that call finds getMyDataBase non-null
		// and does not reopen it.
		dbHelper = new DataBaseHelper(this);
		dbHelper.setConfigFileName(configFileName);
		dbHelper.openDataBase();

		// updateForced is still false here, so this check only goes on when lastUpdateCheck says
		// one is due.
		checkForUpdates(getApplicationContext(), this, getResources());

		setContentView(R.layout.scan);
		scanBtn = (Button) this.findViewById(R.id.scan_button);
		searchProductByText = (TextView) this
				.findViewById(R.id.searchProductByText);
		scanBtn.setOnClickListener(this);
		packageSearch = (CheckBox) this.findViewById(R.id.packageSearch);
		boolean packageSearchChecked = false;
		// Only the exact stored string "1" checks the box. setChecked runs before the listener is
		// attached, so restoring the state does not write it back.
		if (utility.getStringParameterFromConfigFile(getApplicationContext(),
			configFileName, "packageSearch").equals("1"))
			packageSearchChecked = true;
		packageSearch.setChecked(packageSearchChecked);
		packageSearch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				String checked = "0";
				if (isChecked) {
					checked = "1";
				}
				// Persists the box state as "1" or "0", which the restore step above reads on the
				// next launch.
				utility.setParameterToConfigFile(getApplicationContext(),
						configFileName, "packageSearch", checked);
			}
		});
		
		searchBtn = (Button) this
				.findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TextView searchProductByText = (TextView) findViewById(R.id.searchProductByText);
				performeSearch(searchProductByText);
			}
		});
		
		clearSearchBtn = (Button) this
				.findViewById(R.id.clearSearchBtn);
		clearSearchBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TextView tw = (TextView) findViewById(R.id.searchProductByText);
				tw.setText("");
			}
		});
		
		// The keyboard search action uses performeSearch too. Its result is returned as the
		// handled flag, so text that is too short leaves the event unconsumed.
		searchProductByText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							return performeSearch(v);
						}
						return false;
					}
				});

		// The scan button's listener is already registered, so performClick opens the camera
		// screen at once.
		if (scanImmediately)
			scanBtn.performClick();

		// Copies the values into BaseActivity only after the views are set up.
		super.user = user;
		super.configFileName = configFileName;
		
		// reset the temporary quantity list stored in the config file
		ArrayList<CartItem> tempQtaList = new ArrayList<CartItem>();
		try {
			utility.setParameterToConfigFile(getApplicationContext(),
					configFileName,
					"tempQtaList",
					ObjectSerializer.serialize(tempQtaList));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}// fine onCreate();
	
	/**
	 * Rejects text shorter than three characters, including empty text, with a toast and returns
	 * false. For example "ab" is refused and "abc" is logged remotely and opens Product_grid.
	 */
	private boolean performeSearch(TextView v) {
		if (v.getText().toString().equals("") || (v.getText().length() < 3)) {
			Toast toast = Toast
					.makeText(
							getApplicationContext(),
							getResources().getString(R.string.no_text_inserted),
							Toast.LENGTH_SHORT);
			toast.show();
			return false;
		} else {
			sendRemoteLog(v.getText().toString());
			Intent myIntent = new Intent(getBaseContext(), Product_grid.class);
			// Starting an activity from the base context rather than the activity requires
			// FLAG_ACTIVITY_NEW_TASK.
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			myIntent.putExtra("searchText", v.getText().toString());
			myIntent.putExtra("user", user);
			myIntent.putExtra("packageSearch",
					packageSearch.isChecked() ? true : false);
			if (configFileName != null)
				myIntent.putExtra("configFileName", configFileName);
			getBaseContext().startActivity(myIntent);
			return true;
		}
	}

	/**
	 * Fire-and-forget log of a search, skipped when offline. "package" is first put as 0 and
	 * replaced by 1 when the box is checked. Both response handlers are empty, so the result is
	 * ignored. It reads user.getLogin(), so user must be set.
	 */
	private void sendRemoteLog(String text) {
		if (utility.isOnline(getApplicationContext()) == false)
			return;
		
		RequestParams params = new RequestParams();
		params.put("login", user.getLogin());
		params.put("txt", text);
		params.put("package", 0);
		if (packageSearch.isChecked()) {
			params.put("package", 1);
		}

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(remoteLogUrl, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {

			}
		});
	}

	/**
	 * Skips the schedule check. The flags stay set on the instance for later calls.
	 */
	public void forceCheckForUpdates(Context applicationContext, Object caller,
			Resources resources, boolean lockScrean) {
		updateForced = true;
		lockScreenOnUpdate = lockScrean;
		checkForUpdates(applicationContext, caller, resources);
	}

	/**
	 * Clears updateForced and sets lockScreenOnUpdate to true, so the check follows the schedule
	 * and locks orientation.
	 */
	public void checkForUpdatesNoLock(Context applicationContext,
			Object caller, Resources resources) {
		updateForced = false;
		lockScreenOnUpdate = true;
		checkForUpdates(applicationContext, caller, resources);
	}
	
	/**
	 * Same as forceCheckForUpdates, and also sets sendCartAfterUpdate.
	 */
	public void forceCheckForUpdatesThenSendCart(Context applicationContext, Object caller,
			Resources resources, boolean lockScrean) {
		updateForced = true;
		lockScreenOnUpdate = lockScrean;
		sendCartAfterUpdate = true;
		checkForUpdates(applicationContext, caller, resources);
	}
	
	/**
	 * Builds utility and dbHelper if they are missing, then returns when offline, or when no check
	 * is due and none is forced. Otherwise it opens the database if needed, shows a progress
	 * dialog on the caller and starts the version task. The caller is cast to Activity and
	 * Context, so it must be an Activity.
	 */
	public void checkForUpdates(Context applicationContext, Object caller,
			Resources resources) {
		if (utility == null) {
			utility = new Utility();
		}
		if (dbHelper == null) {
			dbHelper = new DataBaseHelper(applicationContext);
		}
		if (utility.isOnline(applicationContext) == false)
			return;

		try {
			// A ParseException is only logged, and control falls through as if a check were due.
			if ((utility.lastUpdateCheck(applicationContext, configFileName) == false)
					&& (updateForced == false)) {
				return;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (dbHelper.getMyDataBase() == null) {
			dbHelper.openDataBase();
		}
		if (lockScreenOnUpdate == true)
			utility.lockScreenOrientation((Activity) caller);

		try {
			// If showing the dialog throws, progressDialog keeps its earlier value, which may be
			// null, and the task still starts.
			progressDialog = ProgressDialog.show((Context) caller,
					resources.getString(R.string.pleaseWait),
					resources.getString(R.string.dbUpdating), true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		new getServerDbVersionTask(applicationContext, caller, dbHelper)
				.execute("");
	}

	/**
	 * Hides the soft keyboard before scanning. If nothing has focus, getCurrentFocus returns null
	 * and the exception is swallowed. The capture screen's result comes back in onActivityResult.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.scan_button) {
			try{
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
				inputManager.hideSoftInputFromWindow( getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
			}catch (Exception e){}
			Intent i = new Intent(getApplicationContext(), ActivityCapture.class);
			startActivityForResult(i, PICK_PRODUCT_REQUEST);
		}
	}

	/**
	 * There are three outcomes. A scanResult string opens Product_grid with it as "barcode". A
	 * missing string, null data or another request code each show the no_scan_data toast. A
	 * failure while opening Product_grid toasts its message.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String scanContent;
		if ((requestCode == PICK_PRODUCT_REQUEST) && (data != null)) {
			scanContent = data.getStringExtra("scanResult");
			if (scanContent != null) {
				try {
					Intent i = new Intent(getApplicationContext(),
							Product_grid.class);
					i.putExtra("barcode", scanContent);
					i.putExtra("user", user);
					i.putExtra("packageSearch",
							packageSearch.isChecked() ? true : false);
					if (configFileName != null)
						i.putExtra("configFileName",
								configFileName);
					startActivity(i);
				} catch (Exception e) {
					Toast toast = Toast.makeText(getApplicationContext(),
							e.getMessage(), Toast.LENGTH_SHORT);
					toast.show();
				}
			} else {
				// Handle cancel
				Toast toast = Toast
						.makeText(
								getApplicationContext(),
								getResources().getString(R.string.no_scan_data),
								Toast.LENGTH_SHORT);
				toast.show();
			}
		} else {
			Toast toast = Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.no_scan_data),
					Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	private static final String ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm";

	/**
	 * Builds a string of the requested length from the 36 characters in ALLOWED_CHARACTERS using
	 * java.util.Random; a size of 0 gives an empty string. For example, size 4 yields four
	 * characters, each chosen from index 0 to 35.
	 */
	private static String getRandomString(int sizeOfRandomString) {
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < sizeOfRandomString; ++i)
			sb.append(ALLOWED_CHARACTERS.charAt(random
					.nextInt(ALLOWED_CHARACTERS.length())));
		return sb.toString();
	}

	/**
	 * Task that checks the server database version and, on confirmation,
	 * downloads and installs the updated database
	 */
	private class getServerDbVersionTask extends AsyncTask<String, Void, String> {
		/**
		 * Used for resources and for the Utility calls that take a context.
		 */
		private Context mContext;
		private DataBaseHelper dbHelper;
		/**
		 * Receives the confirm dialog, the keep-screen-on flag and the orientation lock and
		 * unlock.
		 */
		private Activity callerActivity;
		private ToastHandler toastHandler;
		
		public getServerDbVersionTask(Context context, Object caller,
				DataBaseHelper helper) {
			mContext = context;
			dbHelper = helper;
			callerActivity = (Activity) caller;
			toastHandler = new ToastHandler(
					callerActivity.getApplicationContext());
		}

	    /**
	     * A no-argument Handler binds to the looper of the thread that constructs the task.
	     * Messages from the install thread are handled there and update the progress dialog text.
	     */
	    private Handler dialogHandler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	        	String message = (String) msg.obj;
	        	progressDialog.setMessage(message);
	        }
	    };
	    
		/**
		 * Makes two GET requests, first for the server version and then for the file size, each
		 * body trimmed and parsed as an int. A non-200 reply leaves that value unchanged. An IO or
		 * number error stops the work, so the size may stay unset. The arguments are ignored and
		 * null is always returned.
		 */
		protected String doInBackground(String... urls) {
			HttpEntity entity = null;
			HttpResponse response = null;
			try {
				HttpGet httpget = new HttpGet(dbHelper.dbCheckUpdateUrl);
				HttpClient httpclient = new DefaultHttpClient();
				response = httpclient.execute(httpget);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					entity = response.getEntity();
					dbHelper.setServerDbVersion(Integer.parseInt(EntityUtils
							.toString(entity).trim()));
				}
				httpget = new HttpGet(dbHelper.dbCheckUpdateSizeUrl);
				httpclient = new DefaultHttpClient();
				response = httpclient.execute(httpget);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					entity = response.getEntity();
					dbHelper.setServerDbFileSize(Integer.parseInt(EntityUtils
							.toString(entity).trim()));
				}
			} catch (IOException | NumberFormatException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * An update is offered only when the server version is non-zero, greater than the local
		 * database version, and no downloaded file is pending. For example, server 12 and local 11
		 * shows the dialog, while server 0 (never fetched) takes the up-to-date branch.
		 */
		protected void onPostExecute(String result) {
			if ((dbHelper.getServerDbVersion() != 0)
					&& (dbHelper.getServerDbVersion() > dbHelper
							.getMyDataBase().getVersion())
					&& (dbHelper.dbFileUpdate == null)) {
				AlertDialog.Builder alertDlg = new AlertDialog.Builder(
						callerActivity);
				alertDlg.setTitle(mContext.getResources().getString(
						R.string.dbUpdateConfirmTitle));
				alertDlg.setMessage(mContext.getResources().getString(
						R.string.dbUpdateConfirm));
				// The dialog cannot be cancelled, so the flow only ends through one of the two
				// buttons.
				alertDlg.setCancelable(false);
				alertDlg.setPositiveButton(
						mContext.getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								RequestParams params = new RequestParams();
								// The same check URL with getDbFile=1 is requested to download the
								// database file itself.
								params.put("getDbFile", "1");

								// Keeps the screen on during the download. The failure path and
								// the step before install clear the flag.
								callerActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
								
								AsyncHttpClient client = new AsyncHttpClient();
								client.get(dbHelper.dbCheckUpdateUrl, params,
										new FileAsyncHttpResponseHandler(
												mContext) {
											@Override
											public void onFailure(
													final int statusCode,
													final Header[] headers,
													final Throwable throwable,
													final File file) {
												// Clears the pending file name and the screen flag,
												// dismisses the dialog if it is showing and unlocks
												// orientation. Dismiss errors are swallowed.
												dbHelper.dbFileUpdate = null;
												callerActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
												if (progressDialog != null
														&& progressDialog
																.isShowing()) {
													try {
														progressDialog
																.dismiss();
													} catch (IllegalArgumentException e) {
													} catch (Exception e1) {
													}
												}
												utility.unlockScreenOrientation(callerActivity);
											}

											@Override
											public void onProgress(int bytesWritten, int totalSize) {
												super.onProgress(bytesWritten, totalSize);
												
												// The size comes from doInBackground; when it is 0
												// or unknown no percentage is shown, which also
												// avoids dividing by zero. Float maths keeps
												// bytesWritten*100 from overflowing an int. For
												// example, 2,500,000 of 10,000,000 bytes gives
												// "Download...25%".
												if(dbHelper.getServerDbFileSize() > 0) {
													int totProgress = (int) ((bytesWritten * 100.0F) / dbHelper.getServerDbFileSize());
													progressDialog.setMessage("Download...".concat(""+totProgress).concat("%"));
												}
											}

											@Override
											public void onSuccess(
													final int statusCode,
													final Header[] headers,
													final File response) {
												// The pending name is cleared first and set only if
												// the move succeeds. A failed move is sent to
												// onFailure with the received file.
												dbHelper.dbFileUpdate = null;

												if (utility
														.moveFileToDownloadPath(response)) {
													dbHelper.dbFileUpdate = response.getName();
													if (dbHelper.dbFileUpdate != null) {
														
														callerActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
														
														    // The database is replaced off the UI thread. Dialog
														    // text changes go through dialogHandler so the
														    // dialog is touched on the thread that owns that
														    // handler.
														    updateDbProcess = new Runnable() {
														      
														      public void run() {
														        try {
														        	
														        	Message msg = Message.obtain();
														        	msg.obj = callerActivity.getApplicationContext().getResources().getString(R.string.dbUpdating);
														        	dialogHandler.sendMessage(msg);
														        	
														          utility.updateDb(mContext, dbHelper);
														          // Marks the last update only after updateDb returns.
														          // If it throws, the catch clears dbFileUpdate and
														          // toasts the error message instead.
														          utility.setLastUpdate(mContext, configFileName);
														          
														          String username = utility.getStringParameterFromConfigFile(callerActivity.getApplicationContext(), configFileName, "username");
														          String password = utility.getStringParameterFromConfigFile(callerActivity.getApplicationContext(), configFileName, "password");
														  		  
														          // stored credentials no longer valid after the update: back to login
														          user = dbHelper.findUser(username, password);
														          if (user == null) {
															       utility.setParameterToConfigFile(callerActivity.getApplicationContext(), configFileName, "username", "");
															       utility.setParameterToConfigFile(callerActivity.getApplicationContext(), configFileName, "password", "");
															       utility.setParameterToConfigFile(callerActivity.getApplicationContext(), configFileName, "language", "");
															
															       Intent intent = new Intent(callerActivity.getApplicationContext(), Login.class);
															       finish();
															       callerActivity.startActivity(intent); 
														          }
														          
														          utility.setLastUpdateCheck(mContext, configFileName);
														          
														        } catch (Exception e) {
														        	dbHelper.dbFileUpdate = null;
														        	toastHandler.showToast(e.getMessage(), Toast.LENGTH_LONG);
														        } finally {
														        	// Runs after success and failure alike. It dismisses
														        	// a dialog that is still showing, shows the
														        	// dbUpToDate toast and unlocks orientation.
														        	if (progressDialog != null
																	&& progressDialog.isShowing()) {
																try {
																	progressDialog.dismiss();
																	toastHandler.showToast(callerActivity.getApplicationContext().getResources().getString(R.string.dbUpToDate),
																		Toast.LENGTH_LONG);
																} catch (IllegalArgumentException e) {
																} catch (Exception e) {
																}
															}
															utility.unlockScreenOrientation(callerActivity);
														        }
														      }
														    };
														Thread thread =  new Thread(null, updateDbProcess, "backgroundTask");
												        thread.start();
													} 
												} else {
													onFailure(statusCode, headers, null, response);
												}
											}
										});
							}
						});
				// "Not now" records the check time, so the next unforced check waits for the
				// schedule. It then unlocks orientation and dismisses the dialog.
				alertDlg.setNegativeButton(
						mContext.getResources().getString(R.string.notNow),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								utility.setLastUpdateCheck(mContext,
										configFileName);
								utility.unlockScreenOrientation(callerActivity);
								if (progressDialog != null
										&& progressDialog.isShowing()) {
									try {
										progressDialog.dismiss();
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (Exception e1) {
										e1.printStackTrace();
									}
								}
							}
						});
				// The dialog is created here and shown through runOnUiThread on this activity.
				final AlertDialog alert = alertDlg.create();
				Scan.this.runOnUiThread(new Runnable() {
					public void run() {
						alert.show();
					}
				});
			} else {
				// Nothing to install: it records the check time, dismisses the dialog with the
				// dbUpToDate toast if it is showing, and unlocks orientation.
				utility.setLastUpdateCheck(mContext, configFileName);
				if (progressDialog != null && progressDialog.isShowing()) {
					try {
						progressDialog.dismiss();
						toastHandler.showToast(callerActivity.getApplicationContext().getResources().getString(R.string.dbUpToDate),
							Toast.LENGTH_LONG);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				utility.unlockScreenOrientation(callerActivity);
			}
		}

	}

	/**
	 * Dismisses any progress dialog when the screen stops, including one from a running update.
	 * The update callbacks then find it not showing and skip their own dismiss.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (IllegalArgumentException e) {
			} catch (Exception e1) {
			}
		}
	}
	
	/**
	 * Lets other code set the user that search logging, result intents and the post-update lookup
	 * read.
	 */
	public void setUser(Users user) {
		this.user = user;		
	}

	/**
	 * Lets other code set the config file that checkForUpdates and the update callbacks read and
	 * write.
	 */
	public void setConfigFileName(String configFileName) {
		this.configFileName = configFileName;		
	}

}// fine activity
