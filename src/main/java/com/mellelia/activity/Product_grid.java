/*
 * Runs a product search and shows the results in a grid or one-column list, where each item's
 * quantity can be changed and added to the cart. onCreate reads the intent extras, reads the
 * column count from the config file, opens the database and shows a loading dialog. Each onResume
 * builds an empty list and adapter and starts a background thread running viewProducts. That
 * thread queries by barcode or by text and hands the result to returnRes on the UI thread, which
 * fills the adapter. Quantity buttons call back into onButtonClickListner, and the menu handles
 * navigation, adding every item to the cart and switching the column count.
 */
package com.mellelia.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mellelia.adapter.ProductAdapterGrid;
import com.mellelia.database.CartItem;
import com.mellelia.database.DataBaseHelper;
import com.mellelia.database.Products;
import com.mellelia.database.Users;
import com.mellelia.utils.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class Product_grid extends Activity implements ProductAdapterGrid.customButtonListener {



	private TextView content;
	/**
	 * The loading dialog from onCreate and the one from the add-all action share this field;
	 * returnRes, the search's catch block, onPause and onStop dismiss it.
	 */
	private ProgressDialog progressDialog = null;
	private DataBaseHelper dbHelper;
	/**
	 * Replaced on the background thread by the database result; click handlers and the add-all
	 * action index it by grid position.
	 */
	private ArrayList<Products> productList = null;
	/**
	 * Built once in onCreate and run on a new thread at every onResume, so each resume repeats the
	 * search.
	 */
	private Runnable viewProducts;
	private ProductAdapterGrid productAdapter;
	private Utility utility=new Utility();
	/**
	 * A value of 1 means the list layout, and any larger value means the count is computed from
	 * the screen width.
	 */
	private int gridColumnNumber;
	protected String searchText;
	/**
	 * When non-empty, the search uses the product code instead of searchText.
	 */
	private String barcode;
	private boolean packageSearch;
	protected String configFileName;
	private BaseActivity baseActivity=new BaseActivity(); 
	private Users user;
	private Runnable allInCartProcess;
	private GridView gridview;
	/**
	 * The first visible grid position, recorded in onPause and kept across recreation, so a
	 * resumed grid scrolls back to where it was.
	 */
	private int gridviewScrollPosition;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable( new ColorDrawable(getResources().getColor(R.color.actionbarColor)));
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			configFileName=extras.getString("configFileName");
			searchText = extras.getString("searchText");
			user = (Users) getIntent().getSerializableExtra("user");
			barcode=extras.getString("barcode");
			packageSearch=extras.getBoolean("packageSearch");
		}

		// A config value of "3" gives 3 columns, and an empty value falls back to 1.
		String gridNumberColumnsFromConfig=utility.getStringParameterFromConfigFile(getApplicationContext(), configFileName, "gridColumnNumber");
		if (gridNumberColumnsFromConfig.equals(""))
			gridColumnNumber=1;
		else
			gridColumnNumber=Integer.parseInt(gridNumberColumnsFromConfig);

		setContentView(R.layout.product_grid);
		
		// create and open dbhelper
		this.dbHelper = new DataBaseHelper(this);
		dbHelper.setConfigFileName(configFileName);
		this.dbHelper.openDataBase();

		this.viewProducts = new Runnable() {

			public void run() {
				try {
					// A non-empty barcode takes precedence over the search text. On an exception
					// returnRes is never posted, so the grid stays empty and only the loading
					// dialog is dismissed.
					if (barcode!=null && !barcode.equals("")){
						findProductsForUserByCode(barcode);
					}else{
						findProductsForUserByTxt(searchText);
					}
				} catch (Exception e) {

					e.printStackTrace();
					progressDialog.dismiss();
				}
			}
		};
		// Only the dialog is shown here; the query that dismisses it starts in onResume.
		this.progressDialog = ProgressDialog.show(this, "Please wait...","Retrieving data ...", true);
	}
	@Override
	public void onResume(){
		super.onResume();
		invalidateOptionsMenu();
		// Fresh list and adapter objects each time, so results from an earlier resume are not
		// added twice.
		productList = new ArrayList<Products>();
		productAdapter = new ProductAdapterGrid(this,R.layout.grid_item,productList,configFileName,packageSearch,gridColumnNumber);
		productAdapter.setCustomButtonListner(this);
		// The query runs off the UI thread, started once productList and productAdapter exist. Its
		// result is applied by returnRes through runOnUiThread.
		Thread thread = new Thread(null, viewProducts,"backgroundTask");
		thread.start();
		gridview = (GridView) findViewById(R.id.list_grid);
		// The stored number only picks the branch. For example, a stored 3 on a 1000-pixel
		// portrait screen still ends up with 2 columns.
		if (gridColumnNumber>1)
			setColumnNumberByScreenWidth(gridview);
		else
			gridview.setNumColumns(gridColumnNumber);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent i=new Intent(getApplicationContext(), Product_detail.class);
				Products clickedProduct=productList.get(position);
				i.putExtra("product", clickedProduct);
				i.putExtra("user", user);
				i.putExtra("configFileName", configFileName);
				startActivity(i);

			}
		});
		gridview.setAdapter(productAdapter);
		 if (gridviewScrollPosition !=0){
	            // Posted so the selection is applied after the grid has its adapter and can lay
	            // out.
	            gridview.post(new Runnable()
	            {
	                public void run()
	                {
	                    gridview.setSelection(gridviewScrollPosition);
	                }
	            });
	        }
	}
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Without this, the scroll position would be lost when the activity is recreated.
        savedInstanceState.putInt("gridviewScrollPosition", gridviewScrollPosition);
    }
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        gridviewScrollPosition = savedInstanceState.getInt("gridviewScrollPosition");
    }
	/**
	 * Runs on the search thread; any exception from the query goes to the catch in viewProducts,
	 * and returnRes is posted only after the list has been replaced.
	 */
	private void findProductsForUserByCode(String txt) throws Exception{

		productList = new ArrayList<Products>();
		productList=dbHelper.findProduct(txt,user,packageSearch);
		runOnUiThread(returnRes);

	}
	/**
	 * Same flow as the code search, but matches on free text; packageSearch is passed through to
	 * the query in both cases.
	 */
	private void findProductsForUserByTxt(String txt) throws Exception{

		productList = new ArrayList<Products>();
		productList=dbHelper.findProductByTxt(txt,user,packageSearch);
		runOnUiThread(returnRes);

	}
	/**
	 * Runs on the UI thread. It passes each found product to the adapter, then writes the count
	 * line, for example "<listElementsFind>: 5 <searchFor> 'milk'", or the barcode form when a
	 * barcode was used.
	 */
	private Runnable returnRes = new Runnable() {

		public void run() {
			if(productList != null && productList.size() > 0){
				productAdapter.notifyDataSetChanged();
				for(int i=0;i<productList.size();i++)
					productAdapter.add(productList.get(i));
			}
			TextView elementNumber=(TextView)findViewById(R.id.elementNumber);
			elementNumber.setText(getResources().getString(R.string.listElementsFind) +": "+ productList.size());
			if (barcode!=null && barcode.length()>0){
				elementNumber.setText(elementNumber.getText()+" "  +getResources().getString(R.string.searchFor)+" "+"barcode "+ barcode );
			}else{
				elementNumber.setText(elementNumber.getText()+" "  +getResources().getString(R.string.searchFor)+" "+"'" + searchText+"'" );
			}
			
			// This is the normal point where the loading dialog from onCreate goes away.
			progressDialog.dismiss();
			productAdapter.notifyDataSetChanged();
		}
	};
	public void onButtonClickListner(int position, View v) {
		// The quantity field is looked up in the parent of the clicked button, so the buttons and
		// the field must share one parent view.
		EditText qta=(EditText) ((View) v.getParent()).findViewById(R.id.qta);
        switch (v.getId()) {
            case R.id.addQta:
            	if(qta.getText().toString().equals("")){
					qta.setText("0");
				}
				int qtaNumber=Integer.parseInt(qta.getText().toString()); 
				// For products sold in packs with checkPzMulti set, the shown quantity is
				// converted to packs first. With 12 shown and unitPack 6, that gives 2, then 3
				// after the increment, and 3 is passed to getProductQta. Integer division means 13
				// shown also gives 2.
				if(productList.get(position).getUnitPack() > 0 && productList.get(position).isCheckPzMulti())
					qtaNumber=qtaNumber/productList.get(position).getUnitPack();
				qtaNumber++;
				qtaNumber=productList.get(position).getProductQta(qtaNumber);
				qta.setText(""+qtaNumber);
				productList.get(position).setTempQta(qtaNumber);
				// The temporary quantity is stored on the product and also through the utility
				// under this config file.
				utility.setTempQtaList(getApplicationContext(), configFileName,productList.get(position));
                break;
            case R.id.subQta:
            	if(qta.getText().toString().equals("")){
					qta.setText("0");
				}
            	int qtaNum=Integer.parseInt(qta.getText().toString()); 
            	if(productList.get(position).getUnitPack() > 0 && productList.get(position).isCheckPzMulti())
                	qtaNum=qtaNum/productList.get(position).getUnitPack();
                // At zero the value stays at 0 instead of going negative.
                if(qtaNum > 0){
                	qtaNum--;
                	qtaNum=productList.get(position).getProductQta(qtaNum);
                	qta.setText(""+qtaNum);
                	productList.get(position).setTempQta(qtaNum);
                }else{
                	qta.setText("0");
                	productList.get(position).setTempQta(0);
                }
                utility.setTempQtaList(getApplicationContext(), configFileName,productList.get(position));
                break;
            case R.id.addToCart:
            	// An empty field or "0" adds nothing and only shows a message.
            	if (qta.getText().toString().equals("") || qta.getText().toString().equals("0"))
            		Toast.makeText(getApplicationContext(),getResources().getString(R.string.noProductQuantity), Toast.LENGTH_SHORT).show();
            	else{
            		CartItem cartItem=new CartItem();
            		cartItem.setProduct(productList.get(position));
                	cartItem.setQta(Integer.parseInt(qta.getText().toString()));
                	try {
						// On success, the field and the temporary quantity go back to 0. On an IO
						// or class error, the entered quantity is kept and the message is shown.
						utility.addProductToCart(cartItem,getApplicationContext(),configFileName);
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.productAddToCartOk), Toast.LENGTH_SHORT).show();
						qta.setText("0");
						productList.get(position).setTempQta(0);
						utility.removeProductFromTempQtaList(getApplicationContext(), configFileName,productList.get(position));
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "Error:" + e.getMessage(), Toast.LENGTH_LONG).show();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "Error:" + e.getMessage(), Toast.LENGTH_LONG).show();
					}
            		// Forces onCreateOptionsMenu to run again, so the cart badge shows the new
            		// count.
            		invalidateOptionsMenu();
            	}

                break;
        	default:
        		break;
        }


    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.product_grid, menu);
		MenuItem item = menu.findItem(R.id.action_cart);
		LayerDrawable icon = (LayerDrawable) item.getIcon();
		MenuItem viewSelection = menu.findItem(R.id.change_view);
		// The title and icon name the view the user would switch to, not the current one.
		if (gridColumnNumber==1){
			viewSelection.setTitle(getResources().getString(R.string.changeViewToGrid));
			viewSelection.setIcon(getResources().getDrawable(R.drawable.ic_view_module_white_36dp));
		}
		else{
			viewSelection.setTitle(getResources().getString(R.string.changeViewToList));
			viewSelection.setIcon(getResources().getDrawable(R.drawable.ic_view_list_white_36dp));
		}

		try {
			// The cart count arrives as a string and is parsed for the badge. If reading it fails,
			// the menu is still shown without a badge update.
			int cartProductsNumber= Integer.parseInt(utility.getCartProductsNumber(getApplicationContext(),configFileName));
			utility.setBadgeCount(this, icon, cartProductsNumber);
			if(android.os.Build.VERSION.SDK_INT>android.os.Build.VERSION_CODES.JELLY_BEAN)
				invalidateOptionsMenu();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any exception from a menu action is caught and shown as a message, and the item still
		// counts as handled.
		try{
			switch (item.getItemId()) {
			case R.id.profile:
				Intent p=new Intent(getApplicationContext(), Profile.class);
				p.putExtra("user", user);
				p.putExtra("configFileName", configFileName);
				startActivity(p);
				return true;
			case R.id.info:
				Intent cr=new Intent(getApplicationContext(), Credits.class);
				cr.putExtra("user", user);
				cr.putExtra("configFileName", configFileName);
				startActivity(cr);
				return true;
			case R.id.exit:
				exitProgram();
				return true;
			case R.id.abSearch:
				Intent s=new Intent(getApplicationContext(), Scan.class);
				s.putExtra("user", user);
				s.putExtra("configFileName",configFileName);
				startActivity(s);
				return true;
			// Opens the same Scan screen as abSearch, but with scanImmediately set.
			case R.id.barcodeSearch:
				Intent i=new Intent(getApplicationContext(), Scan.class);
				i.putExtra("user", user);
				i.putExtra("scanImmediately",true);
				i.putExtra("configFileName",configFileName);
				startActivity(i);
				return true;
			case R.id.action_cart:
				Intent c=new Intent(getApplicationContext(), Cart.class);
				c.putExtra("user", user);
				c.putExtra("configFileName",configFileName);
				startActivity(c);
				return true;
			case R.id.allInCart:
				// The add-all work is run through runOnUiThread from the UI thread, so it executes
				// in place rather than in the background.
				this.progressDialog = ProgressDialog.show(this, getResources().getString(R.string.pleaseWait),getResources().getString(R.string.addToCartInProgress), true);
				allInCartProcess = new Runnable() {
					
					@Override
					public void run() {
						GridView grid = (GridView) findViewById(R.id.list_grid);
						// The loop covers every adapter position, not only visible rows, and reads
						// each product by the same index in productList.
						int positions =grid.getCount();
						ArrayList<CartItem> listToAdd=new ArrayList<CartItem>();
						for (int x = 0; x < positions; x++) {
							CartItem cartItem=new CartItem();
		            		cartItem.setProduct(productList.get(x));
		            		// The quantity is the temporary one if set, otherwise packageQta,
		            		// otherwise 0. Only items with a positive quantity are added, and once
		            		// they are in the cart they are reset to 0.
		            		int tempQta=productList.get(x).getTempQta();
		            		// The temporary quantity comes first, then packageQta, then 0. For
		            		// example, tempQta 0 and packageQta "4" give 4. Items with a quantity
		            		// of 0 are skipped.
		            		if (tempQta==0){
		            			if(productList.get(x).getPackageQta()!=null)
		            				tempQta=Integer.parseInt(productList.get(x).getPackageQta());
		            			else
		            				tempQta=0;
		            		}
		            		cartItem.setQta(tempQta);
		            		
		            		if(cartItem.getQta()>0){
								listToAdd.add(cartItem);
		            		}
						}
		        		try {
							utility.addProductsToCart(listToAdd,getApplicationContext(),configFileName);
							for (CartItem added : listToAdd) {
								// Each added product's position is found again by indexOf.
								// Subtracting the first visible position gives the on-screen row,
								// which is null for rows that are scrolled away.
								int x = productList.indexOf(added.getProduct());
								ViewGroup gridChild = (ViewGroup) grid.getChildAt(x - grid.getFirstVisiblePosition());
								// Clearing both quantities means a second add-all press adds
								// nothing for these products.
								productList.get(x).setPackageQta("0");
								productList.get(x).setTempQta(0);
		            			if (gridChild != null) {
								    int childSize = gridChild.getChildCount();
								    for (int k = 0; k < childSize; k++) {
								    	// Only LinearLayout children of the row are searched for
								    	// the quantity field.
								    	if (gridChild.getChildAt(k) instanceof LinearLayout){
								    		EditText qta=(EditText) gridChild.getChildAt(k).findViewById(R.id.qta);
								    		qta.setText("0");
								    	}
								    }
		            			}
							}
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.productAddToCartOk), Toast.LENGTH_SHORT).show();
						} catch (IOException e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(), "Error:" + e.getMessage(), Toast.LENGTH_LONG).show();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(), "Error:" + e.getMessage(), Toast.LENGTH_LONG).show();
						}
						progressDialog.dismiss();
    					invalidateOptionsMenu();
					}
				};

		        runOnUiThread(allInCartProcess); 
				return true;
			case R.id.savedCarts:
				Intent m=new Intent(getApplicationContext(), SavedCarts.class);
				m.putExtra("user", user);
				m.putExtra("configFileName", configFileName);
				startActivity(m);
				return true;
			case R.id.logout:
				logout();
				return true;
			case R.id.change_view:
				GridView gridview = (GridView) findViewById(R.id.list_grid);
				if(gridview.getNumColumns()==1){
					// Switching to multiple columns is refused on displays narrower than 799
					// pixels.
					if (this.getWindowManager().getDefaultDisplay().getWidth()<799){
						Toast.makeText(getApplicationContext(),getResources().getString(R.string.screenTooSmall), Toast.LENGTH_SHORT).show();	
						return true;
					}
					gridColumnNumber=setColumnNumberByScreenWidth(gridview);
				}else{
					gridview.setNumColumns(1);
					gridColumnNumber=1;
				}
				// The new count is saved so later screens and restarts use it. onResume is then
				// called directly to rebuild the adapter and run the search again.
				utility.setParameterToConfigFile(getApplicationContext(), configFileName, "gridColumnNumber", gridColumnNumber+"");
				onResume();


				return true;
			default:
				return super.onOptionsItemSelected(item);
			}
		}catch (Exception e){
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
			return true;
		}

	}
	/**
	 * Picks the column count from the screen resolution. For example, 1280x800 gives 3, 800x1280
	 * gives 2 and 720x1280 gives 1. Three columns need a landscape width above 1279, and two need
	 * any width above 720. The count is applied to the grid and returned.
	 */
	private int setColumnNumberByScreenWidth(GridView gridview) {
		int currentOrientation;
		int width;
		int height;
		gridview.setGravity(Gravity.CENTER);
		int numColumns=gridview.getNumColumns();
		Map<String, Integer> map=Utility.getScreenResolution(getApplicationContext());
		width=map.get("width");
		height=map.get("height");
		Display mdisp = getWindowManager().getDefaultDisplay();
		int defaultColumnCount = 1;
		currentOrientation = mdisp.getRotation();
		if((width>1279 && width>height)){
			numColumns=gridview.getNumColumns();
			gridview.setNumColumns(gridview.AUTO_FIT);
			defaultColumnCount = 3;
			gridview.setNumColumns(defaultColumnCount);
		}else if(width>720){
			defaultColumnCount = 2;
			gridview.setNumColumns(gridview.AUTO_FIT);
			gridview.setNumColumns(defaultColumnCount);
		}else{
			defaultColumnCount = 1;
			gridview.setNumColumns(defaultColumnCount);
		}

		return defaultColumnCount;
	}
	/**
	 * Inflated without a parent, so the caller decides where the view is attached.
	 */
	public View getMulticolumnView() {
	    return getLayoutInflater().inflate(R.layout.grid_item_multicolumn,null);
	}
	/**
	 * The dialog cannot be dismissed by tapping outside it. Choosing "yes" clears lastUpdateCheck,
	 * finishes this screen and opens Login with CLEAR_TOP and the exit flag set to true. Choosing
	 * "no" just closes the dialog.
	 */
	private void exitProgram() {
		AlertDialog.Builder alertDlg;
		alertDlg = new AlertDialog.Builder(this);
		alertDlg.setMessage(getResources().getString(R.string.exit_confirm));
		alertDlg.setCancelable(false);
		alertDlg.setPositiveButton(getResources().getString(R.string.yes),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				utility.setParameterToConfigFile(getApplicationContext(), configFileName, "lastUpdateCheck", "");
				Intent intent=new Intent(getApplicationContext(), Login.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra(getResources().getString(R.string.exit_code), true);
				finish();
				startActivity(intent);
			}
		});
		alertDlg.setNegativeButton(getResources().getString(R.string.no),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				return;		
			}
		});
		alertDlg.create().show();
	}
	/**
	 * Only shows the under-construction message.
	 */
	private void createView() {
		Toast.makeText(getApplicationContext(), getResources().getString(R.string.underConstruction), Toast.LENGTH_SHORT).show();
	}
	private void logout() {
		// The preferences file has the same name as the config file. Username, password and
		// language are blanked and written with commit before Login is opened.
		SharedPreferences settings = getSharedPreferences(configFileName, MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		editor.putString("username", "");
		editor.putString("password", "");
		editor.putString("language", "");
		editor.commit();
		Intent intent=new Intent(getApplicationContext(), Login.class);
		finish();
		startActivity(intent);
	}

	@Override
	public void onPause() {
		GridView gridview = (GridView) findViewById(R.id.list_grid);
		// Saved before super.onPause so the next onResume can restore this scroll position.
		gridviewScrollPosition = gridview.getFirstVisiblePosition();
		super.onPause(); 	
		// Dismissed here so the dialog does not outlive the activity's window.
		if(progressDialog!=null)
			progressDialog.dismiss();
	}

	@Override
	public void onStop() {
		super.onStop();
		if(progressDialog!=null)
			progressDialog.dismiss();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the database opened in onCreate; the search thread uses it until it finishes.
		dbHelper.close();
	}
}
