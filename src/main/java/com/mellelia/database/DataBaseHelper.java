package com.mellelia.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.text.TextUtils;

import com.mellelia.utils.Utility;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * This class manages the db operations of the app database file.
 *
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    //The Android's default system path of your application database.
    private static String DB_PATH = "";

    private static String DB_NAME = "sambonet.db";
    public static String BCK_DB_NAME = "sambonet_db_bck.db";

    public static String dbCheckUpdateUrl = "http://app.appvendor.example/app_utility/checkUpdateVersion.php";
    public static String dbCheckUpdateSizeUrl = "http://app.appvendor.example/app_utility/checkUpdateSize.php";

    private SQLiteDatabase myDataBase;

    private final Context myContext;

    private String configFileName;
    private Utility utility = new Utility();

    private int serverDbVersion = 0;
    public String dbFileUpdate = null;
    private int serverDbFileSize = 0;

    /**
     * Constructor Takes and keeps a reference of the passed context in order to
     * access to the application assets and resources.
     *
     * @param context
     */
    public DataBaseHelper(Context context) {

        // The version is fixed at 1 and onCreate and onUpgrade are empty, so the helper never
        // builds or migrates the schema. The tables are expected to arrive with the file written
        // by copyDataBase.
        super(context, DB_NAME, null, 1);
        this.myContext = context;

        // DB_PATH is static, so every instance shares the path from the most recent constructor
        // call, and getDbPath keeps the initial value until one has run.
        DB_PATH = context.getDatabasePath(DB_NAME).toString();
    }

    /**
     * Method to get the database path
     *
     * @return
     */
    public String getDbPath() {
        return DB_PATH;
    }

    /**
     * Method to get the database file
     *
     * @return
     */
    public SQLiteDatabase getMyDataBase() {
        return myDataBase;
    }

    /**
     * Method to set the server db version updated value
     *
     * @param intVersion
     */
    public void setServerDbVersion(int intVersion) {
        this.serverDbVersion = intVersion;
    }

    /**
     * Method to get the server db version
     *
     * @return
     */
    public int getServerDbVersion() {
        return serverDbVersion;
    }

    /**
     * Creates an empty database on the system if it doesn't exist yet.
     */
    public void createDataBase() throws IOException {

        boolean dbExist = checkDataBase();

        if (dbExist) {
            //do nothing - db already exists
        }
        else {
            //By calling this method an empty database will be created into the default system path
            //of your application.
            this.getReadableDatabase();

            // The file is closed at once so no connection stays open on the empty database that
            // copyDataBase then overwrites.
            this.close();
        }

    }

    /**
     * Method to create the full text search index
     */
    public void createFtsIndex() {

        Products product = new Products();
        openDataBase();
        // This creates one fts3 table per language, with the suffixes _IT, _EN and _DE, each
        // filled from the product rows present at call time. There is no IF NOT EXISTS, so a
        // second call fails on the existing tables.
        myDataBase.execSQL("CREATE VIRTUAL TABLE " + product.getIndexName() + "_IT USING fts3 ( barcode, product_code, it_description_1, it_description_2, it_description_3, tag)" );
        myDataBase.execSQL("INSERT INTO " + product.getIndexName() + "_IT (  barcode, product_code, it_description_1, it_description_2, it_description_3, tag) SELECT  barcode, product_code, it_description_1, it_description_2, it_description_3, tag FROM "+ product.getTableName());
        myDataBase.execSQL("CREATE VIRTUAL TABLE " + product.getIndexName() + "_EN USING fts3 (  barcode, product_code, en_description_1, en_description_2, en_description_3, tag)" );
        myDataBase.execSQL("INSERT INTO " + product.getIndexName() + "_EN (  barcode, product_code, en_description_1, en_description_2, en_description_3, tag) SELECT  barcode, product_code, en_description_1, en_description_2, en_description_3, tag FROM "+ product.getTableName());
        myDataBase.execSQL("CREATE VIRTUAL TABLE " + product.getIndexName() + "_DE USING fts3 (  barcode, product_code, de_description_1, de_description_2, de_description_3, tag)" );
        myDataBase.execSQL("INSERT INTO " + product.getIndexName() + "_DE (  barcode, product_code, de_description_1, de_description_2, de_description_3, tag) SELECT  barcode, product_code, de_description_1, de_description_2, de_description_3, tag FROM "+ product.getTableName());
    }

    /**
     * Check if the database already exists.
     *
     * @return true if it exists, false if it doesn't
     */
    public boolean checkDataBase() {

        SQLiteDatabase checkDB = null;

        try {
            String myPath = DB_PATH;
            // Opening read-only throws SQLiteException when the file is missing or unreadable as a
            // database, which is reported as false.
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);

        } catch (SQLiteException e) {

            //database does't exist yet.
        }

        if (checkDB != null) {

            checkDB.close();
        }

        return checkDB != null ? true : false;
    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transferring bytestream.
     */
    public void copyDataBase() throws IOException {

        //Open your local db as the input stream
        InputStream myInput = myContext.getAssets().open(DB_NAME);

        // Path to the just created empty db
        String outFileName = DB_PATH;

        //Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);

        //transfer bytes from the input-file to the output-file
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at the end of the stream. The asset is copied in 1024-byte chunks over
        // whatever file is at DB_PATH.
        while ((length = myInput.read(buffer)) > 0) {

            myOutput.write(buffer, 0, length);
        }

        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    /**
     * Method to open the database
     *
     * @throws SQLException
     */
    public void openDataBase() throws SQLException {

        //Open the database
        String myPath = DB_PATH;
        // Every query method calls this first, so the file is opened read-write again on each
        // call, after the previous connection is closed. It throws when no database file exists
        // at DB_PATH yet.
        if (myDataBase != null) {
            myDataBase.close();
        }
        myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Method to find and load an user into the session
     *
     * @param login    String
     * @param password String
     * @return
     */
    public Users findUser(String login, String password) {

        Users user = new Users();

        // Select All Query
        String selectQuery = "Select * FROM " + user.getTableName() + " WHERE " + user.getLoginColumnName() + " = ?" +
                " AND " + user.getPswColumnName() + " = ?";

        this.openDataBase();

        // Both values are upper-cased before comparison, so the stored login and password must be
        // upper-case to match.
        Cursor cursor = myDataBase.rawQuery(selectQuery, new String[]{login.toUpperCase(), password.toUpperCase()});

        if (cursor.moveToFirst()) {

            cursor.moveToFirst();

            // The users table must keep this column order. Column 4 must parse as an integer,
            // otherwise parseInt throws.
            user.setCode(cursor.getString(0));
            user.setLogin(cursor.getString(1));
            user.setPsw(cursor.getString(2));
            user.setType(cursor.getString(3));
            user.setPrice_list_number(Integer.parseInt(cursor.getString(4)));
            user.setLanguage(cursor.getString(5));
            user.setName(cursor.getString(6));
            user.setAree(cursor.getString(7));
        }
        else {
            //user not found
            user = null;
        }
        cursor.close();

        // Null means no row matched.
        return user;
    }

    /**
     * Method to find a specific product by barcode/data and forUser details
     *
     * @param barcode       String
     * @param forUser       Users
     * @param isPackageSearch boolean
     * @return ArrayList<Products>
     * @throws Exception
     */
    public ArrayList<Products> findProduct(String barcode, Users forUser, boolean isPackageSearch) throws Exception {

        this.openDataBase();
        ArrayList<Products> productList = new ArrayList<Products>();
        Products product = new Products();

        String selectQuery = null;
        // Package searches match the last 13 characters of the package code, while others match the
        // barcode column exactly. Both queries keep only products in the user's areas and price
        // list, with one row per product code.
        if (isPackageSearch) {
            //get the product and the related packaging data
            selectQuery = "SELECT pr.*,l.currency,l.price,pa.qta FROM " + product.getTableName() + " AS pr " +
                    "INNER JOIN " + product.getPackageTableName() + " AS pa ON pa.product_code = pr.product_code AND substr(pa.code,-13,13) = ? " +
                    "INNER JOIN " + product.getListTableName() + " AS l ON l.product_code = pr.product_code " +
                    "INNER JOIN " + product.getAreasTableName() + " AS a ON a.product_code = pr.product_code " +
                    "WHERE a.area IN (" + forUser.getAree() + ") AND l.number = '" + forUser.getPrice_list_number() + "' " +  //check if areas are correct for the user
                    "GROUP BY pr.product_code ORDER BY pa.product_code ASC";
        } else {
            //get only the product
            selectQuery = "Select pr.*,l.currency,l.price FROM " + product.getTableName() + " AS pr " +
                    "INNER JOIN " + product.getListTableName() + " AS l ON l.product_code = pr.product_code AND l.number = '" + forUser.getPrice_list_number() + "'" +
                    "INNER JOIN " + product.getAreasTableName() + " AS a ON a.product_code = pr.product_code AND a.area IN (" + forUser.getAree() + ") " + //check if areas are correct for the user
                    "WHERE " + product.getBarcodeColumnName() + " = ? " +
                    "GROUP BY pr.product_code ORDER BY pr.product_code ASC";
        }

        Cursor cursor = myDataBase.rawQuery(selectQuery, new String[]{barcode});

        while (cursor.moveToNext()) {

            Products populatedProduct = populateProductForUser(cursor, forUser, isPackageSearch);
            productList.add(populatedProduct);
        }

        cursor.close();
        return productList;
    }

    /**
     * Method to find a specific product by text/barcode/data and forUser details
     *
     * @param txt           String
     * @param forUser       Users
     * @param isPackageSearch boolean
     * @return ArrayList<Products>
     * @throws Exception
     */
    public ArrayList<Products> findProductByTxt(String txt, Users forUser, boolean isPackageSearch) throws Exception {

        this.openDataBase();
        ArrayList<Products> productList = new ArrayList<Products>();
        Products product = new Products();
        ArrayList<String> resultList = new ArrayList<String>();
        String[] strArray = txt.split(" ");

        for (int i = 0; i < strArray.length; i++) {
            System.out.println(strArray[i]);
        }

        String selectedLang = utility.getConfigSelectedLanguage(myContext, configFileName);

        String selectQuery = null;
        String[] selectArgs = null;
        // The full-text path reads the <index>_<language> table built by createFtsIndex, so the
        // configured language must be IT, EN or DE and that table must already exist. pr.rowid is
        // compared with the index rowids, so both must refer to the same product rows.
        if (!isPackageSearch) {
            //get only the product
            selectQuery = "SELECT pr.*,l.currency,l.price FROM " + product.getTableName() + " AS pr " +
                    "INNER JOIN " + product.getListTableName() + " AS l ON l.product_code = pr.product_code AND l.number = '" + forUser.getPrice_list_number() + "' " + //get the price and currency for this number price list
                    "INNER JOIN " + product.getAreasTableName() + " AS a ON a.product_code = pr.product_code AND a.area IN (" + forUser.getAree() + ") " + //check if areas are correct for the user
                    " WHERE pr.rowid IN ( SELECT rowid FROM " + product.getIndexName() + "_" + selectedLang + " WHERE " + product.getIndexName() + "_" + selectedLang + " MATCH ?)" +
                    " GROUP BY pr.product_code ORDER BY pr.product_code ASC";
            selectArgs = new String[]{appendWildcard(txt)};
        } else {
            //get the product and the related packaging data
            selectQuery = "SELECT pr.*,l.currency,l.price,pa.qta FROM " + product.getTableName() + " AS pr " +
                    "INNER JOIN " + product.getPackageTableName() + " AS pa ON pa.product_code = pr.product_code AND pa.code LIKE ? " +
                    "INNER JOIN " + product.getListTableName() + " AS l ON l.product_code = pr.product_code " +
                    "INNER JOIN " + product.getAreasTableName() + " AS a ON a.product_code = pr.product_code " +
                    "WHERE a.area IN (" + forUser.getAree() + ") AND l.number = '" + forUser.getPrice_list_number() + "' " + // check if user has relation
                    "GROUP BY pr.product_code ORDER BY pa.product_code ASC";
            // This matches package codes that start with the exact text followed by '|'. For
            // example, "8001" finds "8001|A" but not "80012|A".
            selectArgs = new String[]{txt + "|%"};

        }

        Cursor cursor = myDataBase.rawQuery(selectQuery, selectArgs);

        //try with left zero padding to find package data
        if (cursor.getCount() == 0 && isPackageSearch) {
            String left_padded_barcode = txt;
            if (txt.length() < 13) {
                //add zero to come to 13 digits
                for (int i = txt.length(); i < 13; i++) {
                    left_padded_barcode = "0" + left_padded_barcode;
                }
            }
            selectQuery = "SELECT pr.*,l.currency,l.price,pa.qta FROM " + product.getTableName() + " AS pr " +
                    "INNER JOIN " + product.getPackageTableName() + " AS pa ON pa.product_code = pr.product_code AND substr(pa.code,-13,13) = ? " +
                    "INNER JOIN " + product.getListTableName() + " AS l ON l.product_code = pr.product_code " +
                    "INNER JOIN " + product.getAreasTableName() + " AS a ON a.product_code = pr.product_code " +
                    "WHERE a.area IN (" + forUser.getAree() + ") AND l.number = '" + forUser.getPrice_list_number() + "' " + //check if areas are correct for the user
                    "GROUP BY pr.product_code ORDER BY pa.product_code ASC";

            cursor.close();
            cursor = myDataBase.rawQuery(selectQuery, new String[]{left_padded_barcode});

        }
        while (cursor.moveToNext()) {
            Products populatedProduct = populateProductForUser(cursor, forUser, isPackageSearch);
            productList.add(populatedProduct);
        }

        cursor.close();

        return productList;
    }

    /**
     * Method to append the wildcard to all the words in the search text
     *
     * @param query String
     * @return String
     */
    private String appendWildcard(String query) {

        // Hyphens become word breaks, then every word gets a trailing prefix wildcard. For
        // example, "tea-cup set" becomes "tea* cup* set*". Empty text is returned as it is.
        query = query.replace("-", " ");
        String delims = " ";

        if (TextUtils.isEmpty(query)) {

            return query;
        }

        StringBuilder builder = new StringBuilder();

        String[] splits = TextUtils.split(query, delims);

        for (String s : splits) {

            builder.append(s);
            builder.append("*");
            builder.append(" ");
        }

        return builder.toString().trim();
    }

    /**
     * Method to populate the Product bean from the cursor data
     *
     * @param cursor        Cursor
     * @param forUser       Users
     * @param isPackageSearch boolean
     * @return Products
     * @throws Exception
     */
    private Products populateProductForUser(Cursor cursor, Users forUser, boolean isPackageSearch) throws Exception {

        // Columns are read by position. Indexes 0-13 assume pr.* yields exactly these fourteen
        // product columns in this order. 14 and 15 are l.currency and l.price. 16 is pa.qta, which
        // exists only in the package-search queries. Reordering the product table or any SELECT list
        // shifts every value.
        Products product = new Products();
        product.setBarcode(cursor.getString(0));
        product.setProductCode(cursor.getString(1));
        product.setItDescription1(cursor.getString(2));
        product.setItDescription2(cursor.getString(3));
        product.setItDescription3(cursor.getString(4));
        product.setEnDescription1(cursor.getString(5));
        product.setEnDescription2(cursor.getString(6));
        product.setEnDescription3(cursor.getString(7));
        product.setDeDescription1(cursor.getString(8));
        product.setDeDescription2(cursor.getString(9));
        product.setDeDescription3(cursor.getString(10));
        product.setUnitPack(cursor.getInt(11));

        //check if pz_multi or not
        product.setCheckPzMulti(false);
        // pz_multi must not be NULL, since equals is called on the value. Only the string "1" sets
        // the flag.
        if (cursor.getString(12).equals("1"))
            product.setCheckPzMulti(true);

        product.setTag(cursor.getString(13));
        product.setCurrency(cursor.getString(14));
        product.setPrice(Float.parseFloat(cursor.getString(15)));
        if (isPackageSearch) {
            product.setPackageQta(cursor.getString(16));
        }

        //compute the price and description for the forUser
        product.setPriceForUser(product.getPrice());
        // Any currency other than "EUR" is shown as a dollar sign.
        if (product.getCurrency().equals("EUR")) {
            product.setCurrencyForUser("\u20ac");
        } else {
            product.setCurrencyForUser("$");
        }

        //get the selected language for the user
        String userSelectedLang = forUser.getSelectedLanguage();
        //if it is null then take selected lang from config file
        if (userSelectedLang == null) {
            userSelectedLang = utility.getConfigSelectedLanguage(myContext, configFileName);
        }
        //compute the splitted description
        product.setDescriptionForUser(product.getSplittedFullDescription(userSelectedLang));

        return product;
    }

    /**
     * Method to close the database
     */
    @Override
    public synchronized void close() {

        // myDataBase is opened directly rather than through the helper, so it is closed here in
        // addition to the helper's own connection.
        if (myDataBase != null) {

            myDataBase.close();
        }

        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Method to set the config file name
     *
     * @param configFileName
     */
    public void setConfigFileName(String configFileName) {

        this.configFileName = configFileName;
    }

    /**
     * Method to set the db file size obtained when doing the check update
     *
     * @param dbFileSize
     */
    public void setServerDbFileSize(int dbFileSize) {

        this.serverDbFileSize = dbFileSize;
    }

    /**
     * Method to return the size of the db file from the server
     *
     * @return
     */
    public int getServerDbFileSize() {
        return serverDbFileSize;
    }

    /**
     * Disable write-ahead logging mode.
     *
     * @param db
     */
    @Override
    public void onOpen(SQLiteDatabase db) {

        // disableWriteAheadLogging is available from API 16. With it off, changes are written to
        // the single file at DB_PATH rather than to a separate write-ahead log.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            db.disableWriteAheadLogging();
        }

        super.onOpen(db);

    }

    @Override
    protected void finalize() throws Throwable {

        this.close();

        super.finalize();
    }
}
