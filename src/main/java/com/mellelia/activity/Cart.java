/*
 * Shows the shopping cart kept in the config file and lets the user change quantities, delete
 * items, save the cart as a named record or send it as an order. onResume starts a background
 * thread that loads the items, and returnRes then fills the adapter and the totals on the UI
 * thread. Sending is a chain of dialogs: checkForUpdates asks the server for its database version,
 * sendCart validates and asks whether to empty the cart, and performSendOperations asks for a
 * note, builds the files, records the order and calls sendToPortal and/or sendToEmail. The fields
 * toPortal, toEmail, userNote, emptyCart and position carry state between these callbacks, so each
 * later step relies on an earlier one having set them.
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
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mellelia.adapter.CartAdapterList;
import com.mellelia.database.CartItem;
import com.mellelia.database.DataBaseHelper;
import com.mellelia.database.Products;
import com.mellelia.database.SavedCartItem;
import com.mellelia.database.Users;
import com.mellelia.utils.BtnPosition;
import com.mellelia.utils.ObjectSerializer;
import com.mellelia.utils.ToastHandler;
import com.mellelia.utils.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Receives row button clicks from CartAdapterList through onButtonClickListner; onResume registers
 * this activity on each new adapter.
 */
public class Cart extends ListActivity implements CartAdapterList.customButtonListener{
	
