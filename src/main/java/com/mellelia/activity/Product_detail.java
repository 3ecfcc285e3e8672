/*
 * Shows one product passed in through the launching Intent, lets the user choose a quantity and
 * add it to the cart, and fetches the product's availability from a remote endpoint. onCreate
 * reads the product, user and config file name from the Intent and restores any temporary quantity
 * saved earlier through Utility. It then wires the quantity controls, fills in description, price
 * and image, and finally posts the availability request. The quantity lives in three places at
 * once: the one-element counter array, the qta field text and the product's temporary quantity.
 * Each change from the buttons or the field writes the product back to Utility's temporary list so
 * it outlives this screen. The options menu shows a cart badge and opens the other screens,
 * passing the user and config file name along.
 */
package com.mellelia.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mellelia.database.CartItem;
import com.mellelia.database.Products;
import com.mellelia.database.Users;
import com.mellelia.utils.Utility;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class Product_detail extends Activity {

    //UI members
    ImageView imageView;
    ImageView availabilityImage;
    TextView  unitPackNumber;
    TextView  itemsNumber;
    TextView  productAvailability;
    TextView  qta;

    Products product;
    Users user;
    String configFileName;
    String selectedLang;

    /**
     * Filled only by the availability response; they stay null until the asynchronous request
     * succeeds.
     */
    String availabilityQta;
    String availabilityText;
    String availabilityColor;
    /**
     * Reset to false by every successful response and set back to true only when qtaVisible is
     * "1".
     */
    boolean writeQta        = true;
    /**
     * Only ever switched off, by a response whose testoVisible is "0"; nothing in this class turns
     * it back on.
     */
    boolean writeDisponibility = true;
    /**
     * Set from the "fromCart" extra; when true the quantity field starts at zero whatever
     * temporary value was saved.
     */
    boolean fromCart    = false;

    /**
     * Shared helper for config file values, the temporary quantity list, cart storage and the menu
     * badge.
     */
    private Utility utility            = new Utility();

    //calcola la disponibilità prodotto
    String urlAvailabily = "http://agents.example/app_utility/availabilityText.php";

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //////BACKGROUND/////
        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbarColor)));
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent i = getIntent();
        // The product and user extras must be present: the product is dereferenced below and the
        // user's login is sent with the availability request.
        this.product = (Products) i.getSerializableExtra("product");
        this.user = (Users) i.getSerializableExtra("user");
        this.configFileName = i.getStringExtra("configFileName");

        if(i.getBooleanExtra("fromCart", false))
            this.fromCart = true;

        //prendo la lingua configurata
        this.selectedLang = utility.getConfigSelectedLanguage(this.getBaseContext(), this.configFileName);

        // Must run before any findViewById call below, otherwise the lookups find no views.
        setContentView(R.layout.product_detail);

        TextView title                 = (TextView) findViewById(R.id.productDetailTitle);
        TextView description           = (TextView) findViewById(R.id.productDetailDescription);
        TextView price                 = (TextView) findViewById(R.id.productDetailPriceValue);
        TextView unitPack              = (TextView) findViewById(R.id.unitPackItem);
        productAvailability            = (TextView) findViewById(R.id.productDetailAvailability);
        itemsNumber                    = (TextView) findViewById(R.id.productDetailNumberItems);

        imageView                  = (ImageView) findViewById(R.id.productImage);

        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                // A missing Wi-Fi NetworkInfo is treated like a disconnected one, so the full
                // image screen opens only on a connected Wi-Fi network.
                if (mWifi == null || !mWifi.isConnected())
                {
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.imgDetailWifi),Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Intent intent = new Intent(getApplicationContext(), ImageDetail.class);
                    intent.putExtra("user",user);
                    intent.putExtra("product",product);
                    startActivity(intent);
                }
            }
        });

        // Declared as a one-element array so the anonymous listeners below can change it. For pz
        // multi products it counts packs, otherwise it holds the plain quantity, matching how
        // onTextChanged derives it.
        final int[] counter = {0};

        // controllo se quel prodotto ha dei valori temporanei di quantità
        try
        {
            // A saved quantity replaces the product's own only when it is positive; read errors
            // are only logged, leaving the quantity that came with the Intent.
            int savedTempQta = utility.getProductQuantityInTempList(getApplicationContext(), this.configFileName, this.product.getProductCode());

            if(savedTempQta > 0)
                this.product.setTempQta(savedTempQta);

        }
        catch (IOException e)
        {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        //se il prodotto ha inserito una quantità temporanea
        if(this.product.getTempQta() > 0)
        {
            counter[0] = this.product.getTempQta();

            if(this.product.isCheckPzMulti())
                counter[0] = this.product.getTempQta()/this.product.getUnitPack();


        }

        Button addQta                  = (Button) findViewById(R.id.addQta);
        Button subQta                  = (Button) findViewById(R.id.subQta);
        qta                            = (TextView) findViewById(R.id.qta);

        qta.setBackgroundColor(getResources().getColor(R.color.white));
        qta.setTextColor(getResources().getColor(R.color.black));

        // se ho dei valori temporanei allora li scrivo a video
        if (this.product.getTempQta() > 0)
            qta.setText(""+this.product.getTempQta());
        else if(this.product.getUnitPack() > 0) {
            // With no temporary quantity, shows the quantity for zero button steps, but only when
            // a unit pack is defined.
            qta.setText("" + this.product.getProductQta(0));
        }

        if(this.fromCart)
        {
            // Coming from the cart always starts from zero, though the product's temporary
            // quantity is left as it was.
            qta.setText("0");
            counter[0] = 0;
        }

        // se il prodotto ha il flag pz multi attivo, disattivo la possibilità di modificare la quantià
        if(this.product.isCheckPzMulti())
        {
            // Pz multi quantities can then only change through the buttons, in steps of whole
            // packs.
            qta.setEnabled(false);
        }

        // se ho una quantità nel campo quantità la rendo anche temporanea
        if(!qta.getText().toString().equals("") && Integer.parseInt(qta.getText().toString()) > 0)
        {
            // The TextWatcher is not attached yet, so the setText calls above saved nothing; a
            // positive starting value is saved to the temporary list explicitly here.
            utility.setTempQtaList(getApplicationContext(), this.configFileName, this.product);
        }

        //bottone + della quantità
        addQta.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                counter[0]++;

                    // setText fires onTextChanged, which saves the quantity again and recomputes
                    // counter from the text, so for pz multi products counter goes back to pieces
                    // divided by unit pack.
                    qta.setText(""+product.getProductQta(counter[0]));
                    product.setTempQta(product.getProductQta(counter[0]));
                    utility.setTempQtaList(getApplicationContext(), configFileName, product);

                }
        });


        //bottone - della quantità
        subQta.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Keeps counter from going below zero, so the minus button does nothing at zero.
                if(counter[0] > 0) {
                        counter[0]--;
                        qta.setText(""+product.getProductQta(counter[0]));
                        product.setTempQta(product.getProductQta(counter[0]));
                        utility.setTempQtaList(getApplicationContext(), configFileName, product);

                }
            }
        });

        qta.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // salvo come temporaneo il valore immesso nel campo quantità
                try {
                    // Empty or non-numeric text, such as a cleared field, makes parseInt throw.
                    // The catch then leaves counter and the temporary quantity at their previous
                    // values.
                    product.setTempQta(Integer.parseInt(s.toString()));
                    utility.setTempQtaList(getApplicationContext(), configFileName, product);
                        counter[0] = Integer.parseInt(s.toString());
                    // Same conversion as at startup: typing 18 with unit pack 6 sets counter to 3.
                    if(product.isCheckPzMulti())
                        counter[0] = counter[0] / product.getUnitPack();

                }
                catch(Exception e){
                    e.printStackTrace();
                }

            }
        });


        Button addToCart = (Button) findViewById(R.id.addToCart);
        addToCart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Empty text and the literal "0" are rejected with a toast; any other text is
                // parsed below.
                if(!qta.getText().toString().equals("") && !qta.getText().toString().equals("0")) {

                    CartItem cartItem = new CartItem();
                    cartItem.setProduct(product);

                    if(qta.getText().toString().equals(""))
                    {
                        qta.setText("0");
                    }

                        cartItem.setQta(Integer.parseInt(qta.getText().toString()));

                    try {

                        // The field, counter and temporary quantity are reset only after the cart
                        // write succeeds; on failure the chosen quantity stays on screen.
                        utility.addProductToCart(cartItem, getApplicationContext(), configFileName);
                        // setText triggers onTextChanged, which saves the product with quantity 0
                        // to the temporary list. The removal below must therefore come after it,
                        // or the entry would be written back.
                        qta.setText("0");
                        counter[0] = 0;
                        product.setTempQta(0);
                        utility.removeProductFromTempQtaList(getApplicationContext(), configFileName, product);

                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.productAddToCartOk), Toast.LENGTH_LONG).show();

                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(),"Error:"+e.getMessage(),Toast.LENGTH_LONG).show();

                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(),"Error:"+e.getMessage(),Toast.LENGTH_LONG).show();

                    }

                    // Rebuilds the menu so the cart badge shows the new item count; this runs
                    // whether or not the add succeeded.
                    invalidateOptionsMenu();

                }
                else{
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.noProductQuantity), Toast.LENGTH_LONG).show();
                }

            }
        });

        //INIZIO SETTO I VALORI
        title.setText(product.getProductCode());

        // Picks the description for the configured language and stores it on the product before it
        // is shown.
        product.setDescriptionForUser(product.getSplittedFullDescription(selectedLang));

        description.setText(product.getDescriptionForUser());

        //visualizzo l'unit-pack solo per i prodotti pz multi
        if(product.isCheckPzMulti())
        {
            // The unit pack row is made visible only for pz multi products.
            unitPack.setText(product.getUnitPack()+"");
            findViewById(R.id.unit_pack_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.unitPackLabel).setVisibility(View.VISIBLE);
            findViewById(R.id.unitPackItem).setVisibility(View.VISIBLE);

        }

        // preparo il testo prezzo da mostrare
        Map vatMap = utility.getProductPriceForUser(this.product.getPriceForUser(),
                getApplicationContext(), configFileName);

        String percentage = "";

        // The map's "vatted" entry is compared against Boolean true; any other value counts as VAT
        // excluded.
        if(vatMap.get("vatted").equals(true))
        {
            percentage = getResources().getString(R.string.vatIncluded);
        }
        else
        {
            percentage = getResources().getString(R.string.vatExcluded);
        }

        // The shown price is the map's "vatValue" prefixed by the product's currency.
        price.setText(product.getCurrencyForUser() + " " + vatMap.get("vatValue"));

        // scarico l'immagine
        String imgUrl = product.getImgUrlMedium().replace("PRODUCT_CODE", product.getProductCode());
        // Picasso loads asynchronously; the picture icon shows while loading and replaces the
        // image if the download fails.
        Picasso.with(getBaseContext()).load(imgUrl).placeholder(R.drawable.ic_action_picture).error(R.drawable.ic_action_picture).into(imageView);
        // Started last, after all static fields are filled, because the response only adjusts
        // availability views.
        getProductAvailability(product.getProductCode());

    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the menu whenever the screen returns to the foreground, so the badge reflects
        // cart changes made elsewhere.
        invalidateOptionsMenu();
    }

    /**
     * Posts product_code, lang and login as form parameters to urlAvailabily and, when a JSON
     * object comes back, fills the availability fields and sets which availability rows are shown.
     * Only the success callback is handled here; the outer catch covers exceptions thrown while
     * building or sending the request, such as a missing user.
     */
    private void getProductAvailability(String productCode) {

        try
        {
            HashMap<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("product_code", productCode);
            paramMap.put("lang", selectedLang);
            paramMap.put("login", user.getLogin());

            RequestParams params = new RequestParams(paramMap);

            AsyncHttpClient client = new AsyncHttpClient();
            client.post(urlAvailabily, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {

                        // getString throws JSONException for a missing key; the catch below then
                        // skips every later step of this response.
                        availabilityQta = response.getString("qta");
                        availabilityText = response.getString("text");
                        availabilityColor = response.getString("color");
                        // Defaults to hidden, so any qtaVisible value other than "1" keeps the
                        // item count rows as they are.
                        writeQta = false;
                        if(response.getString("qtaVisible").equals("1"))
                            writeQta = true;
                        if(response.getString("testoVisible").equals("0"))
                            writeDisponibility = false;

                        String textToWriteDisponibility = "";

                        textToWriteDisponibility += availabilityText;

                        // The count rows are only ever made visible here, never hidden.
                        if(writeQta){
                            findViewById(R.id.items_number_layout).setVisibility(View.VISIBLE);
                            findViewById(R.id.productDetailNumberItemsLabel).setVisibility(View.VISIBLE);
                            findViewById(R.id.productDetailNumberItems).setVisibility(View.VISIBLE);
                        }

                        // Any testoVisible other than "0" leaves the availability text rows
                        // showing.
                        if(!writeDisponibility){
                            findViewById(R.id.items_disponibility_layout).setVisibility(View.GONE);
                            findViewById(R.id.productDetailAvailabilityLabel).setVisibility(View.GONE);
                            findViewById(R.id.productDetailAvailability).setVisibility(View.GONE);
                        }

                        productAvailability.setText(textToWriteDisponibility);

                        // Only "green" and "red" recolor the text; any other color keeps the
                        // view's current color.
                        if(availabilityColor.equals("green"))
                        {
                            productAvailability.setTextColor(getApplicationContext().getResources().getColor(R.color.green));
                        }
                        else if(availabilityColor.equals("red"))
                        {
                            productAvailability.setTextColor(getApplicationContext().getResources().getColor(R.color.red));
                        }

                        // Written even when the count rows are not shown.
                        itemsNumber.setText(availabilityQta);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        }
        catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.product_detail, menu);

        MenuItem item = menu.findItem(R.id.action_cart);
        // The cart menu item's icon must be a LayerDrawable for the badge to be drawn on it.
        LayerDrawable icon = (LayerDrawable) item.getIcon();

        // Update LayerDrawable's BadgeDrawable
        try {
            // The cart count comes back as text and is parsed before being drawn as the badge
            // number.
            int cartProductsNumber = Integer.parseInt (utility.getCartProductsNumber(getApplicationContext(), this.configFileName));
            utility.setBadgeCount(this, icon, cartProductsNumber);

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
            // Any exception thrown while handling an item is shown as a toast and the item counts
            // as handled.
            switch (item.getItemId()) {

                case R.id.abSearch:

                    // Both search entries open Scan; they differ only in scanImmediately, which is
                    // true for the barcode entry.
                    Intent intent = new Intent(getApplicationContext(), Scan.class);
                    intent.putExtra("user", this.user);
                    intent.putExtra("configFileName", this.configFileName);
                    intent.putExtra("scanImmediately",false);

                    startActivity(intent);
                    return true;

                case R.id.barcodeSearch:

                    Intent intentB = new Intent(getApplicationContext(), Scan.class);
                    intentB.putExtra("user", this.user);
                    intentB.putExtra("configFileName", this.configFileName);
                    intentB.putExtra("scanImmediately",true);

                    startActivity(intentB);
                    return true;


                case R.id.profile:

                    Intent c = new Intent(getApplicationContext(), Profile.class);
                    c.putExtra("user", this.user);
                    c.putExtra("configFileName", this.configFileName);
                    startActivity(c);
                    return true;

                case android.R.id.home:
                    // The up arrow behaves like the back button, returning to the previous screen
                    // rather than a declared parent.
                    super.onBackPressed();
                    return true;

                case R.id.info:

                    Intent cr = new Intent(getApplicationContext(), Credits.class);
                    cr.putExtra("user", this.user);
                    cr.putExtra("configFileName", this.configFileName);
                    startActivity(cr);
                    return true;

                case R.id.action_cart:

                    Intent cart = new Intent(getApplicationContext(), Cart.class);
                    cart.putExtra("user", this.user);
                    cart.putExtra("configFileName", this.configFileName);
                    startActivity(cart);
                    return true;

                case R.id.exit:

                    exitProgram();
                    return true;
                case R.id.savedCarts:

                    Intent savedCarts = new Intent(getApplicationContext(), SavedCarts.class);
                    savedCarts.putExtra("user", this.user);
                    savedCarts.putExtra("configFileName", this.configFileName);
                    startActivity(savedCarts);
                    return true;

                case R.id.logout:
                    logout();
                    return true;

                default:
                    return super.onOptionsItemSelected(item);
            }

        }catch(Exception e){
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            return true;
        }


    }

    /**
     * Clears the parameters stored in the config file, then navigates up to the parent activity
     * declared for this one.
     */
    protected void logout()
    {
        this.utility.emptyConfigFileParameters(this.configFileName, getApplicationContext());

        NavUtils.navigateUpFromSameTask(this);

    }

    /**
     * Asks for confirmation in a dialog that cannot be dismissed by tapping outside or pressing
     * back. Yes clears lastUpdateCheck and returns to Login with an exit flag; No closes the
     * dialog and does nothing else.
     */
    protected void exitProgram()
    {
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
        alertDlg.setMessage(getResources().getString(R.string.exit_confirm));
        alertDlg.setCancelable(false);
        alertDlg.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                utility.setParameterToConfigFile(getApplicationContext(), configFileName, "lastUpdateCheck", "");

                Intent intentDo = new Intent(getApplicationContext(), Login.class);
                // call finish before starting Login Activity
                intentDo.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The extra's key is read from a string resource, so Login must look it up by the
                // same resource.
                intentDo.putExtra(getResources().getString(R.string.exit_code),true);
                finish();
                startActivity(intentDo);

            }
        });
        alertDlg.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDlg.create().show();
    }

}
