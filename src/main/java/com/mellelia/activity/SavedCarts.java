/*
 * Lists the user's saved carts, read from the config file named in the intent, on a background
 * thread each time the activity resumes. The list adapter is filled on the UI thread. The
 * viewProducts runnable reads the list and hands off to returnRes, which copies the items into the
 * adapter, shows their count and dismisses the progress dialog. Row buttons report to
 * onButtonClickListner, which records the row position that removeItemProcess later uses to delete
 * a cart. The deletion follows either a confirmation or the restoring of that cart's items into
 * the current cart. The action bar shows a badge with the current cart's product count and links
 * to other screens, logout and exit.
 */
package com.mellelia.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mellelia.adapter.SavedCartAdapterList;
import com.mellelia.database.CartItem;
import com.mellelia.database.DataBaseHelper;
import com.mellelia.database.SavedCartItem;
import com.mellelia.database.Users;
import com.mellelia.utils.BtnPosition;
import com.mellelia.utils.ObjectSerializer;
import com.mellelia.utils.Utility;

import java.io.IOException;
import java.util.ArrayList;

public class SavedCarts extends ListActivity implements SavedCartAdapterList.customButtonListener {

	private ProgressDialog progressDialog = null;
	/**
	 * Replaced on each resume, first by an empty list and then by the one read from storage; its
	 * indexes must match the adapter rows, since removals use the same position in both.
	 */
	private ArrayList<SavedCartItem> savedList = null;
	private SavedCartAdapterList savedCartAdapter;
	private Runnable viewProducts;
	private DataBaseHelper dbHelper;
	private String configFileName;
	private TextView content;
	private Users user = null;
    private Runnable returnRes;
    private Utility utility = new Utility();
	private int totalCartElements;
	private Button sendCart;
	private Button delBtn;
	private ListView listView;
    /**
     * Kept as a field so the runnable posted in onButtonClickListner can read the items of the
     * cart being restored.
     */
    private ArrayList<CartItem> listToRestoreInCart;
    
    //posizione dell'ultimo elemento dell'elenco su cui e' stato premuto un pulsante
    private int position;  
    
