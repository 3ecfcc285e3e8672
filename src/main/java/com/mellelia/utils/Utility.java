package com.mellelia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.mellelia.activity.R;
import com.mellelia.database.CartItem;
import com.mellelia.database.DataBaseHelper;
import com.mellelia.database.Products;
import com.mellelia.database.SavedCartItem;
import com.mellelia.database.Users;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class Utility {
	
	/* SHARED PREFERENCES KEYS */
	public final static String CART_PARAMETER = "cart";
	public final static String LAST_UPDATE_CHECK_PARAMETER = "lastUpdateCheck";
	public final static String LAST_UPDATE_PARAMETER = "lastUpdate";
	public final static String SCAN_PACKAGE_SEARCH_PARAMETER = "packageSearch";
	public final static String GRID_COLUMN_NUMBER_PARAMETER = "gridColumnNumber";
	public final static String MY_ORDERS_PARAMETER = "myOrdersList";
	public final static String TEMP_QTA_PARAMETER = "tempQtaList";
	public final static String USER_PROFILE_CART_TO_EMAIL_PARAMETER = "cartToEmail";
	public final static String USER_PROFILE_CART_TO_PORTAL_PARAMETER = "cartToPortal";
	public final static String USER_PROFILE_VAT_PARAMETER = "vat";
	public final static String USER_PROFILE_EMAIL_PARAMETER = "email";
	
	/**
	 * Check if device is online
	 * @param context
	 * @return
	 */
	public boolean isOnline(Context context) {
		ConnectivityManager cm =
		        (ConnectivityManager) context.
		        getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
		    return true;
		}
		return false;
	}
	
	/**
	 * Cancella tutte le preferences con chiavi = {username,password,language}
	 * @param configFileName Nome file di configurazione
	 * @param context	Oggetto Context
	 */
	public void emptyConfigFileParameters(String configFileName, Context context){
		SharedPreferences settings = context.getSharedPreferences(configFileName, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString("username", "");
	    editor.putString("password", "");
	    editor.putString("language", "");
	    editor.commit();
	}
	
	/**
	 * Imposta la lingua selezionata all'interno del file di configurazione del programma
	 * @param context	Context dell'activity
	 * @param configFileName	Nome del file di configurazione
	 * @param languageSelected	Label breve della lingua selezionata
	 */
	public void setLanguageSelectedToConfigFile(Context context, String configFileName, String languageSelected){
		// inserisco all'interno del file di configurazione la lingua selezionata.
		SharedPreferences settings = context.getSharedPreferences(configFileName, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
		editor.putString("language", languageSelected);
		editor.apply();
		editor.commit();
	}
	
	/**
	 * Imposta la stringa passata come argomento nel file di configurazione
	 * @param value Valore della preference
	 * @param parameter Chiave della preference
	 */
	public void setParameterToConfigFile(Context context, String configFileName, String parameter, String value){
		SharedPreferences settings = context.getSharedPreferences(configFileName, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
        editor.putString(parameter, value);
        editor.apply();
        editor.commit();
	}
	
	/**
	 * Recupera una Sharedpreference da un determinato file di configurazione
	 * @param configFileName Nome del file di configurazione
	 * @param parameter Chiave della preference
	 * @return La preference se esiste, stringa vuota altrimenti
	 */
	public String getStringParameterFromConfigFile(Context context, String configFileName, String parameter){
		SharedPreferences settings = context.getSharedPreferences(configFileName, Context.MODE_PRIVATE);
        String value =  settings.getString(parameter, "");
        return value;
	}
	
	/**
	 * Recupera la lingua selezionata dall'utente
	 * @param context Context
	 * @param configFileName	Nome del relativo file di configurazione
	 * @return Ritorna la lingua se esiste nel file di configurazione, "IT" altrimenti 
	 */
	public String getConfigSelectedLanguage(Context context, String configFileName){
		SharedPreferences settings = context.getSharedPreferences(configFileName, Context.MODE_PRIVATE);
		String lang = settings.getString("language", "IT");
		if(lang.equals(""))
			lang = "IT";
		return lang;
	}
	
	/**
	 * Ottiene la stringa breve della lingua 
	 * @param language	Stringa di testo della lingua
	 * @return Stringa breve della lingua
	 */
	public String getShortLangByLanguage(String language){
		if(language.toLowerCase().equals("italiano") || language.toLowerCase().equals("it")){
			return "IT";
		}
		else if(language.toLowerCase().equals("english") || language.toLowerCase().equals("en")){
			return "EN";
		}
		else{
			return "DE";
		}
	}
	
	/**
	 * Imposta la traduzione corretta in base alla lingua selezionata
	 */
	@SuppressWarnings("deprecation")
	public void setLocaleByLanguage(Context context, String language){
		Configuration config = new Configuration();
	    if(language.equals("Italiano") || language.equals("IT"))
	    	config.locale = Locale.ITALIAN;
	    else
	    	config.locale = Locale.ENGLISH;
	    context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}
	
	/**
	 * Imposta la stringa della lingua dell'utente utilizzata per reperire i dati nel db
	 * @param user L'utente
	 * @param language	Lingua selezionata dall'utente
	 * @return Ritorna la stringa della lingua selezionata
	 */
	public String setLanguageToUser(Users user, String language){
		String shortLangageLabel = "";
		
		if(language.equals("Italiano") || language.equals("IT"))
	    	shortLangageLabel = "IT";
	    else if(language.equals("English") || language.equals("EN"))
	    	shortLangageLabel = "EN";
	    else
	    	shortLangageLabel = "DE";
	    user.setSelectedLanguage(shortLangageLabel);
	    return shortLangageLabel;
	}
	
	/**
	 * Ottiene il prezzo del prodotto (iva + prezzo) in base alla percentuale di iva settata nel file di configurazione
	 * @param productPrice Prezzo Prodotto
	 * @param context Context
	 * @param configFileName Nome file configurazione
	 * @return Oggetto Map contenente la stringa del prezzo con l'iva (chiave vatValue) e contenente
	 * un boolean che indica se c'è un'iva settata o meno (chiave vatted).
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public Map<String, String> getProductPriceForUser(Float productPrice, Context context, String configFileName){
		Map map = new HashMap();
		map.put("vatted", true);
		String vat = this.getStringParameterFromConfigFile(context.getApplicationContext(), configFileName, Utility.USER_PROFILE_VAT_PARAMETER);
		
		if(vat.equals("")){
			vat = "0";
			map.put("vatted", false);
		}
		Float vattedPrice = productPrice * (( Float.valueOf(vat)/100) + 1);
		DecimalFormat df = new DecimalFormat("##0.00");
		String priceString = df.format(vattedPrice);
        map.put("vatValue", priceString);
		return map;
	}
	
	/**
	 * Add product to Cart
	 * 
	 * @param cartItem
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
    public void addProductToCart(CartItem cartItem, Context context, String configFileName) throws IOException, ClassNotFoundException {
        ArrayList<CartItem> myList = getCartList(context, configFileName);
        // scorro la lista dei prodotti e se trovo un match incremento la quanitità
        boolean addToCart = true;
        for (Iterator<CartItem> iterator = myList.iterator(); iterator.hasNext();) {
            CartItem currItem = iterator.next();
            Products currProduct = currItem.getProduct();
            if(currProduct.getProductCode().equals(cartItem.getProduct().getProductCode())) {
                addToCart = false;
                // incremento la quantita
                currItem.setQta(currItem.getQta() + cartItem.getQta());
            }
        }
        if( addToCart ) {
            myList.add(cartItem);
        }
        this.setParameterToConfigFile(context, configFileName, CART_PARAMETER, ObjectSerializer.serialize(myList));
    }

    /**
     * Aggiunge una lista di prodotti al carrello
	 * @param cartItemList Lista con i prodotti
	 * @param context Activity context
	 * @param configFileName Nome file configurazione
	 * @throws IOException ..
	 * @throws ClassNotFoundException ..
	 */
	public void addProductsToCart(ArrayList<CartItem> cartItemList, Context context, String configFileName) throws IOException, ClassNotFoundException {
		ArrayList<CartItem> newList = new ArrayList<CartItem>();
		ArrayList<CartItem> myList = getCartList(context, configFileName);
    	for (Iterator<CartItem> iterator = cartItemList.iterator(); iterator.hasNext();) { // scorro la lista dei prodotti da inserire
    		CartItem newItem = iterator.next();
    		Products newProduct = newItem.getProduct();
    		for (Iterator<CartItem> iterator2 = myList.iterator(); iterator2.hasNext();) { // scorro la lista del carrello corrente
				CartItem cartItem = iterator2.next();
				Products cartProduct = cartItem.getProduct();
	            if(newProduct.getProductCode().equals(cartProduct.getProductCode())){ 
	            	newItem.setQta(newItem.getQta() + cartItem.getQta());	// se trovo il prodotto nel carrello cambio la quantità
	            }
			}
    		newList.add(newItem);	// il prodotto con la quantità (aggiornata oppure no viene inserito nella lista).
    	}
    	// aggiungo alla lista i prodotti che non sono stati inseriti nella lista precedente.
    	for (Iterator<CartItem> iterator2 = myList.iterator(); iterator2.hasNext();) { // scorro la lista del carrello corrente
			CartItem cartItem = iterator2.next();
			Products cartProduct = cartItem.getProduct();
			boolean productExists = false;
			for (Iterator<CartItem> iterator = cartItemList.iterator(); iterator.hasNext();) { // scorro la lista dei prodotti da inserire
	    		CartItem newItem = iterator.next();
	    		Products newProduct = newItem.getProduct();
	    		if(newProduct.getProductCode().equals(cartProduct.getProductCode()))
		    		productExists = true;
			}
			if(!productExists)
				newList.add(cartItem);
    	}
    	this.setParameterToConfigFile(context, configFileName, CART_PARAMETER, ObjectSerializer.serialize(newList));
    	ArrayList<CartItem> tempQtaList = new ArrayList<CartItem>();
    	this.setParameterToConfigFile(context, configFileName, TEMP_QTA_PARAMETER, ObjectSerializer.serialize(tempQtaList));
	}
    
    /**
     * Get Cart List
     * 
     * @return ArrayList<CartItem>
     * @throws IOException 
     * @throws ClassNotFoundException 
     */
    @SuppressWarnings("unchecked")
	public ArrayList<CartItem> getCartList(Context context, String configFileName) throws IOException, ClassNotFoundException{
        String cart = this.getStringParameterFromConfigFile(context.getApplicationContext(), configFileName, CART_PARAMETER);
        ArrayList<CartItem> list = new ArrayList<CartItem>(); 
        if (!cart.isEmpty()) {
        	list = (ArrayList<CartItem>) ObjectSerializer.deserialize(cart);
        }
        return list;
    }
    
    /**
     * Recupera la lista degli ordini salvati in locale
     * @param context
     * @param configFileName
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    @SuppressWarnings("unchecked")
	public ArrayList<SavedCartItem> getSavedCartList(Context context, String configFileName) throws IOException, ClassNotFoundException{
        String cart = this.getStringParameterFromConfigFile(context.getApplicationContext(), configFileName, MY_ORDERS_PARAMETER);
        ArrayList<SavedCartItem> list = new ArrayList<SavedCartItem>(); 
        if (!cart.isEmpty()) {
        	list = (ArrayList<SavedCartItem>) ObjectSerializer.deserialize(cart);
        	Collections.sort(list, new DateComparator()); //sort data in ascending order
        }
        return list;
    }
    
    /**
     * Mi restituisce la lista dei prodotti con la quantità temporanea inserita per un determinato utente.
     * Contiene i prodotti della lista con la quantità ma che non sono dichiarati come "Quantita" all'interno del carrello.
     * @param context	Context dell'activity chiamante
     * @param configFileName	Nome file di configurazione
     * @return Lista dei prodotti con le quantità
     * @throws IOException
     * @throws ClassNotFoundException
     */
    @SuppressWarnings("unchecked")
	public ArrayList<CartItem> getTempQtaList(Context context, String configFileName) throws IOException, ClassNotFoundException{
        String tempQtaListString = this.getStringParameterFromConfigFile(context.getApplicationContext(), configFileName, TEMP_QTA_PARAMETER);
        ArrayList<CartItem> list = new ArrayList<CartItem>(); 
        if (!tempQtaListString.isEmpty()) {
        	list = (ArrayList<CartItem>) ObjectSerializer.deserialize(tempQtaListString);
        }
        return list;
    }
    
    
    /**
     * Get number of products in cart
     * 
     * @return String
     * @throws IOException 
     * @throws ClassNotFoundException 
     */
    public String getCartProductsNumber(Context context, String configFileName) throws IOException, ClassNotFoundException{
    	int total = 0;
        ArrayList<CartItem> list = getCartList(context, configFileName);
    	for (Iterator<CartItem> iterator = list.iterator(); iterator.hasNext();) {
			CartItem cartItem = iterator.next();
			total += cartItem.getQta();
		}
        return String.valueOf(total);
    }
    
    /**
     * Empty the cart
     * 
     * @throws IOException 
     */
    public void emptyCart(Context context, String configFileName) throws IOException {
        ArrayList<CartItem> list = new ArrayList<CartItem>();
        this.setParameterToConfigFile(context, configFileName, CART_PARAMETER, ObjectSerializer.serialize(list));	
    }
    
    /**
     * Delete product from cart
     * 
     * @throws IOException 
     * @throws ClassNotFoundException 
     */
    public void deleteProductFromCart(String productCode, Context context, String configFileName) throws IOException, ClassNotFoundException {
        ArrayList<CartItem> newList = new ArrayList<CartItem>();
        ArrayList<CartItem> list = getCartList(context, configFileName);
    	for (Iterator<CartItem> iterator = list.iterator(); iterator.hasNext();) {
			CartItem currItem = iterator.next();
			Products currProduct = currItem.getProduct();
			if(!currProduct.getProductCode().equals(productCode))
				newList.add(currItem);
		}
    	this.setParameterToConfigFile(context, configFileName, CART_PARAMETER, ObjectSerializer.serialize(newList));
    }
    
	/**
	 * Setto una lista di prodotti al carrello
	 * @param cartList La lista stessa
	 * @param context Il context dell'activity
	 * @param configFileName Nome file di configurazione
	 * @throws IOException ..
	 */
	public void setCartList(Context context, String configFileName, ArrayList<CartItem> cartList) throws IOException {
		this.setParameterToConfigFile(context, configFileName, CART_PARAMETER, ObjectSerializer.serialize(cartList));
	}

	/** OUR STATIC METHODS **/
	
	public static void setBadgeCount(Context context, LayerDrawable icon, int count) {

        final Drawable reuse = icon.findDrawableByLayerId(R.id.ic_badge);
        BadgeDrawable badge;

        if (reuse != null && reuse instanceof BadgeDrawable) {
            badge = (BadgeDrawable) reuse;
        } else {
            badge = new BadgeDrawable(context);
        }

        // set count on badge
        badge.setCount(count);

        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_badge, badge);
    }
	
	/**
	 * 
	 * @param context
	 * @return File della lista dei prodotti del carrello trasformati 
	 * in formato CSV
	 * @throws IOException
	 */
	public File transformCartToCsv(Context context, String configFileName, String userNote, Users user, DataBaseHelper dbHelper) throws IOException, ClassNotFoundException{
		ArrayList<CartItem> cartList = this.getCartList(context, configFileName);
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "cart_" + user.getCode() + "_" + (System.currentTimeMillis() / 1000) + ".csv");
	    BufferedWriter writer = new BufferedWriter(new FileWriter(file));
		
		for (Iterator<CartItem> iterator = cartList.iterator(); iterator.hasNext();) {
			CartItem cartItem = iterator.next();
			Products products = cartItem.getProduct();
			try{
				// reperisco i dati del prodotto
				ArrayList<Products> productsFromDb = dbHelper.findProduct(products.getBarcode(), user, false);
				products = productsFromDb.get(0);
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			String currentDate = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
			float totalPrice = products.getPriceForUser() * cartItem.getQta();
			NumberFormat formatter = NumberFormat.getNumberInstance();
			formatter.setMinimumFractionDigits(2);
			formatter.setMaximumFractionDigits(2);
			String totalPriceFormatted = formatter.format(totalPrice);
			String productPrice = formatter.format(products.getPriceForUser());
			int unitPack = 1;
			if(products.getUnitPack() > 1)
				unitPack = products.getUnitPack();
	        writer.write(currentDate + ";" 				// date
	        		+ userNote + ";"								// note
	        		+ products.getProductCode() + ";"		// article code
	        		+ products.getDescriptionForUser().replace("\n", "").replace("\r", "") + ";"		// product description
	        		+ unitPack + ";"
	        		+ productPrice + ";" 	// unit price
	        		+ cartItem.getQta() + ";" 	// qta
	        		+ totalPriceFormatted);	// price total (price * qta)
	        writer.newLine();
		}
        writer.flush();
		writer.close();
		return file;
	}
	
	/**
	 * 
	 * @param context
	 * @param productCode
	 * @return mi restituisce la quantità di un prodotto contenuto all'interno del carrello corrente
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public String getProductQuantityInCart(Context context, String configFileName, String productCode) throws IOException, ClassNotFoundException{
		String quantity = "0";
		ArrayList<CartItem> cartList = this.getCartList(context, configFileName);
		for (Iterator<CartItem> iterator = cartList.iterator(); iterator.hasNext();) {
			CartItem cartItem = iterator.next();
			Products products = cartItem.getProduct();
			if(products.getProductCode().equals(productCode))
				return String.valueOf(cartItem.getQta());
		}
		return quantity;
	}
	
	/**
     * Mi restituisce la quantità di un prodotto contenuto all'interno della lista temporanea inserita dall'utente
     * @param context
     * @param configFileName
     * @param productCode
     * @return la quantità inserita dall'utente in precedenza
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public int getProductQuantityInTempList(Context context, String configFileName, String productCode) throws IOException, ClassNotFoundException{
		int quantity = 0;
		ArrayList<CartItem> cartList = this.getTempQtaList(context, configFileName);
		for (Iterator<CartItem> iterator = cartList.iterator(); iterator.hasNext();) {
			CartItem cartItem = iterator.next();
			Products products = cartItem.getProduct();
			if(products.getProductCode().equals(productCode))
				return cartItem.getQta();
		}
		return quantity;
	}
    
    public String unpackZip(String path, String zipname) throws IOException{
    	String filename = null;
    	
        InputStream is;
        ZipInputStream zis;
        is = new FileInputStream(path + zipname);
        zis = new ZipInputStream(new BufferedInputStream(is));          
        ZipEntry ze;
        byte[] buffer = new byte[1024];
        int count;

        while ((ze = zis.getNextEntry()) != null) 
        {
            // zapis do souboru
            filename = ze.getName();

            // rifiuto le voci che uscirebbero dalla cartella di destinazione
            File outFile = new File(path, filename);
            if (!outFile.getCanonicalPath().startsWith(new File(path).getCanonicalPath() + File.separator)) {
                zis.close();
                throw new IOException("Invalid zip entry: " + filename);
            }

            FileOutputStream fout = new FileOutputStream(path + "/" + filename);

            // cteni zipu a zapis
            while ((count = zis.read(buffer)) != -1) 
            {
                fout.write(buffer, 0, count);
            }

            fout.close(); 
                    
            zis.closeEntry();
        }

        zis.close();
        return filename;
    }
	
	public void updateDb(Context applicationContext, DataBaseHelper dbHelper) throws Exception {
		
		// controllo che sia presente il file da aggiornare
		File updateZipFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), dbHelper.dbFileUpdate);
		if (!updateZipFile.exists()) {
			throw new Exception(
					applicationContext.getResources().getString(R.string.noUpdateFileExists));
		}

		String dbUpdateFileName = unpackZip(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(), "/" + updateZipFile.getName());
		File updateFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), dbUpdateFileName);
		if (!updateFile.exists()) {
			throw new Exception(
					applicationContext.getResources().getString(R.string.noUpdateFileExists));
		}

		// se presente file update chiudo il db attuale
		dbHelper.close();
		
		// faccio un backup del db attuale per eventuali recuperi
		InputStream actualDbFile = new FileInputStream(new File(dbHelper.getDbPath()));
		OutputStream bckFile = new FileOutputStream(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), DataBaseHelper.BCK_DB_NAME));
		 
			byte[] buffer = new byte[1024];
			int length;
			while ((length = actualDbFile.read(buffer)) > 0) {
				bckFile.write(buffer, 0, length);
			}
			
			// chiudo stream
			actualDbFile.close();
			bckFile.close();
		
		// setto il nuovo DB
		try {
			InputStream myInput = new FileInputStream(new File(Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), dbUpdateFileName));

			// Path to the db
			String outFileName = dbHelper.getDbPath();

			// cancello il vecchio database
			File actualDb = new File(outFileName);
			actualDb.delete();
			
			// creo la struttura del nuovo database.
			dbHelper.createDataBase();
			
			// Open the empty db as the output stream
			OutputStream myOutput = new FileOutputStream(outFileName);

			// transfer bytes from the inputfile to the outputfile
			buffer = new byte[1024];
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			// Close the streams
			myOutput.flush();
			myOutput.close();
			myInput.close();
		} catch (Exception e) {
			e.printStackTrace();
			// ripristino il backup del vecchio DB
			// copio i dati del backup nel db principale
			restoreBackupDb(dbHelper);
			throw new Exception(e);
		}
		finally{
			// ricreo l'indice full text search per il db
			dbHelper.createFtsIndex();
			
			// cancello il file da aggiornare
			updateZipFile.delete();
			
			// cancello il backup del vecchio db (lo recupero solo in caso di errore).
			new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), DataBaseHelper.BCK_DB_NAME).delete();
			
			// cancello il file del database estratto dall'aggiornamento
			new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), dbUpdateFileName).delete();
		}
	}
	
	/**
	 * Procedura di recupero del database
	 * @param dbHelper Opportuna istanza di un dbHelper
	 * @throws Exception Ritorna eccezione nel caso in cui qualcosa vada storto
	 */
	public void restoreBackupDb(DataBaseHelper dbHelper) throws Exception{
		// apro il backup del DB
		InputStream myInput = new FileInputStream(new File(Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),  DataBaseHelper.BCK_DB_NAME));

		// Path to the db
		String outFileName = dbHelper.getDbPath();

		// Open the db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}
	
	
	/**
	 * Metodo utilizzato per spostare il file all'interno della directory pubblica di download
	 *@param file	File da spostare
	 * @return  true -> in caso di successo false altrimenti.
	*/
	public boolean moveFileToDownloadPath(File file){
		try {
			FileInputStream inStream = new FileInputStream(file);
			File toSaveFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file.getName());
			if(toSaveFile.exists())
				toSaveFile.delete();
			FileOutputStream outStream = new FileOutputStream(toSaveFile);
			 
		    byte[] buffer = new byte[1024];
		    int length;
		    //copy the file content in bytes
		    while ((length = inStream.read(buffer)) > 0){
		    	outStream.write(buffer, 0, length);
		    }
		    inStream.close();
		    outStream.close();
		    return true;
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * @param context
	 * @return File della lista dei prodotti del carrello trasformati 
	 * in formato XLS
	 * @throws IOException
	 */
	public File transformCartToXls(Context context, String configFileName, String userNote, Users user, DataBaseHelper dbHelper) throws IOException, ClassNotFoundException{
		ArrayList<CartItem> cartList = this.getCartList(context, configFileName);
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "cart_" + user.getCode() + "_" + (System.currentTimeMillis() / 1000) + ".xls");
	    
		    Workbook wb = new HSSFWorkbook();
		    CellStyle cs = wb.createCellStyle();
		    // grigio 25%, riempimento pieno
		    cs.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		    cs.setFillPattern(CellStyle.SOLID_FOREGROUND);

		    Cell c = null;

		    String [] headers = new String[] {"date", "note", "article code", "description", "unit pack", "product price vat exl", "qta", "price vat exl"};
		    //New Sheet
		    int rowCount = 0;
		    Sheet sheet1 = null;
		    sheet1 = wb.createSheet("Carrello");
		    
		    Row row = sheet1.createRow(rowCount);
		    Cell c1 = null;
		    
		    for(int i = 0; i < headers.length; i++){
		      c1 = row.createCell(i);
		      c1.setCellValue(headers[i]);
		      c1.setCellStyle(cs);
		    }
		    
		    rowCount++;

		for (Iterator<CartItem> iterator = cartList.iterator(); iterator.hasNext();) {
			CartItem cartItem = iterator.next();
			Products products = cartItem.getProduct();
			try{
				// reperisco i dati del prodotto
				ArrayList<Products> productsFromDb = dbHelper.findProduct(products.getBarcode(), user, false);
				products = productsFromDb.get(0);
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			row = sheet1.createRow(rowCount);
			String currentDate = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
			float totalPrice = products.getPriceForUser() * cartItem.getQta();
			NumberFormat formatter = NumberFormat.getNumberInstance();
			formatter.setMinimumFractionDigits(2);
			formatter.setMaximumFractionDigits(2);
			String totalPriceFormatted = formatter.format(totalPrice);
			String productPrice = formatter.format(products.getPriceForUser());
			
			DecimalFormat df = new DecimalFormat("###.##");
			df.setRoundingMode(RoundingMode.HALF_EVEN);
			// date
			c = row.createCell(0);
			c.setCellValue(currentDate);
			// note
			c = row.createCell(1);
			c.setCellValue(userNote);
			// article Code
			c1 = row.createCell(2);
			c1.setCellValue(products.getProductCode());
			// description
			c1 = row.createCell(3);
			c1.setCellValue(products.getDescriptionForUser().replace("\n", "").replace("\r", ""));
			// pack
			c1 = row.createCell(4);
			if(products.getUnitPack() == 0)
				c1.setCellValue(1);
			else
				c1.setCellValue(products.getUnitPack());
			// product price
			c1 = row.createCell(5);
			c1.setCellValue(df.format(new Double(products.getPriceForUser())));
			// qta
			c1 = row.createCell(6);
			c1.setCellValue(cartItem.getQta());
			// price final
			c1 = row.createCell(7);
			c1.setCellValue(df.format(new Double(totalPrice)));
			rowCount++;
		}
		FileOutputStream os = new FileOutputStream(file);
		wb.write(os);
		os.close();
		return file;
	}
	
	 /**
	 * Arrotonda una determina cifra in base al numero di cifre decimali passate.
	 * @param d Numero da arrotondare
	 * @param decimalPlace Precisione arrotondamento
	 * @return Il numero arrotondato.
	 */
	public static float round(float d, int decimalPlace) {
		    BigDecimal bd = new BigDecimal(Float.toString(d));
		    bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
		    return bd.floatValue();
	}
	
	/**
	 * Setta la data relativa all'ultimo aggiornamento del database
	 * @param mContext Context
	 * @param configFileName Nome dle file di configurazione utilizzato
	 */
	public void setLastUpdate(Context mContext, String configFileName){
		GregorianCalendar gc = new GregorianCalendar();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		this.setParameterToConfigFile(mContext, configFileName, LAST_UPDATE_PARAMETER, sdf.format(gc.getTime()));
	}
	
	public boolean lastUpdateCheck(Context context, String configFileName) throws ParseException{
		String lastUpdateCheckString = getStringParameterFromConfigFile(context, configFileName, LAST_UPDATE_CHECK_PARAMETER);
		GregorianCalendar gc = new GregorianCalendar();
	    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy H:m");
	    if(lastUpdateCheckString.equals(""))	// prima chiamata.
	    	return true;
	    else{
	    	// get last update check
	    	DateFormat format = new SimpleDateFormat("dd/MM/yyyy H:m");
	    	Date lastCheckDate = format.parse(lastUpdateCheckString);
	    	// get actual date
	    	Date actualDate = new Date();
	    	long diff = actualDate.getTime() - lastCheckDate.getTime();
	    	long diffMinutes = diff / (60 * 1000);
	    	if(diffMinutes > 1)
	    		return true;
	    	else
	    		return false;
	    }
	}
	
	public void setLastUpdateCheck(Context mContext, String configFileName){
		GregorianCalendar gc = new GregorianCalendar();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy H:m");
		this.setParameterToConfigFile(mContext, configFileName, LAST_UPDATE_CHECK_PARAMETER, sdf.format(gc.getTime()));
	}
	
	public String getYesterdayDateString() {
	    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy H:m");
	    Calendar cal = Calendar.getInstance();
	    cal.add(Calendar.DATE, -1);
	    return dateFormat.format(cal.getTime());
	}
	
	/**
	 * Inserisce (oppure aggiorna) quantità del prodotto corrente
	 * @param context	Context Activity chiamante
	 * @param configFileName Sharedpreference  File dove sono contenuti i dati degli utenti
	 * @param product	Il prodotto di cui si vuole l'immissione in memoria della quantità
	 */
	public void setTempQtaList(Context context, String configFileName, Products product){
		boolean itemToInsertInList = true;
		try {
			ArrayList<CartItem> tempQtaList = getTempQtaList(context, configFileName);
			for (Iterator<CartItem> iterator = tempQtaList.iterator(); iterator.hasNext();) {
				CartItem tempQta = iterator.next();
				if(tempQta.getProduct().getProductCode().equals(product.getProductCode())){
					tempQta.setQta(product.getTempQta());
					itemToInsertInList = false;
				}
			}
			if(itemToInsertInList) {
				// non è stato trovato nessun prodotto quindi ne creo uno nuovo.
				CartItem tempQta = new CartItem();
				tempQta.setQta(product.getTempQta());
				tempQta.setProduct(product);
				tempQtaList.add(tempQta);
			 
			}
			setParameterToConfigFile(context, configFileName, TEMP_QTA_PARAMETER, ObjectSerializer.serialize(tempQtaList));
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(context, "Impossibile reperire dati salvati", Toast.LENGTH_SHORT).show();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(context, "Impossibile reperire dati salvati", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Rimuove la quantità immessa dall'utente relativa ad un certo prodotto
	 * @param context	Context dell'activity
	 * @param configFileName	Sharedpref
	 * @param product	Prodotto da rimuovere
	 */
	public void removeProductFromTempQtaList(Context context, String configFileName, Products product){
		ArrayList<CartItem> newTempQtaList = new ArrayList<CartItem>(); 
		try {
			ArrayList<CartItem> tempQtaList = getTempQtaList(context, configFileName);
			for (Iterator<CartItem> iterator = tempQtaList.iterator(); iterator.hasNext();) {
				CartItem tempQta = iterator.next();
				if(!tempQta.getProduct().getProductCode().equals(product.getProductCode())){
					newTempQtaList.add(tempQta);
				}
			}
			setParameterToConfigFile(context, configFileName, TEMP_QTA_PARAMETER, ObjectSerializer.serialize(newTempQtaList));
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(context, "Impossibile reperire dati salvati", Toast.LENGTH_SHORT).show();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(context, "Impossibile reperire dati salvati", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Ordinamento dinamico ordini salvati (in base alla data)
	 *
	 */
	private class DateComparator implements Comparator<SavedCartItem>{
		@Override
		public int compare(SavedCartItem o1, SavedCartItem o2) {
			return o1.getDate().compareTo(o2.getDate());
		}
	}
	
	
	/**
	 * Blocca l'orientamento dell'activity passata
	 * @param activity
	 */
	public void lockScreenOrientation(Activity activity) {
	    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	}

	/**
	 * Sblocca l'orientamento dell'activity passata
	 * @param activity
	 */
	public void unlockScreenOrientation(Activity activity) {
	    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	
	/**
	 * Mi restituisce la risoluzione dello schermo del device dove è installata 
	 * l'applicazione.
	 * @param context	Activity context
	 * @return Map<String, Integer> 	La mappa contiene a sua volta una chiave "width" e una chiave "height"
	 */
	public static Map<String, Integer> getScreenResolution(Context context){
		Map<String, Integer> result = new HashMap<String, Integer>();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    DisplayMetrics metrics = new DisplayMetrics();
	    display.getMetrics(metrics);
	    int width = metrics.widthPixels;
	    int height = metrics.heightPixels;
	    result.put("width", width);
	    result.put("height", height);
	    return result;
	}
	
}