	/**
	 * Rebuilt on every onResume; removeItemProcess, changeCartQta and emptyCart update both it and
	 * cartList.
	 */
	private CartAdapterList cartAdapter;
	/**
	 * Loads the stored cart off the UI thread; onResume runs it on a new thread each time the
	 * activity resumes.
	 */
	private Runnable viewProducts;
	/**
	 * Shown in onCreate and in checkForUpdates; dismissed by returnRes, by the update task, and in
	 * onPause and onStop.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Replaced by the loaded list in the background thread; the row positions passed to
	 * onButtonClickListner index into it.
	 */
	private ArrayList<CartItem> cartList = null;
	private Utility utility = new Utility();
	/**
	 * Passed to every Utility call and also used as the SharedPreferences name in logout; stays
	 * null when the starting intent has no extras.
	 */
	private String configFileName;
	private DataBaseHelper dbHelper;
	private Users user;
	private Button sendCart;
	private Button saveCart;
	/**
	 * Note typed in the last save or order dialog; sendToEmail also uses it as the mail body.
	 */
	private String userNote = null;	
	/**
	 * Copied from the config keys cartToPortal and cartToEmail by sendCart; only the value "1"
	 * enables a channel, and performSendOperations reads both values later.
	 */
	private String toPortal = null;	
	private String toEmail = null;	
	/**
	 * Decides whether performeSaveCart and emptyCart() clear the cart; the save button and the yes
	 * answer in sendCart set it to true, the no answer sets it to false.
	 */
	private boolean emptyCart = false;
	/**
	 * Summed in returnRes; the total on screen comes from getCartTotalPrice instead.
	 */
	private Float totalCartPrice;
	private TextView content;
	/**
	 * Endpoint of the multipart POST made in sendToPortal.
	 */
	private String b2bUrl = "https://portal.example/import_app/b2b.php";
	/**
	 * Row of the last button click, kept because the delete confirmation runs later and must
	 * remove that same row.
	 */
	private int position;
	final BtnPosition clickBtnPosition = new BtnPosition();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbarColor)));
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        // Not opened here; checkForUpdates opens it when getMyDataBase returns null.
        dbHelper =  new DataBaseHelper(getApplicationContext());
        
        Bundle extras = getIntent().getExtras();
        // Without extras, configFileName and user stay null, and every later Utility call gets
        // null as its file name.
        if (extras != null) {
			configFileName = extras.getString("configFileName");
			user = (Users) getIntent().getSerializableExtra("user");
        }
        
        setContentView(R.layout.cart_list);
        
        this.viewProducts = new Runnable(){
    		// load the cart items in a background thread and populate the list
            public void run() {
                // Runs off the UI thread, and only returnRes (posted with runOnUiThread) touches
                // the adapter and views. If either exception is thrown, the error toast goes
                // through the main thread and returnRes still closes the progress dialog.
                try {
    				cartList = utility.getCartList(getApplicationContext(), configFileName);
    				runOnUiThread(returnRes);
    			} catch (IOException e) {
    				e.printStackTrace();
    				new ToastHandler(getApplicationContext()).showToast("Impossibile reperire dati dal carrello", Toast.LENGTH_SHORT);
    				runOnUiThread(returnRes);
    			} catch (ClassNotFoundException e) {
    				e.printStackTrace();
    				new ToastHandler(getApplicationContext()).showToast("Impossibile reperire dati dal carrello", Toast.LENGTH_SHORT);
    				runOnUiThread(returnRes);
    			}
            }
        };
        
        // display the loading message
    	progressDialog = ProgressDialog.show(
                Cart.this, "Please wait...", "Retrieving data ...", true);
    	
    	sendCart = (Button) findViewById(R.id.confirmCartBtn);
    	sendCart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try{
					// The confirm button does not send at once: the database version check runs
					// first, and validation errors thrown further down the chain arrive here as
					// exceptions whose message becomes the toast.
					checkForUpdates(getApplicationContext(), Cart.this, getResources());
				} catch(Exception e){
					Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
    	
    	saveCart = (Button) findViewById(R.id.saveCartBtn);
    	saveCart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Set before saving so that performeSaveCart also clears the stored cart once the
				// record has been written.
				emptyCart = true;
				saveCart();
			}
		});
    }
	
	@Override
    public void onResume(){
        super.onResume();
    	
    	//init array list
    	cartList = new ArrayList<CartItem>();
	   	
    	//this the cutomized adapter list
    	cartAdapter = new CartAdapterList(Cart.this, R.layout.cart_item, cartList, configFileName, dbHelper, user);    	
        cartAdapter.setCustomButtonListner(Cart.this);
    	setListAdapter(this.cartAdapter);
    	cartAdapter.notifyDataSetChanged();
    	// start the background thread
        Thread thread =  new Thread(null, viewProducts, "backgroundTask");
        // The thread only reads storage; returnRes, posted back to the UI thread, is what touches
        // the views.
        thread.start();
        
	}
	
	@Override
	public void onButtonClickListner(final int position, View v) {
		
		// The quantity field is looked up through the clicked button's parent, so the row layout
		// must keep both buttons and R.id.qta under the same parent.
		EditText qta = (EditText) ((View) v.getParent()).findViewById(R.id.qta);		
		int qtaNum;
		// Stored for removeItemProcess, which runs only after the confirmation dialog.
		this.position = position;
		
		switch (v.getId()) {
	    	case R.id.addQta:
	    		// Empty text is written as "0" so that parseInt below gets a number.
	    		if(qta.getText().toString().equals("")){
	    			qta.setText("0");
	    		}
	            qtaNum = Integer.parseInt(qta.getText().toString());
	            // For pack-counted products the field holds pieces, so dividing by unitPack gives
	            // whole packs, then one pack is added and the result of getProductQta on the pack
	            // count is stored. Example: 12 pieces with unitPack 6 gives 2 packs, then 3, then
	            // getProductQta(3); with unitPack 0 the division is skipped but getProductQta
	            // still applies; a plain product goes from 5 to 6.
	            if(cartList.get(position).getProduct().getUnitPack() > 0 && cartList.get(position).getProduct().isCheckPzMulti()){
	            	qtaNum = qtaNum / cartList.get(position).getProduct().getUnitPack();
	            }
            	qtaNum++;
	            if(cartList.get(position).getProduct().isCheckPzMulti()){
	            	qtaNum = cartList.get(position).getProduct().getProductQta(qtaNum);
				}	            
	            qta.setText(qtaNum + "");
	            // The value is read back from the field, so the cart stores exactly what the field
	            // shows.
	            changeCartQta(position, Integer.parseInt(String.valueOf(qta.getText())));
	            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cartUpdated), Toast.LENGTH_SHORT).show();
	            break;
	        
	        case R.id.subQta:   
	        	if(qta.getText().toString().equals("")){
	    			qta.setText("0");
	    		}
	            qtaNum = Integer.parseInt(qta.getText().toString());
	            // Zero is treated as one, so the step below never goes under the minimum.
	            if(qtaNum == 0){
	            	qtaNum = 1;
				}
	            if (cartList.get(position).getProduct().getUnitPack() > 0 && cartList.get(position).getProduct().isCheckPzMulti()) {
	            	qtaNum = qtaNum / cartList.get(position).getProduct().getUnitPack();
	            }
	            // Only a count above one is decremented; at one unit or one pack the field is
	            // reset to the minimum, so the quantity never reaches zero and removing an item
	            // needs the delete button. Example: 6 pieces with unitPack 6 is 1 pack, so the
	            // field becomes getProductQta(1); a plain 3 becomes 2.
	            if(qtaNum > 1){	           
	            	qtaNum--;
	            	if(cartList.get(position).getProduct().isCheckPzMulti()){
	            		qtaNum = cartList.get(position).getProduct().getProductQta(qtaNum);
					}
	            	qta.setText(qtaNum + "");	     
	            	Toast.makeText(getApplicationContext(), getResources().getString(R.string.cartUpdated), Toast.LENGTH_SHORT).show();
	            } else {
	            	if(cartList.get(position).getProduct().isCheckPzMulti()){
	            		qta.setText(cartList.get(position).getProduct().getProductQta(1) + "");
	            	} else {	            		
	            		qta.setText("1");
					}
	            }
	            changeCartQta(position, Integer.parseInt(String.valueOf(qta.getText())));
	            break;
	        	
	        case R.id.delete_item:
	        	try {
					// removeItem only shows the dialog; the deletion and its errors are handled in
					// removeItemProcess.
					removeItem();
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "Impossibile eliminare il prodotto selezionato", Toast.LENGTH_SHORT).show();
		            
				} 	        			
	        	
	            break;
	     }
	}
	
	/**
	 * Deletes the item from storage by product code, then removes it from the adapter and the list
	 * at the stored click position, and recomputes the count and total from the shorter list.
	 */
	private void removeItemProcess() throws Exception {		
        utility.deleteProductFromCart(cartList.get(position).getProduct().getProductCode(), getApplicationContext(), configFileName);
		// The item is fetched from cartList before cartList.remove(position), because after that
		// removal the same index points at the next row.
		cartAdapter.remove(cartList.get(position));
        cartList.remove(position);
        
        TextView elementNumber = (TextView) findViewById(R.id.elementNumber);
		TextView totalCartPrice = (TextView) findViewById(R.id.cartTotal);
		elementNumber.setText(getCartTotalQuantity());
		totalCartPrice.setText(getCartTotalPrice());
        cartAdapter.notifyDataSetChanged();		
	}
	
	private void removeItem() throws IOException {
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
	  	alertDlg.setMessage(getResources().getString(R.string.itemDeleteConfirm));
	  	alertDlg.setCancelable(false); 

	  	alertDlg.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	    		try {
					// A failure here is only printed and the success toast is skipped, so the user
					// sees no message.
					removeItemProcess();
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.itemDeleted), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
	    	}
		});

		alertDlg.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) { }
		});
			    
		alertDlg.create().show(); 
	}
	
	// fills the adapter with the loaded cart items on the UI thread
	private Runnable returnRes = new Runnable() {
       
	   @Override
	   public void run() {
		   
		   // Reset on every run so the sum starts from zero after each reload.
		   totalCartPrice = new Float(0);
			
			// A null or empty cart skips the loop, but the labels are still set and the dialog is
			// still dismissed.
			if(cartList != null && cartList.size() > 0){
				cartAdapter.notifyDataSetChanged();
				
				for(int i=0;i<cartList.size();i++){

					totalCartPrice = totalCartPrice + (cartList.get(i).getProduct().getPriceForUser() * cartList.get(i).getQta());
					cartAdapter.add(cartList.get(i));
				}
			}
			
			TextView elementNumber = (TextView) findViewById(R.id.elementNumber);
			TextView totalCartPrice = (TextView) findViewById(R.id.cartTotal);
			// Both labels are recomputed from cartList by the helpers below; for example, items
			// with quantities 2 and 3 show 5.
			elementNumber.setText(getCartTotalQuantity());
			totalCartPrice.setText(getCartTotalPrice());
		 	
			// Both the success and the failure paths of the loader post this runnable, so the
			// dialog closes in either case.
			progressDialog.dismiss();
			cartAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Updates the item in memory, writes the whole list back through setCartList, then refreshes
	 * the labels; a failed write shows a toast, but the in-memory value and the labels still
	 * change.
	 */
	private void changeCartQta(int position, int qta){
		cartList.get(position).setQta(qta);
	   	try {
			utility.setCartList(getApplicationContext(), configFileName, cartList);
		} catch (IOException e1) {
			e1.printStackTrace();
			Toast.makeText(getApplicationContext(), "Impossibile salvare il carrello", Toast.LENGTH_SHORT).show();
		}  
	   	TextView elementNumber = (TextView) findViewById(R.id.elementNumber);
		TextView totalCartPrice = (TextView) findViewById(R.id.cartTotal);
		elementNumber.setText(getCartTotalQuantity());
		totalCartPrice.setText(getCartTotalPrice());
	   	cartAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Sums price for user times quantity, then passes the sum through getProductPriceForUser and
	 * returns its "vatValue" entry. Example: 2.50 × 2 plus 1.00 × 3 gives 8.00 before that call;
	 * an empty list gives 0.
	 */
	private String getCartTotalPrice(){
		Float total = new Float(0);
		Iterator<CartItem> iterator = cartList.iterator();
		while(iterator.hasNext()){
			CartItem cartItem = iterator.next();
			total = total + (cartItem.getProduct().getPriceForUser() * cartItem.getQta());
		}

		return utility.getProductPriceForUser(total, getApplicationContext(), configFileName).get("vatValue");
	}
	
	/**
	 * Counts pieces, not rows: quantities 2 and 3 give "5", and an empty list gives "0".
	 */
	private String getCartTotalQuantity(){
		int total = 0;
		Iterator<CartItem> iterator = cartList.iterator();
		while(iterator.hasNext()){
			CartItem cartItem = iterator.next();
			total = total + cartItem.getQta();
		}

		return String.valueOf(total);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l,v,position,id);
		
		// get the selected item
		CartItem clickedItem = (CartItem)l.getItemAtPosition(position);
		Products clickedProduct = clickedItem.getProduct();

		// create a new activity
    	
    	Intent i = new Intent(getApplicationContext(), Product_detail.class);
		// The detail screen gets the clicked product, user and config name, plus the fromCart
		// flag.
		i.putExtra("product", clickedProduct);
		i.putExtra("user", user);
		i.putExtra("fromCart", true);
		i.putExtra("configFileName", configFileName);

		// display the activity
		startActivity(i);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.cart, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any exception from a menu action is shown as a toast, and the item still counts as
		// handled.
		try {
			// Handle item selection
			switch (item.getItemId()) {
				case android.R.id.home:
	            	// The up button behaves like back.
	            	super.onBackPressed();
	                return true;
				case R.id.abSearch:
					Intent s = new Intent(getApplicationContext(), Scan.class);
			    	s.putExtra("user", user);
			        s.putExtra("configFileName", configFileName);
					startActivity(s);
					return true;
				
				case R.id.savedCarts:
			        Intent m = new Intent(getApplicationContext(),SavedCarts.class);
			        m.putExtra("user", user);
			        m.putExtra("configFileName", configFileName);
			        startActivity(m);
					return true;
					
				case R.id.profile:
			        Intent c = new Intent(getApplicationContext(),Profile.class);
			        c.putExtra("user", user);
			        c.putExtra("configFileName", configFileName);
			        startActivity(c);
					return true;
		           
		        case R.id.action_update_catalogue:
		        	// A Scan instance is built only to run its forced update check with this
		        	// activity as the caller; it is not started as an activity.
		        	Scan scan = new Scan();
		        	scan.setUser(user);
		        	scan.setConfigFileName(configFileName);
		        	scan.forceCheckForUpdates(getApplicationContext(), this, getResources(), true);
					return true;
		        	
		        case R.id.logout:
					logout();
					return true; 
		            
		        case R.id.exit:
		        	exitProgram();
					return true;
					
				case R.id.info:
			        Intent cr = new Intent(getApplicationContext(),Credits.class);
			        cr.putExtra("user", user);
			        cr.putExtra("configFileName", configFileName);
			        startActivity(cr);
					return true;					
		            	
				case R.id.emptyCart:
					AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
				    alertDlg.setMessage(getResources().getString(R.string.emptyCartActionConfirm));
				    alertDlg.setCancelable(false); 

				    alertDlg.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
					    	try {
							  	utility.emptyCart(getApplicationContext(), configFileName);
							  	
							} catch (IOException e) {
								Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
							}
					    	// After emptying, the activity finishes and restarts with its own
					    	// intent, so the reload shows the empty cart; the restart happens even
					    	// when emptying failed.
					    	finish();

					    	Intent intent = getIntent();
					    	startActivity(intent);
					    }
				    });

			    	alertDlg.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) { }
				    });
				    
				    alertDlg.create().show(); 
					return true;
					
	            default:
	                return super.onOptionsItemSelected(item);
			}
		} catch(Exception e){
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return true;
		} 
	}
	
	// save cart functions
	private void performeSaveCart(String userNote, boolean isSended){
		
		// Appends a SavedCartItem (date, note, items, sent flag) to the serialized "myOrdersList"
		// value in the config file. It then empties the stored cart when emptyCart is set. An
		// empty stored string means no saved carts yet. If deserializing fails, the error is shown
		// and nothing is stored, so the saved carts are kept. The "cart saved" toast appears even
		// after a write error.
		String savedCartList = utility.getStringParameterFromConfigFile(getApplicationContext(), configFileName, "myOrdersList");
		ArrayList<SavedCartItem> savedList = new ArrayList<SavedCartItem>();
		// The stored string is the ObjectSerializer form of the whole list, so each save reads it,
		// appends one record and rewrites all of it.
		if(!savedCartList.isEmpty()){
			try {
				savedList = (ArrayList<SavedCartItem>) ObjectSerializer.deserialize(savedCartList);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				return;
			}
		}
		SavedCartItem cartItemToSave = new SavedCartItem();
		cartItemToSave.setDate(new Date());
		cartItemToSave.setDescription(userNote);
		cartItemToSave.setCartItemList(cartList);
		cartItemToSave.setSended(isSended);
		savedList.add(cartItemToSave);
		try {
			utility.setParameterToConfigFile(getApplicationContext(), configFileName, "myOrdersList", ObjectSerializer.serialize(savedList));
			// Clears only the stored cart; cartList and the views are cleared by emptyCart() or by
			// the restart that follows a save.
			if(emptyCart){
				utility.emptyCart(getApplicationContext(), configFileName);
			}
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
		
		Toast.makeText(getApplicationContext(), getResources().getString(R.string.cartSaved), Toast.LENGTH_LONG).show();
	}
	
	private void saveCart(){
		
		// An empty cart shows a message and opens no dialog.
		if(cartList.isEmpty()){
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.noCartElements), Toast.LENGTH_LONG).show();
		} else {
		
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(getResources().getString(R.string.insertCartDescription));

			// Set an EditText view to get user input 
			final EditText input = new EditText(this);
			input.setSingleLine(false);
			input.setInputType(InputType.TYPE_CLASS_TEXT);
			input.setRawInputType(InputType.TYPE_CLASS_TEXT);
			alert.setView(input);

			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {				

				@Override
				public void onClick(DialogInterface dialog, int which) {
					userNote = input.getText().toString();
					
					// Saved with the sent flag false, then the activity restarts so the list
					// reflects storage, which is empty when emptyCart is set.
					performeSaveCart(userNote, false);
					
					finish();
			    	Intent intent = getIntent();
			    	startActivity(intent);
				}
			});

			alert.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
			    
			    // Cancel only hides the keyboard forced open below; nothing is saved and emptyCart
			    // keeps the value the save button gave it.
			    IBinder token = input.getWindowToken();
			    
			    InputMethodManager t = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			    t.hideSoftInputFromWindow(token, 0);
			  }
			});

			alert.show();
			
			// The keyboard is forced open after show so the note field takes input at once.
			input.requestFocus();
		    InputMethodManager imgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		    imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);	
		}
	}
	
	//send cart functions
	protected void sendCart() throws Exception{
						
		// Both values are read before validation and kept in fields, because performSendOperations
		// uses them after two more dialogs.
		toPortal = utility.getStringParameterFromConfigFile(getApplicationContext(), configFileName, "cartToPortal");		
		toEmail = utility.getStringParameterFromConfigFile(getApplicationContext(), configFileName, "cartToEmail");
			
		// Checks run in order: items present, at least one channel set to "1", then network; the
		// first one that fails is thrown, and its message becomes the caller's toast.
		if (cartList.size()==0) {
			 throw new Exception(getResources().getString(R.string.noCartElements));
		}
		if (!toPortal.equals("1") && !toEmail.equals("1")) {
			throw new Exception(getResources().getString(R.string.sendCartNoPermission));
		}
		if (!utility.isOnline(getApplicationContext())) {
			throw new Exception(getResources().getString(R.string.cartNoConnection));
		}

		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
	  	alertDlg.setMessage(getResources().getString(R.string.emptyCartConfirm));
	  	alertDlg.setCancelable(false); 
	  	// Both answers go on to the note dialog; they differ only in emptyCart, which later
	  	// decides whether the cart is cleared after saving and sending.
	  	alertDlg.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	emptyCart = true;
		    	dialog.cancel();
		    	try {
		    		performSendOperations();
		    	} catch (Exception e){
		    		Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			  	}	    	
		    }
	  	});

	  	alertDlg.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	emptyCart = false;
		    	dialog.cancel();
		    	try {
		    		performSendOperations();
		    	} catch (Exception e){
		    		Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			  	}	    	
		    }
	  	});
	    
	  	alertDlg.create().show(); 

	}
	
	/**
	 * Asks for an order note, builds the CSV (portal) and XLS (email) files, records the cart as
	 * sent, then sends to each enabled channel. The record is written before the upload starts,
	 * while the cart still holds its items.
	 */
	private void performSendOperations() throws Exception {
		// insert order note dialog	   
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getResources().getString(R.string.insertCartNote));

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		input.setSingleLine(false);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setRawInputType(InputType.TYPE_CLASS_TEXT);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			userNote = input.getText().toString();
					
			File cartCsvFile = null;
			File cartXlsFile = null;

			try {				
				// Both files are built from the stored cart with the note and the user; an
				// IOException from either stops the send before anything is recorded or sent.
				cartCsvFile = utility.transformCartToCsv(getApplicationContext(), configFileName, userNote, user, dbHelper);
				cartXlsFile = utility.transformCartToXls(getApplicationContext(), configFileName, userNote, user, dbHelper);				
			} catch (IOException e) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.errorOnFileCartCreation), Toast.LENGTH_LONG).show();		
				dialog.cancel();
				return;
			}catch (ClassNotFoundException e) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.errorOnFileCartCreation), Toast.LENGTH_LONG).show();
				// Any file already built is deleted before returning, so a failed send leaves no
				// half-made pair behind.
				if (cartCsvFile != null) {
					cartCsvFile.delete();
				}
				if (cartXlsFile != null) {
					cartXlsFile.delete();
				}
				dialog.cancel();
				return;
			}
			
			// Only the CSV is checked; if it is missing, nothing is recorded or sent.
			if(!cartCsvFile.exists()) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.errorOnFileCartCreation), Toast.LENGTH_LONG).show();
				dialog.cancel();
				return;
			} 
	        // Made readable by every user, not only by the app.
	        cartCsvFile.setReadable(true, false);
			IBinder token = input.getWindowToken();
			
			InputMethodManager t = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			t.hideSoftInputFromWindow(token, 0);
			
			// Recorded as sent before any upload starts; with emptyCart set, this call also clears
			// the stored cart at this point.
			performeSaveCart(userNote, true);
			
			// Each enabled channel is started in turn: the portal upload finishes asynchronously
			// while the email chooser opens.
			if(toPortal.equals("1")){
				sendToPortal(cartCsvFile);
			}
			if(toEmail.equals("1")){
				sendToEmail(cartXlsFile);
			}
		}
		});

		alert.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
		    
		    	IBinder token = input.getWindowToken();
			    
		    	InputMethodManager t = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		    	t.hideSoftInputFromWindow(token, 0);
			}
		});

		alert.show();
		
		input.requestFocus();
		InputMethodManager imgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);	
	}
	
	private void sendToEmail(File cartXlsFile){
		
		String destinationEmail;
		
		// The recipient comes from the config key "email".
		destinationEmail = utility.getStringParameterFromConfigFile(getApplicationContext(), configFileName, "email");
		
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
				
		String[] to = new String[] {destinationEmail};	
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
		
        // The attachment is shared as a content URI from FileProvider, and this authority must
        // match the provider declared for the app.
        Uri xlsPath = FileProvider.getUriForFile(getApplicationContext(), "com.mellelia.activity.provider", cartXlsFile);

		emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, xlsPath);	

		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.cartSendToEmailSubject));
		emailIntent.putExtra(Intent.EXTRA_TEXT, userNote);		
		startActivity(Intent.createChooser(emailIntent, "Send email..."));
		// Runs right after the chooser starts, not after a mail is sent, so with emptyCart set the
		// list clears while the mail app is open.
		emptyCart();
	}
	
	/**
	 * Empties the stored cart and the list on screen only when the user chose so through the
	 * emptyCart flag. With both channels on, it can run twice: from sendToEmail and from the
	 * portal success callback.
	 */
	private void emptyCart(){
		if(emptyCart){
			try {
			  	utility.emptyCart(getApplicationContext(), configFileName);
			  	
			} catch (IOException e) {
				Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
			// The list and the adapter are both cleared, and the labels are recomputed from the
			// empty list, so the count shows 0.
			cartList.clear();
			cartAdapter.clear();
			
			TextView elementNumber = (TextView) findViewById(R.id.elementNumber);
	    	// This label gets a longer text than the count-only value the other methods write to
	    	// elementNumber.
	    	elementNumber.setText("Prodotti in carrello: " + getCartTotalQuantity() + " - Totale: € " + getCartTotalPrice());
	    	((TextView) findViewById(R.id.cartTotal)).setText(getCartTotalPrice());
	    	cartAdapter.notifyDataSetChanged();
		}
	}
	
	private void sendToPortal(File cartCsvFile){
		
		// Multipart fields: "cart" carries the CSV stream under its file name, and "login" carries
		// the user's login.
		RequestParams params = new RequestParams();
		
		try {
		    params.put("cart", new FileInputStream(cartCsvFile), cartCsvFile.getName());		    
		    params.put("login", user.getLogin());
		} catch(FileNotFoundException e) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.sendCartB2BError),  Toast.LENGTH_LONG).show();
		}
		
		AsyncHttpClient client = new AsyncHttpClient();
		// Success empties the cart when that was chosen; failure only shows a toast and keeps the
		// cart, while the sent record written earlier stays.
		client.post(b2bUrl, params, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.sendCartB2BOk),  Toast.LENGTH_LONG).show();
				emptyCart();
			}
	
		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
		    	Toast.makeText(getApplicationContext(), getResources().getString(R.string.sendCartB2BError),  Toast.LENGTH_LONG).show();
		    }
		});				
	}
		
	private void exitProgram(){
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
	  	alertDlg.setMessage(getResources().getString(R.string.exit_confirm));
	  	alertDlg.setCancelable(false); 

	  	alertDlg.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	// Blanks the stored lastUpdateCheck value before leaving.
		    	utility.setParameterToConfigFile(getApplicationContext(), configFileName, "lastUpdateCheck", "");
		    	
		    	Intent i = new Intent(getApplicationContext(), Login.class);
				// Returns to Login with the activities above it cleared and the exit flag extra
				// set, then finishes this screen.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra(getResources().getString(R.string.exit_code), true);
				finish();
				startActivity(i);
		    }
		});

		alertDlg.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) { }
		});
			    
		alertDlg.create().show(); 
	}
	
	private void logout(){
		// Blanks the saved username, password and language in the preferences named after
		// configFileName; commit writes them synchronously before Login starts.
		SharedPreferences settings = getSharedPreferences(this.configFileName, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("username", "");
        editor.putString("password", "");
        editor.putString("language", "");
        editor.commit(); 
        
        Intent i = new Intent(getApplicationContext(), Login.class);
		
		// close the current activity (this)
		finish();

		startActivity(i);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The dialog is closed whenever the screen leaves the foreground; the later dismiss calls
		// in returnRes and the update task do nothing on a dialog that is already closed.
		if(this.progressDialog!=null)
	    	this.progressDialog.dismiss();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if(this.progressDialog!=null)
	    	this.progressDialog.dismiss();
	}
	
	// check for updates
	
	public void checkForUpdates(Context context, Object caller, Resources res) throws Exception {
				
		// Offline, sendCart is called at once, so its checks report the missing connection.
		if (utility == null) {
			utility = new Utility();
		}
		
		if (dbHelper == null) {
			dbHelper = new DataBaseHelper(context);
		}
		
		if(!utility.isOnline(context)) {
			sendCart();
			return;
		}
		
		// Opened here because onPostExecute reads the local database version through
		// getMyDataBase.
		if (dbHelper.getMyDataBase() == null) {
			dbHelper.openDataBase();  
		}
		
		// display the loading message
    	progressDialog = ProgressDialog.show((Context) caller, res.getString(R.string.pleaseWait),
    			res.getString(R.string.dbUpdating), true);
    	
		// Returns at once; the prompt or sendCart follows from onPostExecute once the version
		// request ends.
		new getServerDbVersionTask(context, dbHelper).execute("");
	}
	
	//asynch task to get the server database version
	private class getServerDbVersionTask extends AsyncTask<String, Void, String> {
		private Context mContext;
		private DataBaseHelper dbHelper;
		
	    /**
	     * Keeps the helper passed in, which here is the outer activity's dbHelper.
	     */
	    public getServerDbVersionTask (Context context, DataBaseHelper _dbHelper) {
	    	mContext = context;
	    	dbHelper = _dbHelper;
	    }
	    //dove fa la chiamata a quella funzione php
	    @Override
	    protected String doInBackground(String... params) {
			// Reads the server DB version as a plain integer body. A failed request, non-200
			// status or non-numeric body leaves the stored server version unchanged. The return
			// value is unused.
			HttpGet httpget = new HttpGet(DataBaseHelper.dbCheckUpdateUrl);
			HttpClient httpclient = new DefaultHttpClient();
			 
			HttpResponse response = null;
			try {
				response = httpclient.execute(httpget);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
			 
				try {
					dbHelper.setServerDbVersion(Integer.parseInt(EntityUtils.toString(entity).trim()));
				} catch (IOException | NumberFormatException e) {
					e.printStackTrace();
					}
			}
			return null;
	    }

	    //risposta sull'interfaccia grafica
	    protected void onPostExecute(String result) {
		   	// Prompts only when a server version was read (non-zero), it is newer than the local
		   	// database, and dbFileUpdate is null. Example: server 5 against local 4 asks the user;
		   	// server 4 against local 4, or server 0, goes straight to sendCart.
		   	if (dbHelper.getServerDbVersion() != 0 && dbHelper.getServerDbVersion() > dbHelper.getMyDataBase().getVersion() && dbHelper.dbFileUpdate == null) {
	    		
		    	progressDialog.dismiss();
		    	
	    		AlertDialog.Builder alertDlg = new AlertDialog.Builder(Cart.this);
	    		alertDlg.setTitle(getResources().getString(R.string.dbUpdateConfirmTitle));
		    	alertDlg.setMessage(getResources().getString(R.string.updateNeeded));
		    	alertDlg.setCancelable(false); 

		    	// Yes carries on with sending; No ends the send, and the progress dialog is
		    	// already closed.
		    	alertDlg.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int id) {
			    		try {
			    			sendCart();
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
						}
			    	}
		    	});

		    	alertDlg.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {	}
			    });
			    
			    alertDlg.create().show(); 
			       
		    } else {	    	
		    	progressDialog.dismiss();
		    	try {
	    			sendCart();
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
		    }
	    }
	}
}