	final BtnPosition clickBtnPosition = new BtnPosition(); 
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbarColor)));
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		dbHelper = new DataBaseHelper(getApplicationContext());

		// Both extras are read only when the intent carries any; otherwise configFileName and user
		// stay null and are handed as null to the adapter and to later screens.
		Bundle data = getIntent().getExtras();
		if(data != null){
			configFileName = data.getString("configFileName");
			user = (Users)getIntent().getSerializableExtra("user");
		}
		
		setContentView(R.layout.saved_cart_list);
    	// Runs on the UI thread after each load. The loaded list is a different object from the
    	// one the adapter was built on in onResume, so each cart is added to the adapter one by
    	// one. The label then shows the count with a leading space, e.g. three carts give " 3",
    	// which removeItemProcess trims and parses.
    	returnRes = new Runnable() {
	        @Override
	        public void run() {
				totalCartElements = 0;
			    if(savedList != null && savedList.size() > 0){
			    	savedCartAdapter.notifyDataSetChanged();
	                for(int i= 0; i < savedList.size();i++)
	                	savedCartAdapter.add(savedList.get(i));
	            }

            	TextView content = (TextView) findViewById(R.id.elementNumber);
            	content.setText(" " + savedList.size());
	            progressDialog.dismiss();
	            savedCartAdapter.notifyDataSetChanged();
	        }
	    };
	    
	    // Runs off the UI thread. On a read failure a toast is shown and returnRes still closes the
	    // progress dialog.
	    viewProducts = new Runnable(){
	        @Override
	        public void run() {
	            try {
					// On success savedList is replaced before returnRes runs; on failure it keeps
					// the empty list set in onResume, so the label shows 0.
					savedList = utility.getSavedCartList(getApplicationContext(), configFileName);
	            	runOnUiThread(returnRes);
				} catch (IOException e) {
					e.printStackTrace();
					showLoadError();
					runOnUiThread(returnRes);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					showLoadError();
					runOnUiThread(returnRes);
				}
	        }
	    };
	    // Shown only here, in onCreate; returnRes dismisses it after the first load, and later
	    // resumes start a load without showing it again.
	    progressDialog = ProgressDialog.show(SavedCarts.this, "Please wait...", "Retrieving data ...", true);
	}

	//il Toast va mostrato sul thread dell'interfaccia, non sul thread di caricamento
	private void showLoadError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), "Impossibile reperire dati dal carrello", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// A fresh list and adapter on every resume drop the rows of an earlier visit, so returnRes
		// adding the reloaded carts does not duplicate them.
		savedList = new ArrayList<SavedCartItem>();
        this.savedCartAdapter = new SavedCartAdapterList(this,R.layout.cart_item, savedList, configFileName, dbHelper, user);
        savedCartAdapter.setCustomButtonListner(this);
        setListAdapter(this.savedCartAdapter);
        savedCartAdapter.notifyDataSetChanged();
		// The list stays empty on screen until this thread posts returnRes.
		Thread thread =  new Thread(null, viewProducts, "backgroundTask");
		thread.start();
		
		// Rebuilds the action bar menu so onCreateOptionsMenu reads the cart badge count again,
		// e.g. after returning from the cart screen.
		invalidateOptionsMenu();
		
	}
	
	@Override
    public void onButtonClickListner(int position,View v) {
		// Stored before the switch because removeItemProcess, reached later from a dialog or a
		// posted runnable, reads this field rather than a parameter.
		this.position = position;
		//in questo metodo arrivano tutti i pulsanti dagli elementi della listview,
    	EditText editText = (EditText) ((View) v.getParent()).findViewById(R.id.qta);
        switch (v.getId()) {
        case R.id.delete_item:
        	// Only builds and shows the confirmation dialog; the deletion itself happens when the
        	// user answers yes.
        	try {
				removeItem();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.itemDeletedError), Toast.LENGTH_SHORT).show();
			}
        	
            break;
        case R.id.restore_cart:
        	listView = getListView();
        	final SavedCartItem item = savedList.get(position);
        	listToRestoreInCart = item.getCartItemList();
        	progressDialog = ProgressDialog.show(SavedCarts.this, getResources().getString(R.string.pleaseWait), getResources().getString(R.string.addToCartInProgress), true);
			// Posting to the list view runs the restore on the UI thread after this click returns,
			// so the progress dialog can appear first. The saved cart is removed only after
			// addProductsToCart returns without throwing; any exception leaves it in the list and
			// shows an error toast.
			listView.post(new Runnable() {

				@Override
				 public void run() {
					try {
						utility.addProductsToCart(listToRestoreInCart, getApplicationContext(), configFileName);
	    				removeItemProcess();
	    				progressDialog.dismiss();
	    				Toast.makeText(getApplicationContext(), getResources().getString(R.string.productAddToCartSavedOk), Toast.LENGTH_SHORT).show();
						// Refreshes the badge with the new cart product count.
						invalidateOptionsMenu();
					} catch (Exception e) {
						e.printStackTrace();
						progressDialog.dismiss();
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.addToCartError), Toast.LENGTH_SHORT).show();
					}
				}
			});
                break;
        }
    }
 
    /* Add Menu Items to the ActionBar */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.saved_cart, menu);
        MenuItem item = menu.findItem(R.id.action_cart);
        
        // The cart icon is a layer drawable so setBadgeCount can draw the count over it. The count
        // is read from storage as text and parsed, e.g. "4" gives a badge of 4; a read failure is
        // only logged and the badge is not set.
        LayerDrawable icon = (LayerDrawable) item.getIcon();
        try {
        	int count = Integer.parseInt(utility.getCartProductsNumber(getApplicationContext(), configFileName));
			Utility.setBadgeCount(this, icon, count);
	        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
	        	invalidateOptionsMenu();
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
        return super.onCreateOptionsMenu(menu);
    }
    
    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Any exception from the chosen action is shown as a long toast with its message, and the
    	// item still counts as handled.
    	try {
    		switch (item.getItemId()) {
    		case android.R.id.home:
                super.onBackPressed();
                return true;
            // Each screen started here gets the same user and configFileName extras this activity
            // received.
            case R.id.profile:
		    	//showProfile
		    	Intent introProfile = new Intent(getApplicationContext(), Profile.class);
		    	introProfile.putExtra("user", user);
		    	introProfile.putExtra("configFileName", configFileName);
		    	startActivity(introProfile);
		    	return true;
            case R.id.abSearch:
		    	Intent introScan = new Intent(getApplicationContext(), Scan.class);
		    	introScan.putExtra("user", user);
		    	introScan.putExtra("configFileName", configFileName);
		    	startActivity(introScan);
		    	return true;
            case R.id.info:
		    	//showCredits
		    	Intent introCredits = new Intent(getApplicationContext(), Credits.class);
		    	introCredits.putExtra("user", user);
		    	introCredits.putExtra("configFileName", configFileName);
		    	startActivity(introCredits);
		    	return true;
            case R.id.logout:
				logout();
                return true;
            case R.id.exit:
				exitProgram();
            	return true;
            case R.id.action_cart:
		    	//showCart
		    	Intent introCart = new Intent(getApplicationContext(), Cart.class);
		    	introCart.putExtra("user", user);
		    	introCart.putExtra("configFileName", configFileName);
		    	startActivity(introCart);
		    	return true;
            default:
                return super.onOptionsItemSelected(item);
            }
    	}catch(Exception e){
    		Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
    		e.printStackTrace();
    		return true;
    	}
    }
	
    /**
     * Deletes the row at the stored position from both the adapter and savedList, keeping them
     * aligned. It then writes the remaining list, serialized, to the "myOrdersList" parameter of
     * the config file. The count label is decremented from its own text rather than recounted: "
     * 3" is trimmed to "3" and becomes " 2".
     */
    private void removeItemProcess() throws IOException{

		savedCartAdapter.remove(savedList.get(position));
		savedList.remove(position);
		utility.setParameterToConfigFile(getApplicationContext(), configFileName, "myOrdersList", ObjectSerializer.serialize(savedList));
		TextView elementNumber = (TextView)findViewById(R.id.elementNumber);
		String v = elementNumber.getText().toString().trim();
		int number = Integer.parseInt(v) - 1;
		elementNumber.setText(" " + number);
		savedCartAdapter.notifyDataSetChanged();  

    }
	
    /**
     * The dialog cannot be closed by back or outside taps; only the yes button deletes, and a
     * write failure there is only logged, with no toast.
     */
    private void removeItem() throws IOException {
    	AlertDialog.Builder alertDlg = new AlertDialog.Builder(SavedCarts.this);
        alertDlg.setMessage(getResources().getString(R.string.itemDeleteConfirm));
        alertDlg.setCancelable(false);
        alertDlg.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	try {
					removeItemProcess();
	            	Toast.makeText(getApplicationContext(), getResources().getString(R.string.itemDeleted), Toast.LENGTH_SHORT).show();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        });        
        alertDlg.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
        });
        alertDlg.create().show();
    }

    /**
     * On confirmation it clears the lastUpdateCheck parameter and returns to Login with
     * FLAG_ACTIVITY_CLEAR_TOP, which finishes activities above an existing Login in the task. It
     * also passes the extra named by R.string.exit_code, set to true.
     */
    private void exitProgram() {
    	AlertDialog.Builder alertDlg = new AlertDialog.Builder(SavedCarts.this);
        alertDlg.setMessage(getResources().getString(R.string.exit_confirm));
        alertDlg.setCancelable(false);
        alertDlg.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	utility.setParameterToConfigFile(getApplicationContext(), configFileName, "lastUpdateCheck", "");
                Intent intent = new Intent(getApplicationContext(), com.mellelia.activity.Login.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(getResources().getString(R.string.exit_code), true);
                SavedCarts.this.finish();
				startActivity(intent);
            }
        });        
        alertDlg.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
        });
        alertDlg.create().show();
	}
	
	/**
	 * Blanks the stored username, password and language in the preferences named by
	 * configFileName; commit writes them before it returns, so this happens before Login is
	 * started.
	 */
	private void logout(){
		SharedPreferences settings = getSharedPreferences(configFileName, Context.MODE_PRIVATE);        
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("username", "");
		editor.putString("password", "");
		editor.putString("language", "");
		editor.commit();
		Intent intent = new Intent(getApplicationContext(), com.mellelia.activity.Login.class);
		SavedCarts.this.finish();
		startActivity(intent);
	}

	
	@Override
	public void onPause() {
		super.onPause();
		// Dismissing here keeps a dialog shown by a load or restore from outliving the activity's
		// window.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onStop(){
		super.onStop();
		// Repeats the check from onPause; dismissing a dialog that is no longer showing does
		// nothing.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		return;
	}
}
