/*
 * Shows the products that match a barcode or a text search and lets the user set a quantity per
 * row and add it to the cart. onCreate reads the search inputs from the intent, opens the database
 * and runs the query on a background thread while a wait dialog is shown. The query stores its
 * result in productList and posts returnRes to the UI thread, which fills the adapter, writes the
 * result count and dismisses the dialog. Row buttons call back into onButtonClickListner, and the
 * options menu shows a cart badge and links to scan, cart, logout and exit.
 */
package com.mellelia.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mellelia.adapter.ProductAdapterList;
import com.mellelia.database.CartItem;
import com.mellelia.database.DataBaseHelper;
import com.mellelia.database.Products;
import com.mellelia.database.Users;
import com.mellelia.utils.Utility;

import java.io.IOException;
import java.util.ArrayList;

public class Product_list extends ListActivity implements    ProductAdapterList.customButtonListener  {

	private ProgressDialog progressDialog = null;
	private ProductAdapterList productAdapter;
	/**
	 * Starts empty for the adapter, then is replaced by the list the database returns; returnRes
	 * and addToCart both read it, and addToCart indexes it by row position.
	 */
	private ArrayList<Products> productList = null;
	private Runnable viewProducts;
	protected String configFileName;
	protected String searchText;
	private Users user;
	/**
	 * When non-empty, a barcode search runs instead of the text search.
	 */
	private String barcode;
	/**
	 * Passed unchanged to both database lookups.
	 */
	private boolean packageSearch;
	private DataBaseHelper dbHelper;
	private TextView content;
	private Utility utility = new Utility();
	private BaseActivity baseActivity = new BaseActivity();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no extras every search field stays null or false, so the text search runs with a
		// null text.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			this.configFileName = extras.getString("configFileName");
			this.searchText = extras.getString("searchText");
			this.user = (Users) this.getIntent().getSerializableExtra("user");
			this.barcode = extras.getString("barcode");
			this.packageSearch = extras.getBoolean("packageSearch");
		}

		setContentView(R.layout.product_list);
		// The helper gets the config file name before it is opened; the same connection is closed
		// in onDestroy.
		dbHelper = new DataBaseHelper(this);
		dbHelper.setConfigFileName(configFileName);
		dbHelper.openDataBase();
		// Runs on a background thread. A non-empty barcode takes priority over the search text.
		// Any failure is reported as a toast and dismisses the wait message, which must be posted
		// to the UI thread.
		this.viewProducts = new Runnable() {
			public void run() {
				try {
					// check for barcode
					if (barcode != null && !barcode.equals("")) {
						findProductsForUserByCode(barcode);
					}
					// or by text
					else {
						findProductsForUserByTxt(searchText);
					}
				} catch (final Exception e) {
					// toasts must be shown from the UI thread
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
							progressDialog.dismiss();
						}
					});
				}
			}
		};

		// An empty list is bound first so the screen shows no rows until returnRes adds the
		// results.
		this.productList = new ArrayList<Products>();
		// set adapter
		this.productAdapter = new ProductAdapterList(this,
				R.layout.product_item, this.productList, configFileName); 
		// Routes the quantity and cart buttons of every row to onButtonClickListner.
		this.productAdapter.setCustomButtonListner(Product_list.this); 
		setListAdapter(this.productAdapter);
		
		// The thread is started before the dialog is assigned. returnRes and the error toast still
		// see a non-null dialog because they are posted to the main thread and only run after
		// onCreate returns.
		Thread thread = new Thread(null, viewProducts, "backgroundTask");
		thread.start();
		// display wait message
		progressDialog = ProgressDialog.show(Product_list.this, "Please wait...", "Retrieving data ...", true);
	}

	@Override
    public void onResume() {
        super.onResume();
        // Rebuilding the menu rereads the cart count, so the badge is current when the user comes
        // back to this screen.
        invalidateOptionsMenu();
    }
	
	/**
	 * Runs on the background thread; the lookup replaces productList and the UI work is posted as
	 * returnRes.
	 */
	private void findProductsForUserByCode(String code) throws Exception {
		this.productList = new ArrayList<Products>();
		this.productList = dbHelper.findProduct(code, this.user, this.packageSearch);
		runOnUiThread(returnRes);
	}

	private void findProductsForUserByTxt(String txt) throws Exception {
		this.productList = new ArrayList<Products>();
		// search for string
		this.productList = this.dbHelper.findProductByTxt(txt, this.user, this.packageSearch);
		runOnUiThread(returnRes);
	}

	/**
	 * Runs on the UI thread once a search ends. With three barcode results, each is passed to the
	 * adapter's add and the label reads the listElementsFind text, ": 3", then the searchFor text,
	 * " barcode " and the code; a text search shows the search text in quotes instead.
	 */
	private Runnable returnRes = new Runnable() {
		public void run() {
			if (productList != null && productList.size() > 0) {
				// notify data set
				productAdapter.notifyDataSetChanged();
				for (int i = 0; i < productList.size(); i++)
					productAdapter.add(productList.get(i));
			}
			// number of records selected
			TextView elementNumber = (TextView) findViewById(R.id.elementNumber);
			elementNumber.setText(getResources().getString(R.string.listElementsFind) + ": " + 
								  productList.size());
			if (barcode != null && barcode.length() > 0)
				elementNumber.setText(elementNumber.getText() + " " + getResources().getString(R.string.searchFor) + " barcode " + barcode);
			else
				elementNumber.setText(elementNumber.getText() + " " + getResources().getString(R.string.searchFor) + " '" + searchText + "'");
			// hide progress dialog and notify data set
			progressDialog.dismiss();
			productAdapter.notifyDataSetChanged();
		}
	};

	// link to the detail page
	@Override
	protected void onListItemClick(ListView l, View v, int pos, long id) {
		super.onListItemClick(l, v, pos, id);
		// get product
		Products clickedProduct = (Products) l.getItemAtPosition(pos);
		// go to product detail
		Intent i = new Intent(getApplicationContext(), Product_detail.class);
		i.putExtra("product", clickedProduct);
		i.putExtra("user", user);
		i.putExtra("configFileName", configFileName);
		startActivity(i);
	}
	
	@Override 
	public void onButtonClickListner(final int position, View v) {  
		
		// The quantity box is looked up inside the row that holds the tapped button, so each row
		// keeps its own quantity.
		EditText qta = (EditText)((View)v.getParent()).findViewById(R.id.qta); 
		CartItem cartItem = null;
		
	    switch (v.getId()) {
	    
	    // An empty box counts as 0, so the first tap shows 1.
	    case R.id.addQta: {
	    	if (qta.getText().toString().equals(""))
	    		qta.setText("0");
	    	int qtaNumber = Integer.parseInt(qta.getText().toString());
	    	qtaNumber++;
	    	qta.setText("" + qtaNumber);
	    	break;
	    }
	    	
	    case R.id.subQta: {
	    	if (qta.getText().toString().equals(""))
	    		qta.setText("0");   	
	    	int qtaNum = Integer.parseInt(qta.getText().toString());
	    	// The quantity never goes below 0; a tap at 0 leaves "0".
	    	if (qtaNum > 0) {
	    		qtaNum--;
	    		qta.setText("" + qtaNum);
	    	}
	    	else
	    		qta.setText("0");	
	    	break;
	    }
	    
	    case R.id.addToCart: {
	    	// An empty box or "0" adds nothing and shows the noProductQuantity message instead.
	    	if (!qta.getText().toString().equals("") && !qta.getText().toString().equals("0")) {
	    		cartItem = new CartItem();
		    	// The position is the row index, which matches productList because returnRes adds
		    	// items in list order.
		    	cartItem.setProduct(productList.get(position));
		    	cartItem.setQta(Integer.parseInt(qta.getText().toString()));
		    	try {
					utility.addProductToCart(cartItem, getApplicationContext(), configFileName);
					// message for all ok
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.productAddToCartOk), Toast.LENGTH_SHORT).show();
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "Error:" + e.getMessage(), Toast.LENGTH_LONG).show();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "Error:" + e.getMessage(), Toast.LENGTH_LONG).show();
				}
	    		// refresh the cart badge
		    	invalidateOptionsMenu();
	    	}
	    	else {
	    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.noProductQuantity), Toast.LENGTH_SHORT).show();
	    	}
	    	break;
	    }
	    
	  }
	}
	
	 // set the number of products in the cart
	 public boolean onCreateOptionsMenu(Menu menu) {
		 // Inflate the menu; this adds items to the action bar if it is present.
		 getMenuInflater().inflate(R.menu.product_list, menu);
		 // cart option
		 MenuItem item = menu.findItem(R.id.action_cart);
		 // The cart icon is cast to a LayerDrawable so the badge count can be drawn on it.
		 LayerDrawable icon = (LayerDrawable) item.getIcon();
		 try {
			 // The cart count comes back as text and is parsed; an IOException or
			 // ClassNotFoundException leaves the icon without a count, and the menu is still
			 // shown.
			 int cartProductsNumber = Integer.parseInt(this.utility.getCartProductsNumber(getApplicationContext(), this.configFileName));
			 this.utility.setBadgeCount(this, icon, cartProductsNumber);
			 if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) { 
				 invalidateOptionsMenu();
			 }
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
			 Intent c;
			 switch (item.getItemId()) {

			 // product search
			 case R.id.abSearch: {
				 // The search item returns to the parent screen, where a new search can be
				 // entered.
				 NavUtils.navigateUpFromSameTask(this);
				 return true;
			 }

			 // barcode search
			 case R.id.barcodeSearch: {
				 c = new Intent(getApplicationContext(), Scan.class);
				 c.putExtra("user", this.user);
				 // Asks the scan screen to start scanning at once.
				 c.putExtra("scanImmediately", true);
				 c.putExtra("configFileName", this.configFileName);
				 startActivity(c);
				 return true;
			 }

			 // cart
			 case R.id.action_cart: {
				 c = new Intent(getApplicationContext(), Cart.class);
				 c.putExtra("user", this.user);
				 c.putExtra("configFileName", this.configFileName);
				 startActivity(c);
				 return true;
			 }

			 // logout
			 case R.id.logout: {
				 this.logout();
				 return true;
			 }

			 // profile
			 case R.id.profile: {
				 // The profile item is consumed without opening anything.
				 return true;
			 }

			 // exit
			 case R.id.exit: { 
				 this.exitProgram(); 
				 return true;
			 }

			 default: {
				 return super.onOptionsItemSelected(item);
			 }
			 }
		 } catch (Exception e) {
			 // Any failure while handling an item is shown as a toast and the click is treated as
			 // handled.
			 Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
			 return true;
		 }
	 }

	 /**
	  * Show alert for program exit
	  */
	 private void exitProgram() {
		 AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		 alertDlg.setMessage(getResources().getString(R.string.exit_confirm));
		 // The dialog cannot be dismissed by back or an outside tap, so the user must choose yes
		 // or no.
		 alertDlg.setCancelable(false);
		 alertDlg.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			 // click for go to home
			 public void onClick(DialogInterface dialog, int id) {
				 Intent intent = new Intent(getApplicationContext(), Login.class);
				 // Clears the activities above Login and passes the exit_code extra set to true to
				 // it.
				 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				 intent.putExtra(getResources().getString(R.string.exit_code), true);
				 finish();
				 startActivity(intent);
			 }
		 });

		 alertDlg.setNegativeButton(getResources().getString(R.string.no), 
				 new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int which) {
				 // nothing
			 }
		 });

		 AlertDialog alert = alertDlg.create();
		 // show
		 alert.show();
	 }

	 private void createView() {
		 // message for developers
		 Toast.makeText(getApplicationContext(), getResources().getString(R.string.underConstruction), Toast.LENGTH_SHORT).show();
	 }
	 
	 private void logout() {
		 // set empty fields in the configuration file
		 SharedPreferences settings = this.getSharedPreferences(this.configFileName, MODE_PRIVATE);
		 SharedPreferences.Editor editor = settings.edit();
		 editor.putString("username", "");
		 editor.putString("password", "");
		 editor.putString("language", "");
		 // commit writes synchronously, so the values are cleared before the login screen starts.
		 editor.commit();

		 // go to login page
		 Intent intent = new Intent(getApplicationContext(), Login.class);
		 finish();
		 startActivity(intent);
	 }

	 @Override
	 public void onPause() {
		 super.onPause();
		 // set hide waiting message
		 if (this.progressDialog != null)
			 this.progressDialog.dismiss();
	 }

	 @Override
	 public void onStop() {
		 super.onStop();
		 // set hide waiting message
		 if (this.progressDialog != null)
			 this.progressDialog.dismiss();
	 }

	 @Override
	 public void onDestroy() {
		 super.onDestroy();
		 // Closes the database connection opened in onCreate.
		 this.dbHelper.close();
	 }
	 
}
