/*
 * Stores a feed of actions, with their addresses, coupons, images and taxonomy terms, in a local
 * SQLite database along with a favourites list, and reads them back as model objects. As an
 * SQLiteOpenHelper it builds six tables on first open and drops and rebuilds them all on a version
 * change. deleteAllActions rebuilds every table except favourites. Bulk loads reuse one compiled
 * statement per table inside a single transaction per call. Every action read goes through
 * buildObject, which depends on the table's column order, and category filters turn list positions
 * into taxonomy ids through getCategoryIds. Two instance flags let insertImages and
 * addActionDetailsAndCoupons close the database only after both have run.
 */
package ua.com.quasano.yoo.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ua.com.quasano.yoo.models.ActionsModel;
import ua.com.quasano.yoo.models.AddressModel;
import ua.com.quasano.yoo.models.CouponModel;
import ua.com.quasano.yoo.models.PictureModel;
import ua.com.quasano.yoo.models.TaxonomyModel;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes the helper call onUpgrade on devices holding a lower stored
     * version, which wipes every table, favourites included.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "ActionsDB";
    private static final String TABLE_ACTIONS = "actions";
    private static final String TABLE_COUPONS = "coupons";
    private static final String TABLE_ADDRESSES = "addresses";
    private static final String TABLE_IMAGES = "images";
    private static final String TABLE_FAVOURITES = "favourites";
    private static final String TABLE_TAXONOMY = "taxonomy";

    private static final String KEY_ID = "id";
    private static final String KEY_CREATED = "created";
    private static final String KEY_ACTIONID = "actionId";
    private static final String KEY_CATEGORY = "category";
    private static final String KEY_WEIGHT = "weight";
    private static final String KEY_OFFERNAME = "offerName";
    /**
     * Lowercase copies of searchable text are kept because SQLite's built-in LIKE folds case only
     * for ASCII letters; searches lowercase the pattern and match these columns instead.
     */
    private static final String KEY_OFFERNAME_LOWER = "offerNameLower";
    private static final String KEY_CITY = "city";
    private static final String KEY_SMALLIMAGEURL = "smallImageURL";
    private static final String KEY_LARGEIMAGEURL = "largeImageURL";
    private static final String KEY_SERVICEPRICE = "servicePrice";
    private static final String KEY_DISCOUNT = "discount";
    private static final String KEY_UAH_DISCOUNT = "uahDiscount";
    private static final String KEY_PRICEWITHDISCOUNT = "priceWithDiscount";
    private static final String KEY_PRICECOUPON = "priceCoupon";
    private static final String KEY_DERSCRIPTION = "description";
    private static final String KEY_DISTANCE = "distance";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_IMAGESLOADED = "imagesLoaded";
    private static final String KEY_DETAILSLOADED = "detailsLoaded";
    private static final String KEY_FAVOURITE = "favourite";
    private static final String KEY_TEL = "tel";
    private static final String KEY_SITE = "site";
    private static final String KEY_WORKTIME = "workTime";
    private static final String KEY_SUPPLIERINNFO = "supplierInfo";
    private static final String KEY_SUPPLIERINNFO_LOWER = "supplierInfoLower";
    private static final String KEY_FEATURES = "features";
    private static final String KEY_FEATURES_LOWER = "featuresLower";
    private static final String KEY_TERMS = "terms";
    private static final String KEY_TERMS_LOWER = "termsLower";
    private static final String KEY_COUPONNAME = "couponName";
    private static final String KEY_TAXONOMYNAME = "taxname";
    private static final String KEY_TAXONOMYID = "tid";
    private static final String KEY_GROUPID = "vid";

    /**
     * The column order here must stay in step with COLUMNS and with the fixed indices in
     * buildObject, because SELECT * and query(COLUMNS) both return columns in this order.
     */
    private static final String CREATE_TABLE_ACTIONS = "CREATE TABLE "
            + TABLE_ACTIONS + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_ACTIONID + " INTEGER,"
            + KEY_WEIGHT + " INTEGER," + KEY_CREATED + " INTEGER," + KEY_OFFERNAME + " TEXT," + KEY_OFFERNAME_LOWER + " TEXT," + KEY_SERVICEPRICE + " INTEGER,"
            + KEY_DISCOUNT + " INTEGER," + KEY_UAH_DISCOUNT + " INTEGER," + KEY_PRICEWITHDISCOUNT + " INTEGER,"
            + KEY_PRICECOUPON + " INTEGER," + KEY_CITY + " TEXT," + KEY_SMALLIMAGEURL + " TEXT," + KEY_LARGEIMAGEURL + " TEXT,"
            + KEY_DETAILSLOADED + " INTEGER," + KEY_IMAGESLOADED + " INTEGER," + KEY_CATEGORY + " INTEGER," + KEY_TEL + " TEXT," + KEY_SITE + " TEXT,"
            + KEY_WORKTIME + " TEXT," + KEY_SUPPLIERINNFO + " TEXT," + KEY_SUPPLIERINNFO_LOWER + " TEXT," + KEY_FEATURES + " TEXT,"
            + KEY_FEATURES_LOWER + " TEXT," + KEY_TERMS + " TEXT," + KEY_TERMS_LOWER + " TEXT," + KEY_DERSCRIPTION + " TEXT," + KEY_FAVOURITE + " INTEGER" + ")";

    private static final String CREATE_TABLE_COUPONS = "CREATE TABLE "
            + TABLE_COUPONS + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_ACTIONID + " INTEGER," + KEY_COUPONNAME + " TEXT,"
            + KEY_SERVICEPRICE + " INTEGER," + KEY_DISCOUNT + " INTEGER," + KEY_UAH_DISCOUNT + " INTEGER," + KEY_PRICEWITHDISCOUNT + " FLOAT,"
            + KEY_PRICECOUPON + " INTEGER" + ")";

    private static final String CREATE_TABLE_ADDRESSES = "CREATE TABLE "
            + TABLE_ADDRESSES + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_ACTIONID + " INTEGER," + KEY_ADDRESS + " TEXT," + KEY_LATITUDE
            + " DOUBLE," + KEY_LONGITUDE + " DOUBLE," + KEY_DISTANCE + " INTEGER," + KEY_TEL + " TEXT," + KEY_CATEGORY + " INTEGER" + ")";

    private static final String CREATE_TABLE_IMAGES = "CREATE TABLE "
            + TABLE_IMAGES + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_ACTIONID + " INTEGER," + KEY_LARGEIMAGEURL + " TEXT" + ")";

    /**
     * Only this table uses IF NOT EXISTS; deleteAllActions keeps favourites and then calls
     * onCreate, and a plain CREATE TABLE would fail there because the table still exists.
     */
    private static final String CREATE_TABLE_FAVOURITES = "CREATE TABLE IF NOT EXISTS "
            + TABLE_FAVOURITES + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_ACTIONID + " INTEGER" + ")";

    private static final String CREATE_TABLE_TAXONOMY = "CREATE TABLE "
            + TABLE_TAXONOMY + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_GROUPID + " INTEGER," + KEY_TAXONOMYID + " INTEGER," + KEY_WEIGHT + " INTEGER," + KEY_TAXONOMYNAME + " TEXT" + ")";

    /**
     * The projection used for action reads; its positions, 0 for id up to 27 for favourite, are
     * the indices buildObject reads, so inserting a column anywhere but the end shifts every later
     * read.
     */
    private static final String[] COLUMNS = {KEY_ID, KEY_ACTIONID, KEY_WEIGHT, KEY_CREATED, KEY_OFFERNAME, KEY_OFFERNAME_LOWER, KEY_SERVICEPRICE,
            KEY_DISCOUNT, KEY_UAH_DISCOUNT, KEY_PRICEWITHDISCOUNT, KEY_PRICECOUPON, KEY_CITY, KEY_SMALLIMAGEURL, KEY_LARGEIMAGEURL,
            KEY_DETAILSLOADED, KEY_IMAGESLOADED, KEY_CATEGORY, KEY_TEL, KEY_SITE, KEY_WORKTIME, KEY_SUPPLIERINNFO, KEY_SUPPLIERINNFO_LOWER,
            KEY_FEATURES, KEY_FEATURES_LOWER, KEY_TERMS, KEY_TERMS_LOWER, KEY_DERSCRIPTION, KEY_FAVOURITE};

    /**
     * Set once insertImages finishes and never reset; together with detailsLoaded it decides when
     * that pair of loads closes the database.
     */
    private boolean imagesLoaded = false;
    /**
     * Set once addActionDetailsAndCoupons finishes; read by insertImages to decide whether it
     * should close the database.
     */
    private boolean detailsLoaded = false;


    /**
     * The database file is opened lazily on the first getWritableDatabase or getReadableDatabase
     * call, and onCreate or onUpgrade runs at that point as needed.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file has no schema yet, and is called again by onUpgrade and
        // deleteAllActions after they drop tables.
        db.execSQL(CREATE_TABLE_ACTIONS);
        db.execSQL(CREATE_TABLE_COUPONS);
        db.execSQL(CREATE_TABLE_ADDRESSES);
        db.execSQL(CREATE_TABLE_IMAGES);
        db.execSQL(CREATE_TABLE_FAVOURITES);
        db.execSQL(CREATE_TABLE_TAXONOMY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops every table, favourites included, then rebuilds an empty schema, so a version
        // change discards all stored data rather than migrating it.
        db.execSQL("DROP TABLE IF EXISTS actions");
        db.execSQL("DROP TABLE IF EXISTS coupons");
        db.execSQL("DROP TABLE IF EXISTS addresses");
        db.execSQL("DROP TABLE IF EXISTS images");
        db.execSQL("DROP TABLE IF EXISTS favourites");
        db.execSQL("DROP TABLE IF EXISTS taxonomy");
        onCreate(db);
    }

    /**
     * Clears the feed by dropping and recreating five tables instead of deleting rows, which also
     * resets their AUTOINCREMENT counters so new action ids start at 1 again, as getActionbyID
     * expects. Favourites are left as they are.
     */
    public void deleteAllActions() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS actions");
        db.execSQL("DROP TABLE IF EXISTS coupons");
        db.execSQL("DROP TABLE IF EXISTS addresses");
        db.execSQL("DROP TABLE IF EXISTS images");
        db.execSQL("DROP TABLE IF EXISTS taxonomy");
        onCreate(db);
    }

    public void deleteFavourites() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Empties the favourites table but does not touch the favourite column on action rows,
        // which addRemoveFavourite maintains on its own.
        db.execSQL("DELETE FROM favourites");
    }

    /**
     * Returns true when the actions table has no rows. Any exception while opening or querying
     * leaves count at 0, so a failure is reported as an empty database.
     */
    public boolean isDBEmpty() {
        String query = "SELECT count(*) FROM " + TABLE_ACTIONS;
        int count = 0;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count == 0;
    }

    /**
     * Inserts one action with only its list fields; details, images, weight and created are left
     * unset. getOfferName must not be null, since its lowercase copy is taken.
     */
    public void addAction(ActionsModel action) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ACTIONID, action.getActionId());
        values.put(KEY_OFFERNAME, action.getOfferName());
        values.put(KEY_OFFERNAME_LOWER, action.getOfferName().toLowerCase());
        values.put(KEY_SERVICEPRICE, action.getOldPrice());
        values.put(KEY_DISCOUNT, action.getDiscount());
        values.put(KEY_UAH_DISCOUNT, action.getUahDiscount());
        values.put(KEY_PRICEWITHDISCOUNT, action.getPriceWithDiscount());
        values.put(KEY_PRICECOUPON, action.getPriceCoupon());
        values.put(KEY_CITY, action.getCity());
        values.put(KEY_CATEGORY, action.getCategory());

        db.insert(TABLE_ACTIONS, null, values);
        db.close();
    }

    /**
     * uahDiscount is not written here, so coupons added this way leave that column empty.
     */
    public void addCoupon(CouponModel coupon) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ACTIONID, coupon.getActionId());
        values.put(KEY_COUPONNAME, coupon.getOfferName());
        values.put(KEY_SERVICEPRICE, coupon.getServicePrice());
        values.put(KEY_DISCOUNT, coupon.getDiscount());
        values.put(KEY_PRICEWITHDISCOUNT, coupon.getPriceWithDiscount());
        values.put(KEY_PRICECOUPON, coupon.getPriceCoupon());

        db.insert(TABLE_COUPONS, null, values);
        db.close();
    }

    /**
     * Distance is not written here, so getAllAddresses and getCategoryAddresses sort rows added
     * this way on an empty column.
     */
    public void addAddress(AddressModel address) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ACTIONID, address.getActionId());
        values.put(KEY_ADDRESS, address.getAddress());
        values.put(KEY_LATITUDE, address.getLatitude());
        values.put(KEY_LONGITUDE, address.getLongitude());
        values.put(KEY_TEL, address.getPhone());
        values.put(KEY_CATEGORY, address.getCategory());

        db.insert(TABLE_ADDRESSES, null, values);
        db.close();
    }

    /**
     * Loads a whole feed batch, actions first and then addresses, in one non-exclusive
     * transaction, so both lists are committed together when setTransactionSuccessful is reached.
     * Each statement is compiled once and rebound for every row, which keeps large loads much
     * faster than one insert call per row.
     */
    public void insertActionsAddresses(List<ActionsModel> actions, List<AddressModel> addresses) {
        SQLiteDatabase db = this.getWritableDatabase();

        String sql = "INSERT INTO " + TABLE_ACTIONS
                + " (" + KEY_ACTIONID + ", "+ KEY_WEIGHT + ", "+ KEY_CREATED + ", " + KEY_OFFERNAME + ", " + KEY_OFFERNAME_LOWER + ", "+ KEY_SERVICEPRICE + ", " + KEY_DISCOUNT + ", " + KEY_UAH_DISCOUNT + ", "
                + KEY_PRICEWITHDISCOUNT + ", " + KEY_PRICECOUPON + ", " + KEY_CITY + ", " + KEY_SMALLIMAGEURL + ", " + KEY_LARGEIMAGEURL + ", " + KEY_DERSCRIPTION + ", " + KEY_CATEGORY + ") "
                + " VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        // The non-exclusive transaction lets other connections keep reading while the batch is
        // written.
        db.beginTransactionNonExclusive();
        SQLiteStatement stmt = db.compileStatement(sql);

        for (int x = 0; x < actions.size(); x++) {
            stmt.bindLong(1, actions.get(x).getActionId());
            stmt.bindLong(2, actions.get(x).getWeight());
            stmt.bindLong(3, actions.get(x).getCreated());
            // bindString rejects null values, so every string getter used here must return a
            // non-null value or the batch stops with an exception.
            stmt.bindString(4, actions.get(x).getOfferName());
            stmt.bindString(5, actions.get(x).getOfferName().toLowerCase());
            stmt.bindLong(6, actions.get(x).getOldPrice());
            stmt.bindLong(7, actions.get(x).getDiscount());
            stmt.bindLong(8, actions.get(x).getUahDiscount());
            stmt.bindLong(9, actions.get(x).getPriceWithDiscount());
            stmt.bindLong(10, actions.get(x).getPriceCoupon());
            stmt.bindString(11, actions.get(x).getCity());
            stmt.bindString(12, actions.get(x).getSmallImageURL());
            stmt.bindString(13, actions.get(x).getLargeImageURL());
            // The description is stored only in lowercase, in the same column that searches match
            // with a lowercase pattern.
            stmt.bindString(14, actions.get(x).getDescription().toLowerCase());
            stmt.bindLong(15, actions.get(x).getCategory());

            stmt.execute();
            // clearBindings resets every parameter so that values from one row cannot carry over
            // into the next.
            stmt.clearBindings();
        }
        // Reusing sql and stmt for the second table keeps both inserts inside the same open
        // transaction.
        sql = "INSERT INTO " + TABLE_ADDRESSES + " (" + KEY_ACTIONID + ", " + KEY_ADDRESS + ", " + KEY_LATITUDE + ", "
                + KEY_LONGITUDE + ", " + KEY_TEL + ", " + KEY_CATEGORY + ") VALUES ( ?, ?, ?, ?, ?, ?)";

        stmt = db.compileStatement(sql);

        for (int x = 0; x < addresses.size(); x++) {
            stmt.bindLong(1, addresses.get(x).getActionId());
            stmt.bindString(2, addresses.get(x).getAddress());
            stmt.bindDouble(3, addresses.get(x).getLatitude());
            stmt.bindDouble(4, addresses.get(x).getLongitude());
            stmt.bindString(5, addresses.get(x).getPhone());
            stmt.bindLong(6, addresses.get(x).getCategory());

            stmt.execute();
            stmt.clearBindings();
        }
        // Only marked successful after both loops finish, so endTransaction commits both tables
        // together.
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Saves the image urls of one action's gallery in a single transaction. Unlike most writers
     * here it closes the database only if addActionDetailsAndCoupons has already run.
     */
    public void insertImages(List<PictureModel> imageList) {
        SQLiteDatabase db = this.getWritableDatabase();

        String sql = "INSERT INTO " + TABLE_IMAGES + " (" + KEY_ACTIONID + ", " + KEY_LARGEIMAGEURL + ") VALUES ( ?, ?)";

        db.beginTransactionNonExclusive();
        SQLiteStatement stmt = db.compileStatement(sql);

        for (int x = 0; x < imageList.size(); x++) {
            stmt.bindLong(1, imageList.get(x).getActionId());
            stmt.bindString(2, imageList.get(x).getImageUrl());

            stmt.execute();
            stmt.clearBindings();
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        // The database is closed only once both images and details have been stored
        imagesLoaded = true;
        if (detailsLoaded)
            db.close();
    }

    /**
     * Replaces the whole taxonomy list. The DELETE runs before the transaction begins, so it is
     * committed on its own before any insert.
     */
    public void insertTaxonomies(List<TaxonomyModel> taxList) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_TAXONOMY);

        String sql = "INSERT INTO " + TABLE_TAXONOMY + " (" + KEY_GROUPID + ", " + KEY_TAXONOMYID + ", " + KEY_WEIGHT + ", " + KEY_TAXONOMYNAME + ") VALUES (?, ?, ?, ?)";

        db.beginTransactionNonExclusive();
        SQLiteStatement stmt = db.compileStatement(sql);

        for (int x = 0; x < taxList.size(); x++) {
            stmt.bindLong(1, taxList.get(x).getGroupId());
            stmt.bindLong(2, taxList.get(x).getTaxonomyId());
            stmt.bindLong(3, taxList.get(x).getWeight());
            stmt.bindString(4, taxList.get(x).getTaxName());

            stmt.execute();
            stmt.clearBindings();
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Collects the large image urls for one action in row id order; column 2 of the projection is
     * the url. An action with no images gives an empty list.
     */
    public ArrayList<String> getImagesOfAction(int actionId) {
        ArrayList<String> images = new ArrayList<>();

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.query(TABLE_IMAGES, new String[]{KEY_ID, KEY_ACTIONID, KEY_LARGEIMAGEURL}, KEY_ACTIONID + " = " + actionId, null, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                images.add(cursor.getString(2));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return images;
    }

    /**
     * Takes a zero-based position and reads the row whose autoincrement id is one higher, with a
     * limit of one, so a position of 4 reads id 5. This lines up with list positions only while
     * ids run from 1 without gaps, which holds after deleteAllActions resets the table.
     */
    public ActionsModel getActionbyID(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        // Row ids start at 1, the given position at 0
        Cursor cursor = db.query(TABLE_ACTIONS, COLUMNS, " id = ?", new String[]{String.valueOf(id + 1)}, null, null, null, "1");

        if (cursor != null)
            cursor.moveToFirst();

        // buildObject assumes moveToFirst found a row; a position past the last id leaves the
        // cursor off any row, and the getInt calls then fail.
        ActionsModel action = buildObject(cursor);
        cursor.close();
        return action;
    }

    /**
     * Looks an action up by its feed id rather than its row id, returning at most one match.
     */
    public ActionsModel getActionbyNID(int actionId) {
        ActionsModel action = new ActionsModel();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_ACTIONS, COLUMNS, " actionId = ?", new String[]{String.valueOf(actionId)}, null, null, null, "1");

        if (cursor != null) {
            // An action gone from the feed gives an empty action
            if (cursor.moveToFirst())
                action = buildObject(cursor);
            cursor.close();
        }
        db.close();
        return action;
    }

    public List<ActionsModel> getAllActions() {
        List<ActionsModel> actions = new LinkedList<>();
        // Higher weight comes first, and among equal weights older created values come first.
        String query = "SELECT  * FROM " + TABLE_ACTIONS + " ORDER BY " + KEY_WEIGHT + " DESC, " + KEY_CREATED + " ASC";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                ActionsModel action = buildObject(cursor);
                actions.add(action);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return actions;
    }

    public List<AddressModel> getAllAddresses() {
        List<AddressModel> addresses = new LinkedList<>();
        // Distance is read from the stored column and not computed here, so the order is only as
        // current as the last write to that column.
        String query = "SELECT  * FROM " + TABLE_ADDRESSES + " ORDER BY " + KEY_DISTANCE + " ASC";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                AddressModel address = new AddressModel();
                // The indices follow the table's own column order, since SELECT * is used. Column
                // 7, category, is not copied into the model.
                address.setId(cursor.getInt(0));
                address.setActionId(cursor.getInt(1));
                address.setAddress(cursor.getString(2));
                address.setLatitude(cursor.getDouble(3));
                address.setLongitude(cursor.getDouble(4));
                address.setDistanceToMyLocation(cursor.getInt(5));
                address.setPhone(cursor.getString(6));

                addresses.add(address);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return addresses;
    }

    /**
     * Lists the taxonomy names with group id 3, sorted by weight, behind an empty first entry.
     * That leading entry keeps positions here in line with getCategoryIds, which puts 0 first.
     */
    public List<String> getCategoryNames() {
        List<String> list = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.query(TABLE_TAXONOMY, new String[]{KEY_ID, KEY_GROUPID, KEY_TAXONOMYID, KEY_WEIGHT, KEY_TAXONOMYNAME}, KEY_GROUPID + " = " + 3, null, null, null, KEY_WEIGHT, null);

        // With this entry in place, position n in the returned list matches the category id at
        // position n in getCategoryIds.
        list.add("");
        if (cursor.moveToFirst()) {
            do {
                String cat = cursor.getString(4);
                list.add(cat);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return list;
    }

    /**
     * Returns the tid of each group-3 taxonomy row in weight order, behind a leading 0.
     * getCategoryActions and getCategoryAddresses use it to turn list positions into category ids,
     * so its order must match getCategoryNames.
     */
    public List<Integer> getCategoryIds() {
        List<Integer> list = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.query(TABLE_TAXONOMY, new String[]{KEY_ID, KEY_GROUPID, KEY_TAXONOMYID, KEY_WEIGHT, KEY_TAXONOMYNAME}, KEY_GROUPID + " = " + 3, null, null, null, KEY_WEIGHT, null);

        list.add(0);
        if (cursor.moveToFirst()) {
            do {
                // Column 2 of the projection is tid, the value stored in the category columns of
                // actions and addresses.
                int cat = cursor.getInt(2);
                list.add(cat);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return list;
    }

    /**
     * Joins favourites to actions by feed id and keeps the order in which favourites were added. A
     * favourite whose action is no longer stored drops out of the inner join, and a feed id saved
     * twice shows up twice.
     */
    public List<ActionsModel> getFavouriteActions() {
        List<ActionsModel> actions = new LinkedList<>();
        // Selecting only actions.* keeps the result in the actions table's column order, which
        // buildObject's indices need.
        String query = "SELECT  " + TABLE_ACTIONS + ".* FROM " + TABLE_FAVOURITES + " JOIN " + TABLE_ACTIONS + " ON " + TABLE_ACTIONS + "." + KEY_ACTIONID
                + " = " + TABLE_FAVOURITES + "." + KEY_ACTIONID + " ORDER BY " + TABLE_FAVOURITES + "." + KEY_ID;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                actions.add(buildObject(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return actions;
    }

    /**
     * Reads the addresses of one action in no explicit order, mapping the seven projected columns
     * the same way getAllAddresses does.
     */
    public List<AddressModel> getAddressesOfAction(int actionId) {
        List<AddressModel> addresses = new LinkedList<>();
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.query(TABLE_ADDRESSES, new String[]{KEY_ID, KEY_ACTIONID, KEY_ADDRESS, KEY_LATITUDE,
                KEY_LONGITUDE, KEY_DISTANCE, KEY_TEL}, KEY_ACTIONID + " = ?", new String[]{String.valueOf(actionId)}, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                AddressModel address = new AddressModel();
                address.setId(cursor.getInt(0));
                address.setActionId(cursor.getInt(1));
                address.setAddress(cursor.getString(2));
                address.setLatitude(cursor.getDouble(3));
                address.setLongitude(cursor.getDouble(4));
                address.setDistanceToMyLocation(cursor.getInt(5));
                address.setPhone(cursor.getString(6));

                addresses.add(address);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return addresses;
    }

    /**
     * Runs one query per action, so the result holds addresses grouped in the order of the given
     * actions. For example, actions with feed ids 7 and 3 give all of 7's addresses first and then
     * 3's.
     */
    public List<AddressModel> getAddressesOfActions(List<ActionsModel> actions) {
        List<AddressModel> addresses = new LinkedList<>();
        SQLiteDatabase db = this.getWritableDatabase();

        for (int i=0; i<actions.size(); i++) {
            Cursor cursor = db.query(TABLE_ADDRESSES, new String[]{KEY_ID, KEY_ACTIONID, KEY_ADDRESS, KEY_LATITUDE,
                    KEY_LONGITUDE, KEY_DISTANCE, KEY_TEL}, KEY_ACTIONID + " = ?", new String[]{String.valueOf(actions.get(i).getActionId())}, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    AddressModel address = new AddressModel();
                    address.setId(cursor.getInt(0));
                    address.setActionId(cursor.getInt(1));
                    address.setAddress(cursor.getString(2));
                    address.setLatitude(cursor.getDouble(3));
                    address.setLongitude(cursor.getDouble(4));
                    address.setDistanceToMyLocation(cursor.getInt(5));
                    address.setPhone(cursor.getString(6));

                    addresses.add(address);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return addresses;
    }

    /**
     * The projection starts at actionId rather than id, so these indices are one lower than the
     * table positions; uahDiscount is not read.
     */
    public List<CouponModel> getCouponsOfAction(int actionId) {
        List<CouponModel> coupons = new LinkedList<>();
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.query(TABLE_COUPONS, new String[]{KEY_ACTIONID, KEY_COUPONNAME, KEY_SERVICEPRICE,
                KEY_DISCOUNT, KEY_PRICEWITHDISCOUNT, KEY_PRICECOUPON}, KEY_ACTIONID + " = ?", new String[]{String.valueOf(actionId)}, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                CouponModel coupon = new CouponModel();
                coupon.setActionId(cursor.getInt(0));
                coupon.setOfferName(cursor.getString(1));
                coupon.setServicePrice(cursor.getInt(2));
                coupon.setDiscount(cursor.getInt(3));
                // The column was declared FLOAT, and getInt drops any fractional part.
                coupon.setPriceWithDiscount(cursor.getInt(4));
                coupon.setPriceCoupon(cursor.getInt(5));

                coupons.add(coupon);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return coupons;
    }

    /**
     * Actions with no addresses get NULL from the subquery, and SQLite sorts NULLs before every
     * number in ascending order, so those actions come first.
     */
    public List<ActionsModel> getAllActionsByDistance() {
        List<ActionsModel> actions = new LinkedList<>();
        // Actions keep no distance: each action goes by its nearest address
        String query = "SELECT  * FROM " + TABLE_ACTIONS + " ORDER BY (SELECT MIN(" + KEY_DISTANCE + ") FROM " + TABLE_ADDRESSES + " WHERE "
                + TABLE_ADDRESSES + "." + KEY_ACTIONID + " = " + TABLE_ACTIONS + "." + KEY_ACTIONID + ") ASC";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                ActionsModel action = buildObject(cursor);
                actions.add(action);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return actions;
    }

    /**
     * Filters actions by one raw category id with no sort order, unlike getCategoryActions, which
     * takes list positions.
     */
    public List<ActionsModel> getCategoryActionsOld(int category) {
        List<ActionsModel> actions = new LinkedList<>();
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.query(TABLE_ACTIONS, COLUMNS, " " + KEY_CATEGORY + " = ?", new String[]{String.valueOf(category)}, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                ActionsModel action = buildObject(cursor);
                actions.add(action);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return actions;
    }

    /**
     * Each entry in categories is a position in the getCategoryIds list, not an id. For example,
     * [0, 2] with ids [0, 14, 21] builds "category = 0 OR category = 21". A position past the end
     * of that list throws IndexOutOfBoundsException.
     */
    public List<ActionsModel> getCategoryActions(List<Integer> categories) {
        List<ActionsModel> actions = new LinkedList<>();
        String selections = "";

        List<Integer> catIds = getCategoryIds();

        // The loop appends OR after every term but the last, so one category gives a single
        // condition with no trailing OR.
        for (int i=0; i<categories.size(); i++) {
            int cat = catIds.get(categories.get(i));

            if (i != categories.size()-1) {
                selections = selections + KEY_CATEGORY + " = " + String.valueOf(cat) + " OR ";
            } else {
                selections = selections + KEY_CATEGORY + " = " + String.valueOf(cat);
            }
        }

        SQLiteDatabase db = this.getWritableDatabase();

        // An empty categories list leaves the selection empty, so no WHERE clause is added and
        // every action is returned.
        Cursor cursor = db.query(TABLE_ACTIONS, COLUMNS, selections, null, null, null, KEY_WEIGHT + " DESC, " + KEY_CREATED + " ASC", null);

        if (cursor.moveToFirst()) {
            do {
                ActionsModel action = buildObject(cursor);
                actions.add(action);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return actions;
    }

    /**
     * Builds the same OR filter as getCategoryActions from list positions, but over addresses, and
     * sorts by the stored distance, nearest first.
     */
    public List<AddressModel> getCategoryAddresses(List<Integer> categories) {
        List<AddressModel> addresses = new LinkedList<>();
        String selections = "";

        List<Integer> catIds = getCategoryIds();

        for (int i=0; i<categories.size(); i++) {
            int cat = catIds.get(categories.get(i));

            if (i != categories.size()-1) {
                selections = selections + KEY_CATEGORY + " = " + String.valueOf(cat) + " OR ";
            } else {
                selections = selections + KEY_CATEGORY + " = " + String.valueOf(cat);
            }
        }

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.query(TABLE_ADDRESSES, new String[]{KEY_ID, KEY_ACTIONID, KEY_ADDRESS, KEY_LATITUDE,
                KEY_LONGITUDE, KEY_DISTANCE, KEY_TEL, KEY_CATEGORY}, selections, null, null, null, KEY_DISTANCE, null);

        if (cursor.moveToFirst()) {
            do {
                AddressModel address = new AddressModel();
                address.setId(cursor.getInt(0));
                address.setActionId(cursor.getInt(1));
                address.setAddress(cursor.getString(2));
                address.setLatitude(cursor.getDouble(3));
                address.setLongitude(cursor.getDouble(4));
                address.setDistanceToMyLocation(cursor.getInt(5));
                address.setPhone(cursor.getString(6));
                // Only this address reader copies the category, since its projection is the only
                // one that includes that column.
                address.setCategory(cursor.getInt(7));

                addresses.add(address);
            } while (cursor.moveToNext());
        }
        db.close();
        cursor.close();
        return addresses;
    }

    /**
     * Runs the same query as searchActions and only checks whether the cursor has a first row, so
     * it returns true when nothing matches. Keep the two selections identical, or this check will
     * disagree with the search results.
     */
    public boolean isSearchEmpty(String search) {
        boolean result = false;
        SQLiteDatabase db = this.getWritableDatabase();
        String s = search.toLowerCase();
        // The pattern wraps the lowercase term in % so a match can occur anywhere in the text. A %
        // or _ typed by the user also acts as a wildcard, and an empty term matches every row
        // whose offerNameLower is set.
        String pattern = "%" + s + "%";

        // The selection has five placeholders, so the same pattern is passed five times, once per
        // column.
        Cursor cursor = db.query(true, TABLE_ACTIONS, COLUMNS,
                KEY_OFFERNAME_LOWER + " LIKE ? OR " + KEY_SUPPLIERINNFO_LOWER + " LIKE ? OR " +
                        KEY_FEATURES_LOWER + " LIKE ? OR " + KEY_TERMS_LOWER + " LIKE ? OR " +
                        KEY_DERSCRIPTION + " LIKE ?", new String[]{pattern, pattern, pattern, pattern, pattern}, null, null, null, null);

        if (cursor.moveToFirst())
            result = true;
        cursor.close();
        db.close();
        return !result;
    }

    /**
     * Returns the actions whose name, supplier info, features, terms or description contain the
     * lowercase term, in storage order. Distinct has no effect here because each row carries its
     * own id.
     */
    public List<ActionsModel> searchActions(String search) {
        List<ActionsModel> actions = new LinkedList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        String s = search.toLowerCase();
        String pattern = "%" + s + "%";

        Cursor cursor = db.query(true, TABLE_ACTIONS, COLUMNS,
                KEY_OFFERNAME_LOWER + " LIKE ? OR " + KEY_SUPPLIERINNFO_LOWER + " LIKE ? OR " +
                        KEY_FEATURES_LOWER + " LIKE ? OR " + KEY_TERMS_LOWER + " LIKE ? OR " +
                        KEY_DERSCRIPTION + " LIKE ?", new String[]{pattern, pattern, pattern, pattern, pattern}, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                ActionsModel action = buildObject(cursor);
                actions.add(action);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return actions;
    }

    /**
     * Fills in one action's detail columns, marks them loaded, and adds its coupons, all in one
     * transaction so that details and coupons are committed together.
     */
    public void addActionDetailsAndCoupons(ActionsModel action, List<CouponModel> coupons) {
        SQLiteDatabase db = this.getWritableDatabase();

        String sql = "UPDATE " + TABLE_ACTIONS
                + " SET " + KEY_DETAILSLOADED + "=?, " + KEY_TEL + "=?, " + KEY_SITE + "=?, " + KEY_WORKTIME + "=?, "
                + KEY_SUPPLIERINNFO + "=?, " + KEY_SUPPLIERINNFO_LOWER + "=?, " + KEY_FEATURES + "=?, "+ KEY_FEATURES_LOWER + "=?, " + KEY_TERMS + "=?, " + KEY_TERMS_LOWER + "=? WHERE "
                + KEY_ACTIONID + "=" + action.getActionId();

        db.beginTransactionNonExclusive();
        SQLiteStatement stmt = db.compileStatement(sql);

        // Writes 1 into detailsLoaded, which buildObject later hands to the model.
        stmt.bindLong(1, 1);
        // Each detail string must be non-null, since bindString throws on null and the lowercase
        // copies call toLowerCase.
        stmt.bindString(2, action.getTelephone());
        stmt.bindString(3, action.getSite());
        stmt.bindString(4, action.getWorkTime());
        stmt.bindString(5, action.getSupplierInfo());
        stmt.bindString(6, action.getSupplierInfo().toLowerCase());
        stmt.bindString(7, action.getFeatures());
        stmt.bindString(8, action.getFeatures().toLowerCase());
        stmt.bindString(9, action.getTerms());
        stmt.bindString(10, action.getTerms().toLowerCase());

        // An action id with no matching row updates nothing, but the coupons below are still
        // inserted.
        stmt.executeUpdateDelete();
        stmt.clearBindings();

        sql = "INSERT INTO " + TABLE_COUPONS + " (" + KEY_ACTIONID + ", " + KEY_COUPONNAME + ", "
                + KEY_SERVICEPRICE + ", " + KEY_DISCOUNT + ", " + KEY_PRICEWITHDISCOUNT + ", "
                + KEY_PRICECOUPON + ") VALUES ( ?, ?, ?, ?, ?, ?)";

        stmt = db.compileStatement(sql);

        for (int x = 0; x < coupons.size(); x++) {
            // Coupons are stored under their own action id, not the id of the action being
            // updated.
            stmt.bindLong(1, coupons.get(x).getActionId());
            stmt.bindString(2, coupons.get(x).getOfferName());
            stmt.bindLong(3, coupons.get(x).getServicePrice());
            stmt.bindLong(4, coupons.get(x).getDiscount());
            stmt.bindLong(5, coupons.get(x).getPriceWithDiscount());
            stmt.bindLong(6, coupons.get(x).getPriceCoupon());

            stmt.execute();
            stmt.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        detailsLoaded = true;
        // Mirrors the check in insertImages: whichever of the two finishes second closes the
        // database. Because the flags stay set, every later call of either method closes it too.
        if (imagesLoaded)
            db.close();
    }

    /**
     * Marks one action's images as stored so that buildObject reports imagesLoaded as 1.
     */
    public void setImagesLoaded(int actionID) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_IMAGESLOADED, 1);

        db.update(TABLE_ACTIONS, values, KEY_ACTIONID + " = ?", new String[]{String.valueOf(actionID)});
        db.close();
    }

    /**
     * Updates the phone of one address, matched by its row id rather than by action.
     */
    public void addAddressPhone(AddressModel address) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_TEL, address.getPhone());

        db.update(TABLE_ADDRESSES, values, KEY_ID + " = ?", new String[]{String.valueOf(address.getId())});
    }

    /**
     * Copies the model's favourite value into the action row only; the favourites table, which
     * isFavourite and getFavouriteActions read, is not changed here.
     */
    public void addRemoveFavourite(ActionsModel action) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_FAVOURITE, action.getFavourite());

        db.update(TABLE_ACTIONS, values, KEY_ACTIONID + " = ?", new String[]{String.valueOf(action.getActionId())});
        db.close();
    }

    /**
     * Starts from true and clears it only when the favourites table has no row for the feed id.
     */
    public boolean isFavourite(int actionId) {
        SQLiteDatabase db = this.getWritableDatabase();
        boolean found = true;

        Cursor cursor = db.query(true, TABLE_FAVOURITES, new String[]{KEY_ACTIONID}, KEY_ACTIONID + "= " + actionId, null, null, null, null, null);

        if (cursor.moveToFirst()) {
            cursor.close();
        } else {
            cursor.close();
            found = false;
        }
        return found;
    }

    /**
     * Adds a favourites row without checking for an existing one, so calling it twice for the same
     * id stores two rows.
     */
    public void addFavourite(int actionId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ACTIONID, actionId);

        db.insert(TABLE_FAVOURITES, null, values);
    }

    /**
     * Deletes every favourites row with this feed id, duplicates included.
     */
    public void removeFavourite(int actionId) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(TABLE_FAVOURITES, KEY_ACTIONID + " = " + actionId, null);
    }

    /**
     * Turns the current cursor row into an ActionsModel using the positions in COLUMNS. The cursor
     * must already point at a row. The lowercase copies at 5, 21, 23 and 25 and the description at
     * 26 are not read.
     */
    private ActionsModel buildObject(Cursor cursor) {
        ActionsModel action = new ActionsModel();

        action.setActionId(cursor.getInt(1));
        action.setWeight(cursor.getInt(2));
        action.setCreated(cursor.getInt(3));
        action.setOfferName(cursor.getString(4));
        action.setOldPrice(cursor.getInt(6));
        action.setDiscount(cursor.getInt(7));
        action.setUahDiscount(cursor.getInt(8));
        action.setPriceWithDiscount(cursor.getInt(9));
        action.setPriceCoupon(cursor.getInt(10));
        action.setCity(cursor.getString(11));
        action.setSmallImageURL(cursor.getString(12));
        action.setLargeImageURL(cursor.getString(13));
        // Both loaded flags come back as the stored integers; a column never written reads as 0.
        action.setDetailsLoaded(cursor.getInt(14));
        action.setImagesLoaded(cursor.getInt(15));
        action.setCategory(cursor.getInt(16));
        action.setTelephone(cursor.getString(17));
        action.setSite(cursor.getString(18));
        action.setWorkTime(cursor.getString(19));
        action.setSupplierInfo(cursor.getString(20));
        action.setFeatures(cursor.getString(22));
        action.setTerms(cursor.getString(24));
        action.setFavourite(cursor.getInt(27));
        return action;
    }
}
