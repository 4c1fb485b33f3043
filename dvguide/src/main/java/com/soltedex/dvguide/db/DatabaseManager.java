/*
 * Keeps the guide's dragons, elements, images and articles in a local SQLite database and converts
 * rows to and from the model objects. The constructor opens one writable connection through the
 * inner open helper, which creates the six tables or upgrades them, and every method then works on
 * that shared connection until close. Writers upsert rows by id, rebuild link tables with a rank
 * taken from list position, and wrap bulk loads in transactions. Readers query with fixed column
 * arrays, map each row by column position, then load each dragon's elements with one more query
 * per dragon. The column arrays and the index constants must stay in the same order, because
 * cursor values are read by position, not by name.
 */
package com.soltedex.dvguide.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.soltedex.dvguide.model.Article;
import com.soltedex.dvguide.model.Dragon;
import com.soltedex.dvguide.model.Element;
import com.soltedex.dvguide.model.Image;

import java.util.ArrayList;
import java.util.List;

public class DatabaseManager {
	
	/**
	 * File name handed to the open helper; every instance of this class opens the same database
	 * file.
	 */
	private final String	    DB_NAME 	= "dvguide.db";
	/**
	 * The helper compares this with the version stored in the file, so raising it makes onUpgrade
	 * run on existing installs; onUpgrade only has a step for versions below 2, so a higher number
	 * needs its own step there.
	 */
	private final int           DB_VERSION  = 2;
	/**
	 * The one connection shared by every method, opened in the constructor; close() closes it but
	 * keeps the reference and no method reopens it, so the object is finished after close().
	 */
	private SQLiteDatabase      db;
	private CustomSQLiteOpenHelper helper;
	
	// Table name constants
	private final String TABLE_DRAGONS = "dragons";
	private final String TABLE_IMAGES = "images";
	private final String TABLE_DRAGON_IMAGES = "dragon_images";
	private final String TABLE_ELEMENTS = "elements";
	private final String TABLE_ELEMENTS_DRAGONS = "elements_dragons";
	private final String TABLE_ARTICLES = "articles";
	
	// Column constants for dragon table
	private final String COL_DRAGON_ID = "_id";
	private final String COL_DRAGON_NAME = "name";
	private final String COL_DRAGON_FEATURED = "featured";
	private final String COL_DRAGON_FEATURED_DATE = "featured_date";
	private final String COL_DRAGON_LIMITED = "limited";
	private final String COL_DRAGON_EXPIRED = "expired";
	private final String COL_DRAGON_INCUBATION_TIME = "incubation_time";
	private final String COL_DRAGON_ICON_URL = "icon_url";
	private final String COL_DRAGON_EGG_URL = "egg_url";
	private final String COL_DRAGON_DESCRIPTION = "description";
	private final String COL_DRAGON_BREEDING_INFO = "breeding_info";
	private final String COL_DRAGON_AVAILABLE = "available";
	private final String COL_DRAGON_BUYING_PRICE_GEMS = "buying_price_gems";
    private final String COL_DRAGON_BUYING_PRICE_DC = "buying_price_dc";
    private final String COL_DRAGON_BUYING_PRICE_EGG = "buying_price_egg";
    private final String COL_DRAGON_SELLING_PRICE = "selling_price";
    private final String COL_DRAGON_EXPERIENCE = "experience";
	/**
	 * A prefix, not a column. updateDragon and the create SQL append 1 to 20 to it; for example
	 * "er_" + 3 gives "er_3", the same name as COL_DRAGON_ER3.
	 */
	private final String COL_DRAGON_ER = "er_";
	private final String COL_DRAGON_ER1 = "er_1";
	private final String COL_DRAGON_ER2 = "er_2";
	private final String COL_DRAGON_ER3 = "er_3";
	private final String COL_DRAGON_ER4 = "er_4";
	private final String COL_DRAGON_ER5 = "er_5";
	private final String COL_DRAGON_ER6 = "er_6";
	private final String COL_DRAGON_ER7 = "er_7";
	private final String COL_DRAGON_ER8 = "er_8";
	private final String COL_DRAGON_ER9 = "er_9";
	private final String COL_DRAGON_ER10 = "er_10";
	private final String COL_DRAGON_ER11 = "er_11";
	private final String COL_DRAGON_ER12 = "er_12";
	private final String COL_DRAGON_ER13 = "er_13";
	private final String COL_DRAGON_ER14 = "er_14";
	private final String COL_DRAGON_ER15 = "er_15";
	private final String COL_DRAGON_ER16 = "er_16";
	private final String COL_DRAGON_ER17 = "er_17";
	private final String COL_DRAGON_ER18 = "er_18";
	private final String COL_DRAGON_ER19 = "er_19";
	private final String COL_DRAGON_ER20 = "er_20";
    /**
     * Prefix for the twenty gem-rate columns, built the same way as the er_ prefix; these columns
     * are declared as text, not integer.
     */
    private final String COL_DRAGON_ERG = "er_g_";
    private final String COL_DRAGON_ERG1 = "er_g_1";
    private final String COL_DRAGON_ERG2 = "er_g_2";
    private final String COL_DRAGON_ERG3 = "er_g_3";
    private final String COL_DRAGON_ERG4 = "er_g_4";
    private final String COL_DRAGON_ERG5 = "er_g_5";
    private final String COL_DRAGON_ERG6 = "er_g_6";
    private final String COL_DRAGON_ERG7 = "er_g_7";
    private final String COL_DRAGON_ERG8 = "er_g_8";
    private final String COL_DRAGON_ERG9 = "er_g_9";
    private final String COL_DRAGON_ERG10 = "er_g_10";
    private final String COL_DRAGON_ERG11 = "er_g_11";
    private final String COL_DRAGON_ERG12 = "er_g_12";
    private final String COL_DRAGON_ERG13 = "er_g_13";
    private final String COL_DRAGON_ERG14 = "er_g_14";
    private final String COL_DRAGON_ERG15 = "er_g_15";
    private final String COL_DRAGON_ERG16 = "er_g_16";
    private final String COL_DRAGON_ERG17 = "er_g_17";
    private final String COL_DRAGON_ERG18 = "er_g_18";
    private final String COL_DRAGON_ERG19 = "er_g_19";
    private final String COL_DRAGON_ERG20 = "er_g_20";
    private final String COL_DRAGON_COMBOS = "combos";
    /**
     * Written only by ownedDragon and read only in the WHERE clauses of getDragons(boolean); no
     * projection array selects it.
     */
    private final String COL_DRAGON_OWNED = "owned";
    /**
     * Written only by ownedPedestal and read only in the WHERE clauses of getPedestals; added to
     * version 1 databases by onUpgrade.
     */
    private final String COL_PEDESTAL_OWNED = "owned_pedestal";

    // COLUMN constants for images table
    private final String COL_IMAGES_URL = "url";

    // Column constants for dragon_images table
    private final String COL_DRAIMA_DRAGON = "fk_dragon";
    private final String COL_DRAIMA_IMAGE = "fk_image";
    private final String COL_DRAIMA_RANK = "rank";

	// Column constants for elements
	private final String COL_ELEMENT_ID = "_id";
	private final String COL_ELEMENT_NAME = "name";
	private final String COL_ELEMENT_ICON_URL = "icon_url";
	private final String COL_ELEMENT_RANK = "rank";

	// Column constants for elements_dragons table
	private final String COL_ELEDRA_ELEMENT = "fk_element";
    private final String COL_ELEDRA_DRAGON = "fk_dragon";
    private final String COL_ELEDRA_RANK = "rank";

    // Column constants for articles
    private final String COL_ARTICLE_ID = "_id";
    private final String COL_ARTICLE_NAME = "name";
    private final String COL_ARTICLE_RANK = "rank";
	
	// Array of columns for search query
    Context context;
	/**
	 * Summary projection. Its nine names are the first nine entries of dragonDetailColumns, so
	 * cursorToDragon can read indexes 0 to 8 from either projection.
	 */
	private String[] dragonColumns = {
            COL_DRAGON_ID, COL_DRAGON_NAME, COL_DRAGON_FEATURED, COL_DRAGON_FEATURED_DATE, COL_DRAGON_LIMITED, COL_DRAGON_EXPIRED, COL_DRAGON_INCUBATION_TIME, COL_DRAGON_ICON_URL, COL_DRAGON_EGG_URL
	};

    /**
     * Detail projection. Each name's position must equal its IDX_COL_DRAGON_ constant; for example
     * buying_price_dc is the 11th entry, so it is read at index 10. Reordering names here without
     * changing the constants silently moves values into the wrong setters.
     */
    private String[] dragonDetailColumns = {
            COL_DRAGON_ID, COL_DRAGON_NAME, COL_DRAGON_FEATURED, COL_DRAGON_FEATURED_DATE, COL_DRAGON_LIMITED, COL_DRAGON_EXPIRED, COL_DRAGON_INCUBATION_TIME, COL_DRAGON_ICON_URL, COL_DRAGON_EGG_URL,
            COL_DRAGON_AVAILABLE, COL_DRAGON_BUYING_PRICE_DC, COL_DRAGON_BUYING_PRICE_GEMS, COL_DRAGON_BUYING_PRICE_EGG, COL_DRAGON_DESCRIPTION, COL_DRAGON_BREEDING_INFO,
            COL_DRAGON_EXPERIENCE, COL_DRAGON_SELLING_PRICE,
            COL_DRAGON_ER1, COL_DRAGON_ER2, COL_DRAGON_ER3, COL_DRAGON_ER4, COL_DRAGON_ER5,
            COL_DRAGON_ER6, COL_DRAGON_ER7, COL_DRAGON_ER8, COL_DRAGON_ER9, COL_DRAGON_ER10, COL_DRAGON_ER11, COL_DRAGON_ER12,
            COL_DRAGON_ER13, COL_DRAGON_ER14, COL_DRAGON_ER15, COL_DRAGON_ER16, COL_DRAGON_ER17,
            COL_DRAGON_ER18, COL_DRAGON_ER19, COL_DRAGON_ER20,
            COL_DRAGON_ERG1, COL_DRAGON_ERG2, COL_DRAGON_ERG3, COL_DRAGON_ERG4,
            COL_DRAGON_ERG5, COL_DRAGON_ERG6, COL_DRAGON_ERG7, COL_DRAGON_ERG8,
            COL_DRAGON_ERG9, COL_DRAGON_ERG10, COL_DRAGON_ERG11, COL_DRAGON_ERG12, COL_DRAGON_ERG13,
            COL_DRAGON_ERG14, COL_DRAGON_ERG15, COL_DRAGON_ERG16, COL_DRAGON_ERG17,
            COL_DRAGON_ERG18, COL_DRAGON_ERG19, COL_DRAGON_ERG20,
            COL_DRAGON_COMBOS
    };
	
	// Indexes of dragon columns in order
	private final int IDX_COL_DRAGON_ID = 0;
	private final int IDX_COL_DRAGON_NAME = 1;
    private final int IDX_COL_DRAGON_FEATURED = 2;
    private final int IDX_COL_DRAGON_FEATURED_DATE = 3;
    private final int IDX_COL_DRAGON_LIMITED = 4;
    private final int IDX_COL_DRAGON_EXPIRED = 5;
	private final int IDX_COL_DRAGON_INCUBATION_TIME = 6;
	private final int IDX_COL_DRAGON_ICON_URL = 7;
	private final int IDX_COL_DRAGON_EGG_URL = 8;
	private final int IDX_COL_DRAGON_AVAILABLE = 9;
	private final int IDX_COL_DRAGON_BUYING_PRICE_DC = 10;
	private final int IDX_COL_DRAGON_BUYING_PRICE_GEMS = 11;
	private final int IDX_COL_DRAGON_BUYING_PRICE_EGG = 12;
	private final int IDX_COL_DRAGON_DESCRIPTION = 13;
	private final int IDX_COL_DRAGON_BREEDING_INFO = 14;
	private final int IDX_COL_DRAGON_EXPERIENCE = 15;
	private final int IDX_COL_DRAGON_SELLING_PRICE = 16;
	private final int IDX_COL_DRAGON_ER1 = 17;
	private final int IDX_COL_DRAGON_ER2 = 18;
	private final int IDX_COL_DRAGON_ER3 = 19;
	private final int IDX_COL_DRAGON_ER4 = 20;
	private final int IDX_COL_DRAGON_ER5 = 21;
	private final int IDX_COL_DRAGON_ER6 = 22;
	private final int IDX_COL_DRAGON_ER7 = 23;
	private final int IDX_COL_DRAGON_ER8 = 24;
	private final int IDX_COL_DRAGON_ER9 = 25;
	private final int IDX_COL_DRAGON_ER10 = 26;
	private final int IDX_COL_DRAGON_ER11 = 27;
	private final int IDX_COL_DRAGON_ER12 = 28;
	private final int IDX_COL_DRAGON_ER13 = 29;
	private final int IDX_COL_DRAGON_ER14 = 30;
	private final int IDX_COL_DRAGON_ER15 = 31;
	private final int IDX_COL_DRAGON_ER16 = 32;
	private final int IDX_COL_DRAGON_ER17 = 33;
	private final int IDX_COL_DRAGON_ER18 = 34;
	private final int IDX_COL_DRAGON_ER19 = 35;
	private final int IDX_COL_DRAGON_ER20 = 36;
	private final int IDX_COL_DRAGON_ERG1 = 37;
	private final int IDX_COL_DRAGON_ERG2 = 38;
	private final int IDX_COL_DRAGON_ERG3 = 39;
	private final int IDX_COL_DRAGON_ERG4 = 40;
	private final int IDX_COL_DRAGON_ERG5 = 41;
	private final int IDX_COL_DRAGON_ERG6 = 42;
	private final int IDX_COL_DRAGON_ERG7 = 43;
	private final int IDX_COL_DRAGON_ERG8 = 44;
	private final int IDX_COL_DRAGON_ERG9 = 45;
	private final int IDX_COL_DRAGON_ERG10 = 46;
	private final int IDX_COL_DRAGON_ERG11 = 47;
	private final int IDX_COL_DRAGON_ERG12 = 48;
	private final int IDX_COL_DRAGON_ERG13 = 49;
	private final int IDX_COL_DRAGON_ERG14 = 50;
	private final int IDX_COL_DRAGON_ERG15 = 51;
	private final int IDX_COL_DRAGON_ERG16 = 52;
	private final int IDX_COL_DRAGON_ERG17 = 53;
	private final int IDX_COL_DRAGON_ERG18 = 54;
	private final int IDX_COL_DRAGON_ERG19 = 55;
	private final int IDX_COL_DRAGON_ERG20 = 56;
	private final int IDX_COL_DRAGON_COMBOS = 57;

    // Indexes of article columns in order
    private final int IDX_COL_ARTICLE_ID = 0;
    private final int IDX_COL_ARTICLE_NAME = 1;
    private String[] articleColumns = {
            COL_ARTICLE_ID, COL_ARTICLE_NAME
    };
	
	/**************************************************
   	* Create a helper object to create, open, and/or manage a database.
   	* The database is not actually created or opened until one of 
   	* getWritableDatabase() or getReadableDatabase() is called.
   	*/
	
	public DatabaseManager(Context context) {
        this.context = context;
		helper = new CustomSQLiteOpenHelper(context);
		db = helper.getWritableDatabase();
	}
	
	// CLOSE DB   
	public void close()
	{
		if (helper != null)
		{
			helper.close();
		}
		if (db != null)
		{
			db.close();
		}
	}
	
	/**
	 * Add dragon data incrementally.
	 * @param dragon
	 */
	public void addDragon (Dragon dragon){
		ContentValues values = new ContentValues();
		values.put(COL_DRAGON_ID, dragon.getId());
		values.put(COL_DRAGON_NAME, dragon.getName());
		values.put(COL_DRAGON_FEATURED, dragon.isFeatured());
		values.put(COL_DRAGON_FEATURED_DATE, dragon.getFeaturedDate());
		values.put(COL_DRAGON_LIMITED, dragon.isLimited());
		values.put(COL_DRAGON_EXPIRED, dragon.isExpired());
		values.put(COL_DRAGON_INCUBATION_TIME, dragon.getIncubationTime());
		values.put(COL_DRAGON_ICON_URL, dragon.getIconUrl());
		values.put(COL_DRAGON_EGG_URL, dragon.getEggUrl());
		try
		{
            // Update the dragon if it exists, insert it otherwise
            if ( dragonExists(dragon)) {
                // An update changes only the columns in values, so description, earning rates,
                // owned flags and the other columns keep their stored values.
                db.update(TABLE_DRAGONS, values, COL_DRAGON_ID + "=" + dragon.getId(), null);
            } else {
			// The id is supplied in values, so the autoincrement column stores the dragon's own id
			// instead of choosing one.
			db.insert(TABLE_DRAGONS, null, values);
            }
		} catch (Exception e) {
            Log.e("DB ERROR", e.toString());
			e.printStackTrace();
		}
        // Add dragon elements one-by-one
        if ( !dragon.getElements().isEmpty()) {
            addElementDragons(dragon, dragon.getElements());
        }
	}
	
	/**
	 * Delete a dragon.
	 * @param rowID
	 */
	public void deleteDragon (long rowID)
	{
		try
		{
			// The dragons row goes with its elements_dragons and dragon_images rows.
			db.delete(TABLE_DRAGONS, COL_DRAGON_ID + "=" + rowID, null);
			db.delete(TABLE_ELEMENTS_DRAGONS, COL_ELEDRA_DRAGON + " = ?", new String[] { String.valueOf(rowID) });
			db.delete(TABLE_DRAGON_IMAGES, COL_DRAIMA_DRAGON + " = ?", new String[] { String.valueOf(rowID) });
		} catch (Exception e) {
            Log.e("DB ERROR", e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Add dragon details incrementally.
	 * @param dragon
	 */
	public void updateDragon (Dragon dragon){
		ContentValues values = new ContentValues();
		values.put(COL_DRAGON_NAME, dragon.getName());
		values.put(COL_DRAGON_FEATURED, dragon.isFeatured());
		values.put(COL_DRAGON_FEATURED_DATE, dragon.getFeaturedDate());
		values.put(COL_DRAGON_LIMITED, dragon.isLimited());
		values.put(COL_DRAGON_EXPIRED, dragon.isExpired());
		values.put(COL_DRAGON_INCUBATION_TIME, dragon.getIncubationTime());
		values.put(COL_DRAGON_ICON_URL, dragon.getIconUrl());
		values.put(COL_DRAGON_EGG_URL, dragon.getEggUrl());
        values.put(COL_DRAGON_DESCRIPTION, dragon.getDescription());
        // Null or empty text is left out of values, so the stored breeding info is kept instead of
        // being blanked; combos below follow the same rule.
        if ( dragon.getBreedingInfo() != null && !dragon.getBreedingInfo().equalsIgnoreCase("")) {
            values.put(COL_DRAGON_BREEDING_INFO, dragon.getBreedingInfo());
        }
        if ( dragon.getCombos() != null && !dragon.getCombos().equalsIgnoreCase("")) {
            values.put(COL_DRAGON_COMBOS, dragon.getCombos());
        }
        // Unlike breeding info and combos, these values are always written, so whatever the Dragon
        // returns replaces the stored value.
        values.put(COL_DRAGON_AVAILABLE, dragon.getLevelAvailable());
        values.put(COL_DRAGON_BUYING_PRICE_DC, dragon.getBuyingPriceDC());
        values.put(COL_DRAGON_BUYING_PRICE_GEMS, dragon.getBuyingPriceGems());
        values.put(COL_DRAGON_BUYING_PRICE_EGG, dragon.getBuyingPricePedestal());
        values.put(COL_DRAGON_EXPERIENCE, dragon.getExperience());
        values.put(COL_DRAGON_SELLING_PRICE, dragon.getSellingPrice());
        // A null array leaves all twenty er_ columns as they are.
        if (dragon.getEarningRates() != null ) {
            // Index i goes to column er_(i+1); for a 20-entry array, i = 0 writes er_1 and i = 19
            // writes er_20. A longer array names a column the table does not have, so the update
            // throws and is only logged.
            for ( int i = 0; i < dragon.getEarningRates().length; i++) {
                values.put(COL_DRAGON_ER + (i+1), dragon.getEarningRates()[i]);
            }
        }
        if (dragon.getEarningRatesGems() != null ) {
            // Same mapping for gem rates: entry i goes to er_g_(i+1).
            for ( int i = 0; i < dragon.getEarningRatesGems().length; i++) {
                values.put(COL_DRAGON_ERG + (i+1), dragon.getEarningRatesGems()[i]);
            }
        }
		try
		{
			db.update(TABLE_DRAGONS, values, COL_DRAGON_ID + "=" + dragon.getId(), null);
		} catch (Exception e) {
            Log.e("DB Error", e.toString());
            e.printStackTrace();
		}
	}

    /**
     * Marks whether the user owns the dragon.
     * @param dragonId integer id of the dragon
     * @param owned flag saying if user owns the dragon already
     */
    public void ownedDragon (int dragonId, boolean owned){
        ContentValues values = new ContentValues();
        values.put(COL_DRAGON_OWNED, owned);
        try
        {
            db.update(TABLE_DRAGONS, values, COL_DRAGON_ID + "=" + dragonId, null);
        } catch (Exception e) {
            Log.e("DB Error", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Marks whether the user owns the dragon's pedestal.
     * @param dragonId integer id of the dragon
     * @param owned flag saying if user owns the pedestal already
     */
    public void ownedPedestal (int dragonId, boolean owned){
        ContentValues values = new ContentValues();
        values.put(COL_PEDESTAL_OWNED, owned);
        try
        {
            db.update(TABLE_DRAGONS, values, COL_DRAGON_ID + "=" + dragonId, null);
        } catch (Exception e) {
            Log.e("DB Error", e.toString());
            e.printStackTrace();
        }
    }
	
	/**
	 * Gets the summary data for every dragon.
	 * @return Returns an ArrayList of all dragons 
	 **/
	
	public ArrayList<Dragon> getAllDragons() 
	{
		ArrayList<Dragon> dragons = new ArrayList<Dragon>();
		Cursor cursor = null;
		
		try {
			cursor = db.query(TABLE_DRAGONS, dragonColumns, null, null, null, null, COL_DRAGON_NAME);
			cursor.moveToFirst();
			
			if(cursor.moveToFirst()) 
			{
				do {
					Dragon dragon = cursorToDragon(cursor);
					dragons.add(dragon);
				} while(cursor.moveToNext());
			}

			setElements(dragons);
		} catch (SQLException e) {
            Log.e("DB Error", e.toString());
			e.printStackTrace();
		} finally {
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return dragons;
	}

    /**
     * Gets the summary data for all owned or all not-owned dragons.
     * @param owned
     * @return Returns an ArrayList of matching dragons
     **/

    public ArrayList<Dragon> getDragons(boolean owned)
    {
        // 1 or 0, matching how ContentValues stores the boolean written by ownedDragon.
        int val = (owned)? 1 : 0;
        ArrayList<Dragon> dragons = new ArrayList<Dragon>();
        Cursor cursor = null;

        try {
            if ( owned ) {
                // Owned means the flag was explicitly set to 1.
                cursor = db.query(TABLE_DRAGONS, dragonColumns, COL_DRAGON_OWNED + " IS NOT NULL AND " + COL_DRAGON_OWNED + " = " + val, null, null, null, COL_DRAGON_NAME);
            } else {
                // Not owned also covers NULL, which a row holds until ownedDragon is first called
                // for it, because the owned column is created without a default.
                cursor = db.query(TABLE_DRAGONS, dragonColumns, COL_DRAGON_OWNED + " IS NULL OR " + COL_DRAGON_OWNED + " = " + val, null, null, null, COL_DRAGON_NAME);
            }
            cursor.moveToFirst();

            if(cursor.moveToFirst())
            {
                do {
                    Dragon dragon = cursorToDragon(cursor);
                    dragons.add(dragon);
                } while(cursor.moveToNext());
            }

            setElements(dragons);
        } catch (SQLException e) {
            Log.e("DB Error", e.toString());
            e.printStackTrace();
        } finally {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return dragons;
    }

    /**
     * Gets the summary data for dragons whose pedestal is owned or not owned.
     * @param owned
     * @return Returns an ArrayList of matching dragons
     **/

    public ArrayList<Dragon> getPedestals(boolean owned)
    {
        // Same query shape as getDragons(boolean), but on owned_pedestal.
        int val = (owned) ? 1 : 0;
        ArrayList<Dragon> dragons = new ArrayList<Dragon>();
        Cursor cursor = null;

        try {
            if ( owned ) {
                cursor = db.query(TABLE_DRAGONS, dragonColumns, COL_PEDESTAL_OWNED + " IS NOT NULL AND " + COL_PEDESTAL_OWNED + " = " + val, null, null, null, COL_DRAGON_NAME);
            } else {
                // New installs create owned_pedestal with no default, so its value is NULL until
                // it is set, while databases upgraded from version 1 get DEFAULT 0. Both values
                // have to count as not owned.
                cursor = db.query(TABLE_DRAGONS, dragonColumns, COL_PEDESTAL_OWNED + " IS NULL OR " + COL_PEDESTAL_OWNED + " = " + val, null, null, null, COL_DRAGON_NAME);
            }
            cursor.moveToFirst();

            if(cursor.moveToFirst())
            {
                do {
                    Dragon dragon = cursorToDragon(cursor);
                    dragons.add(dragon);
                } while(cursor.moveToNext());
            }

            setElements(dragons);
        } catch (SQLException e) {
            Log.e("DB Error", e.toString());
            e.printStackTrace();
        } finally {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return dragons;
    }

    /**
     * Gets all summary data for a dragon
     * @param dragonId
     * @return a single Dragon
     */
    public Dragon getDragon(int dragonId)
    {
        Dragon dragon = null;
        Cursor cursor = null;

        try {
            cursor = db.query(TABLE_DRAGONS, dragonColumns, COL_DRAGON_ID + " = " + dragonId , null, null, null, COL_DRAGON_NAME);
            cursor.moveToFirst();

            if(cursor.moveToFirst())
            {
                do {
                    dragon = cursorToDragon(cursor);
                } while(cursor.moveToNext());
            }
            if ( dragon != null) {
                setElements(dragon);
            }
        } catch (SQLException e) {
            Log.e("DB Error", e.toString());
            e.printStackTrace();
        } finally {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return dragon;
    }

    /**
     * Gets all the details for a dragon
     * @param dragonId
     * @return a single Dragon
     */
    public Dragon getDragonDetails(int dragonId)
    {
        Dragon dragon = null;
        Cursor cursor = null;

        try {
            cursor = db.query(TABLE_DRAGONS, dragonDetailColumns, COL_DRAGON_ID + " = " + dragonId , null, null, null, COL_DRAGON_NAME);
            cursor.moveToFirst();

            if(cursor.moveToFirst())
            {
                do {
                    dragon = cursorToDragonDetails(cursor);
                } while(cursor.moveToNext());
            }
            if ( dragon != null) {
                setElements(dragon);
            }
        } catch (SQLException e) {
            Log.e("DB Error", e.toString());
            e.printStackTrace();
        } finally {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return dragon;
    }

    /**
     * Gets breeding details for a dragon
     * @param dragonId
     * @return a single Dragon
     */
    public Dragon getDragonBreeding(int dragonId)
    {
        Dragon dragon = null;
        Cursor cursor = null;

        try {
            cursor = db.query(TABLE_DRAGONS, dragonDetailColumns, COL_DRAGON_ID + " = " + dragonId , null, null, null, COL_DRAGON_NAME);
            cursor.moveToFirst();

            if(cursor.moveToFirst())
            {
                do {
                    dragon = cursorToDragonBreed(cursor);
                } while(cursor.moveToNext());
            }
            if ( dragon != null) {
                setElements(dragon);
            }
        } catch (SQLException e) {
            Log.e("DB Error", e.toString());
            e.printStackTrace();
        } finally {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return dragon;
    }

	/**
	 * Gets featured dragons
	 * @return
	 */
	public ArrayList<Dragon> getFeaturedDragons()
	{
		ArrayList<Dragon> dragons = new ArrayList<Dragon>();
		Cursor cursor = null;

		try
		{
			cursor = db.query(TABLE_DRAGONS, dragonColumns, COL_DRAGON_FEATURED + " = 1", null, null, null, COL_DRAGON_FEATURED_DATE + " DESC");

			if (cursor.moveToFirst())
			{
				do {
					Dragon dragon = cursorToDragon(cursor);
					dragons.add(dragon);
				} while(cursor.moveToNext());
			}
			setElements(dragons);
		} catch(SQLException e) {
            Log.e("DB Error", e.toString());
			e.printStackTrace();
		} finally {
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return dragons;
	}
	
	/**
	 * Get dragons that match the element id
	 * @param elementId - ID of the element
	 * @return dragons - ArrayList of dragons
	 */
	public List<Dragon> getDragons (int elementId)
	{
		// The LEFT JOIN combined with a WHERE on ed.fk_element keeps only dragons linked to this
		// element, and each one appears once because (fk_element, fk_dragon) is a primary key. The
		// select list keeps the order of dragonColumns so cursorToDragon reads it by position.
		String sql = "SELECT d._id, d.name, d.featured, d.featured_date, d.limited, d.expired, d.incubation_time, d.icon_url, d.egg_url FROM dragons d LEFT JOIN elements_dragons ed ON ed.fk_dragon=d._id WHERE ed.fk_element=? ORDER BY d.name";
		ArrayList<Dragon> dragons = new ArrayList<Dragon>();
		Cursor cursor = null;
		
		try
		{
			cursor = db.rawQuery(sql, new String []{ Integer.toString(elementId) } );

			if (cursor.moveToFirst())
			{
				do
				{
					Dragon dragon = cursorToDragon(cursor);
					dragons.add(dragon);
				} while (cursor.moveToNext());
			}
			
			setElements(dragons);
		} catch (SQLException e) {
            Log.e("DB Error", e.toString());
			e.printStackTrace();
		} finally {
			if (cursor != null)
			{
				cursor.close();
			}
		}
		
		return dragons;
	}
	
	/**
	 * Get all available elements.
	 * @return
	 */
	public ArrayList<Element> getAllElements()
	{
		String sql = "SELECT e._id, e.name, e.icon_url, (SELECT COUNT(1) FROM elements_dragons ed WHERE e._id = ed.fk_element) as num_dragons FROM elements e  ORDER BY e.rank";
		ArrayList<Element> elements = new ArrayList<Element>();
		Cursor cursor = null;
		
		try
		{
			cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();
			
			if (cursor.moveToFirst())
			{
				do
				{
					Element element = cursorToElementWithNumDragons(cursor);
					elements.add(element);
				} while(cursor.moveToNext());
			}
		} catch (SQLException e) {
            Log.e("DB Error", e.toString());
			e.printStackTrace();
		} finally {
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return elements;
	}
	
	/**
	 * Get elements for each dragon. Elements are ordered by 'Rank'
	 * @param dragon
	 * @return elements
	 */
	public ArrayList<Element> getElements (Dragon dragon)
	{
		// Only rows joined to this dragon's links pass the WHERE. The three selected columns sit
		// at the positions 0 to 2 that cursorToElement reads.
		String sql = "SELECT e._id, e.name, e.icon_url FROM elements e LEFT JOIN elements_dragons ed ON e._id = ed.fk_element WHERE ed.fk_dragon = ? ORDER BY ed.rank";
		ArrayList<Element> elements = new ArrayList<Element>();
		Cursor cursor = null;
		
		try
		{
			cursor = db.rawQuery(sql, new String[]{String.valueOf(dragon.getId())});
			
			if (cursor.moveToFirst())
			{
				do
				{
					Element element = cursorToElement(cursor);
					elements.add(element);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
            Log.e("DB Error", e.toString());
			e.printStackTrace();
		} finally {
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return elements;
	}

	/**
	 * Add a list of elements to the database.
	 * @param elements
	 */
	public void addElements(List<Element> elements)
	{
		int rank = 0;
		db.beginTransaction();
		try
		{
			for (Element element : elements)
			{
				ContentValues values = new ContentValues();
				values.put(COL_ELEMENT_ID, element.getId());
				values.put(COL_ELEMENT_NAME, element.getName());
				values.put(COL_ELEMENT_ICON_URL, element.getIconUrl());
				values.put(COL_ELEMENT_RANK, rank++);
				db.replace(TABLE_ELEMENTS, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

    /**
     * Get all the images for a dragon
     * @param dragon
     * @return ArrayList of images
     */
    public ArrayList<Image> getImages(Dragon dragon)
    {
        String sql = "SELECT i.url FROM images i LEFT JOIN dragon_images di ON i.url = di.fk_image WHERE di.fk_dragon = ? ORDER BY di.rank";
        ArrayList<Image> images = new ArrayList<Image>();
        Cursor cursor = null;

        try
        {
            cursor = db.rawQuery(sql, new String[]{String.valueOf(dragon.getId())});

            if (cursor.moveToFirst())
            {
                do
                {
                    Image image = cursorToImage(cursor);
                    images.add(image);
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            Log.e("DB Error", e.toString());
            e.printStackTrace();
        } finally {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return images;
    }

    /**  Add a list of images to the database
     * @param images ArrayList of images
     */
    public List<Image> addImages(List<Image> images)
    {
        db.beginTransaction();
        try
        {
            for (Image image : images)
            {
                ContentValues values = new ContentValues();
                values.put(COL_IMAGES_URL, image.getUrl());
                db.replace(TABLE_IMAGES, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return images;
    }

	/**
	 * Add a list of dragons to the database.
	 * @param dragons
	 */
	public void addDragons (List<Dragon> dragons)
	{
		db.beginTransaction();
		try
		{
			// Add each dragon and their elements
			for (Dragon dragon : dragons)
			{
				ContentValues dragonValues = new ContentValues();
				dragonValues.put(COL_DRAGON_ID, dragon.getId());
				dragonValues.put(COL_DRAGON_NAME, dragon.getName());
				dragonValues.put(COL_DRAGON_FEATURED, dragon.isFeatured());
				dragonValues.put(COL_DRAGON_FEATURED_DATE, dragon.getFeaturedDate());
				dragonValues.put(COL_DRAGON_LIMITED, dragon.isLimited());
				dragonValues.put(COL_DRAGON_EXPIRED, dragon.isExpired());
				dragonValues.put(COL_DRAGON_INCUBATION_TIME, dragon.getIncubationTime());
				dragonValues.put(COL_DRAGON_ICON_URL, dragon.getIconUrl());
				dragonValues.put(COL_DRAGON_EGG_URL, dragon.getEggUrl());
				if (dragonExists(dragon))
				{
					db.update(TABLE_DRAGONS, dragonValues, COL_DRAGON_ID + "=" + dragon.getId(), null);
				} else {
					db.insert(TABLE_DRAGONS, null, dragonValues);
				}
				
				// Clear the old links first so ranks restart at 0. The inserts below use insert,
				// which returns -1 rather than throwing when a row breaks the (fk_element,
				// fk_dragon) key; for elements [A, B, A], A keeps rank 0 and B gets rank 1.
				db.delete(TABLE_ELEMENTS_DRAGONS, COL_ELEDRA_DRAGON + " = ?", new String[] { String.valueOf(dragon.getId())});
				int rank = 0;
				for (Element element : dragon.getElements())
				{
					ContentValues ed_values = new ContentValues();
					ed_values.put(COL_ELEDRA_DRAGON, dragon.getId());
					ed_values.put(COL_ELEDRA_ELEMENT, element.getId());
					ed_values.put(COL_ELEDRA_RANK, rank++);
					db.insert(TABLE_ELEMENTS_DRAGONS, null, ed_values);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Clears the featured flag on every row, then upserts each given dragon and rebuilds its
	 * element links the same way addDragons does. The reset and the writes share one transaction,
	 * so if anything throws, the reset is rolled back too and the exception propagates. Each row's
	 * featured flag then comes from that dragon's own isFeatured().
	 */
	public void addFeaturedDragons (List<Dragon> featuredDragons)
	{
		db.beginTransaction();
		try
		{
			// Set all dragons to not featured;
			setAllDragonsFeatured(false);
			// Add each dragon and their elements
			for (Dragon dragon : featuredDragons)
			{
				ContentValues dragonValues = new ContentValues();
				dragonValues.put(COL_DRAGON_ID, dragon.getId());
				dragonValues.put(COL_DRAGON_NAME, dragon.getName());
				dragonValues.put(COL_DRAGON_FEATURED, dragon.isFeatured());
				dragonValues.put(COL_DRAGON_FEATURED_DATE, dragon.getFeaturedDate());
				dragonValues.put(COL_DRAGON_LIMITED, dragon.isLimited());
				dragonValues.put(COL_DRAGON_EXPIRED, dragon.isExpired());
				dragonValues.put(COL_DRAGON_INCUBATION_TIME, dragon.getIncubationTime());
				dragonValues.put(COL_DRAGON_ICON_URL, dragon.getIconUrl());
				dragonValues.put(COL_DRAGON_EGG_URL, dragon.getEggUrl());
				if (dragonExists(dragon))
				{
					db.update(TABLE_DRAGONS, dragonValues, COL_DRAGON_ID + "=" + dragon.getId(), null);
				} else {
					db.insert(TABLE_DRAGONS, null, dragonValues);
				}
				
				db.delete(TABLE_ELEMENTS_DRAGONS, COL_ELEDRA_DRAGON + " = ?", new String[] { String.valueOf(dragon.getId())});
				int rank = 0;
				for (Element element : dragon.getElements())
				{
					ContentValues ed_values = new ContentValues();
					ed_values.put(COL_ELEDRA_DRAGON, dragon.getId());
					ed_values.put(COL_ELEDRA_ELEMENT, element.getId());
					ed_values.put(COL_ELEDRA_RANK, rank++);
					db.insert(TABLE_ELEMENTS_DRAGONS, null, ed_values);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * No WHERE clause, so every row is updated. It runs inside the caller's transaction and has no
	 * catch, so a failure here aborts that transaction.
	 */
	private void setAllDragonsFeatured (boolean isFeatured)
	{
		ContentValues values = new ContentValues();
		values.put(COL_DRAGON_FEATURED, isFeatured);
		db.update(TABLE_DRAGONS, values, null, null);
	}
	
	/**
	 * Replace the element links of a dragon.
	 * @param dragon
	 * @param elements
	 */
	public void addElementDragons (Dragon dragon, List<Element> elements)
	{
		db.beginTransaction();
		try
		{
			// Delete all elements_dragons for current dragon, if they exist
			db.delete(TABLE_ELEMENTS_DRAGONS, COL_ELEDRA_DRAGON + " = ?", new String[] { String.valueOf(dragon.getId()) } );
			// Insert them all in the order they appear in the list
			int rank = 0;
			for (Element element : elements)
			{
				ContentValues values = new ContentValues();
				values.put(COL_ELEDRA_DRAGON, dragon.getId());
				values.put(COL_ELEDRA_ELEMENT, element.getId());
				values.put(COL_ELEDRA_RANK, rank++);
				db.replace(TABLE_ELEMENTS_DRAGONS, null, values);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
            Log.e("DB ERROR", e.toString());
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

    /** Add images to a dragon
     * @param dragon
     * @param images
     */
    public void addImagesDragons(Dragon dragon, List<Image> images)
    {
        int rank = 0;
        List<Image> updatedImages = addImages(images);

        try
        {
            for (Image image : updatedImages)
            {
                Log.v("Dragon Images", "dragon id: " + dragon.getId());
                Log.v("Dragon Images", "image id: " + image.getUrl());
                ContentValues values = new ContentValues();
                values.put(COL_DRAIMA_DRAGON, dragon.getId());
                values.put(COL_DRAIMA_IMAGE, image.getUrl());
                values.put(COL_DRAIMA_RANK, rank++);
                db.replace(TABLE_DRAGON_IMAGES, null, values);
            }
        } catch (Exception e) {
            // do nothing
        }
    }
	
	/** 
	 * SET ELEMENTS
	 * @param dragons
	 */
	public void setElements(List<Dragon> dragons)
	{
		for (Dragon dragon : dragons)
		{
			dragon.setElements(getElements(dragon));
		}
	}

    /**
     * Same element lookup for a single dragon.
     */
    public void setElements(Dragon dragon)
    {
        dragon.setElements(getElements(dragon));
    }

    /**
     * Set images in ArrayList of Dragons
     * @param dragons
     */
    public void setImages(List<Dragon> dragons)
    {
        for (Dragon dragon : dragons)
        {
            dragon.setImages(getImages(dragon));
        }
    }

    /**
     * Set images of Dragon
     * @param dragon
     */
    public void setImages(Dragon dragon)
    {
        dragon.setImages(getImages(dragon));
    }

    /**
     * Gets all the article data.
     * @return Returns an ArrayList of all articles
     **/

    public ArrayList<Article> getAllArticles()
    {
        ArrayList<Article> articles = new ArrayList<Article>();
        Cursor cursor = null;

        try {
            cursor = db.query(TABLE_ARTICLES, articleColumns, null, null, null, null, COL_ARTICLE_RANK);

            if(cursor.moveToFirst())
            {
                do {
                    Article article = cursorToArticle(cursor);
                    articles.add(article);
                } while(cursor.moveToNext());
            }
        } catch (SQLException e) {
            Log.e("DB Error", e.toString());
            e.printStackTrace();
        } finally {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return articles;
    }

    /**
     * ADD ARTICLES TO DATABASE
     * @param articles
     */
    public void addArticles(List<Article> articles) {
        db.beginTransaction();
        try{
            int rank = 0;
            for(Article article : articles) {
                ContentValues values = new ContentValues();
                values.put(COL_ARTICLE_ID, article.getId());
                values.put(COL_ARTICLE_NAME, article.getName());
                values.put(COL_ARTICLE_RANK, rank++);
                if (articleExists(article)) {
                    db.update(TABLE_ARTICLES, values, COL_ARTICLE_ID + "=" + article.getId(), null);
                } else {
                    db.insert(TABLE_ARTICLES, null, values);
                }
            }
                db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
	
	/**
	 * Converts the current Cursor row to a Dragon with summary data
	 * @param cursor
	 * @return dragon
	 */
	private Dragon cursorToDragon (Cursor cursor)
	{
		Dragon dragon = new Dragon();
		dragon.setId(cursor.getInt(IDX_COL_DRAGON_ID));
		dragon.setName(cursor.getString(IDX_COL_DRAGON_NAME));
        dragon.setFeatured((cursor.getInt(IDX_COL_DRAGON_FEATURED)==1) ? true : false);
        dragon.setFeaturedDate(cursor.getString(IDX_COL_DRAGON_FEATURED_DATE));
        dragon.setLimited((cursor.getInt(IDX_COL_DRAGON_LIMITED)==1) ? true : false);
        dragon.setExpired(cursor.getInt(IDX_COL_DRAGON_EXPIRED)==1);
		dragon.setIncubationTime(cursor.getInt(IDX_COL_DRAGON_INCUBATION_TIME));
		dragon.setIconUrl(cursor.getString(IDX_COL_DRAGON_ICON_URL));
		dragon.setEggUrl(cursor.getString(IDX_COL_DRAGON_EGG_URL));
		return dragon;
	}

    /**
     * Converts the current Cursor row to a Dragon with all details
     * @param cursor
     * @return dragon
     */
    private Dragon cursorToDragonDetails (Cursor cursor)
    {
        Dragon dragon = new Dragon();
        dragon.setId(cursor.getInt(IDX_COL_DRAGON_ID));
        dragon.setName(cursor.getString(IDX_COL_DRAGON_NAME));
        dragon.setFeatured((cursor.getInt(IDX_COL_DRAGON_FEATURED)==1) ? true : false);
        dragon.setFeaturedDate(cursor.getString(IDX_COL_DRAGON_FEATURED_DATE));
        dragon.setLimited((cursor.getInt(IDX_COL_DRAGON_LIMITED)==1) ? true : false);
        dragon.setExpired(cursor.getInt(IDX_COL_DRAGON_EXPIRED)==1);
        dragon.setIncubationTime(cursor.getInt(IDX_COL_DRAGON_INCUBATION_TIME));
        dragon.setIconUrl(cursor.getString(IDX_COL_DRAGON_ICON_URL));
        dragon.setEggUrl(cursor.getString(IDX_COL_DRAGON_EGG_URL));
        if (!cursor.isNull(IDX_COL_DRAGON_AVAILABLE)) {
            dragon.setLevelAvailable(cursor.getInt(IDX_COL_DRAGON_AVAILABLE));
        }
        if (!cursor.isNull((IDX_COL_DRAGON_BUYING_PRICE_DC))) {
            dragon.setBuyingPriceDC(cursor.getInt(IDX_COL_DRAGON_BUYING_PRICE_DC));
        }
        if (!cursor.isNull(IDX_COL_DRAGON_BUYING_PRICE_GEMS)) {
            dragon.setBuyingPriceGems(cursor.getInt(IDX_COL_DRAGON_BUYING_PRICE_GEMS));
        }
        if (!cursor.isNull(IDX_COL_DRAGON_BUYING_PRICE_EGG)) {
            dragon.setBuyingPricePedestal(cursor.getInt(IDX_COL_DRAGON_BUYING_PRICE_EGG));
        }
        dragon.setDescription(cursor.getString(IDX_COL_DRAGON_DESCRIPTION));
        dragon.setBreedingInfo(cursor.getString(IDX_COL_DRAGON_BREEDING_INFO));
        if (!cursor.isNull(IDX_COL_DRAGON_EXPERIENCE)) {
            dragon.setExperience(cursor.getInt(IDX_COL_DRAGON_EXPERIENCE));
        }
        if (!cursor.isNull(IDX_COL_DRAGON_SELLING_PRICE))  {
            dragon.setSellingPrice(cursor.getInt(IDX_COL_DRAGON_SELLING_PRICE));
        }
        // Only er_1 is tested. If it holds a value, all twenty rates are read, even when some
        // later columns are empty.
        if (!cursor.isNull(IDX_COL_DRAGON_ER1)) {
            Integer earningRates[] = {cursor.getInt(IDX_COL_DRAGON_ER1), cursor.getInt(IDX_COL_DRAGON_ER2), cursor.getInt(IDX_COL_DRAGON_ER3), cursor.getInt(IDX_COL_DRAGON_ER4), cursor.getInt(IDX_COL_DRAGON_ER5),
                    cursor.getInt(IDX_COL_DRAGON_ER6), cursor.getInt(IDX_COL_DRAGON_ER7), cursor.getInt(IDX_COL_DRAGON_ER8), cursor.getInt(IDX_COL_DRAGON_ER9), cursor.getInt(IDX_COL_DRAGON_ER10), cursor.getInt(IDX_COL_DRAGON_ER11), cursor.getInt(IDX_COL_DRAGON_ER12),
                    cursor.getInt(IDX_COL_DRAGON_ER13), cursor.getInt(IDX_COL_DRAGON_ER14), cursor.getInt(IDX_COL_DRAGON_ER15), cursor.getInt(IDX_COL_DRAGON_ER16), cursor.getInt(IDX_COL_DRAGON_ER17),
                    cursor.getInt(IDX_COL_DRAGON_ER18), cursor.getInt(IDX_COL_DRAGON_ER19), cursor.getInt(IDX_COL_DRAGON_ER20)
            };
            dragon.setEarningRates(earningRates);
        }
        // Unlike the integer rates, the gem rates are always set, as a 20-entry array, whether or
        // not the columns hold values.
        String[] earningRatesGems = {
                cursor.getString(IDX_COL_DRAGON_ERG1),
                cursor.getString(IDX_COL_DRAGON_ERG2),
                cursor.getString(IDX_COL_DRAGON_ERG3),
                cursor.getString(IDX_COL_DRAGON_ERG4),
                cursor.getString(IDX_COL_DRAGON_ERG5),
                cursor.getString(IDX_COL_DRAGON_ERG6),
                cursor.getString(IDX_COL_DRAGON_ERG7),
                cursor.getString(IDX_COL_DRAGON_ERG8),
                cursor.getString(IDX_COL_DRAGON_ERG9),
                cursor.getString(IDX_COL_DRAGON_ERG10),
                cursor.getString(IDX_COL_DRAGON_ERG11),
                cursor.getString(IDX_COL_DRAGON_ERG12),
                cursor.getString(IDX_COL_DRAGON_ERG13),
                cursor.getString(IDX_COL_DRAGON_ERG14),
                cursor.getString(IDX_COL_DRAGON_ERG15),
                cursor.getString(IDX_COL_DRAGON_ERG16),
                cursor.getString(IDX_COL_DRAGON_ERG17),
                cursor.getString(IDX_COL_DRAGON_ERG18),
                cursor.getString(IDX_COL_DRAGON_ERG19),
                cursor.getString(IDX_COL_DRAGON_ERG20)
            };
        dragon.setEarningRatesGems(earningRatesGems);
        dragon.setCombos(cursor.getString(IDX_COL_DRAGON_COMBOS));
        return dragon;
    }

    /**
     * Converts the current Cursor row to a Dragon with breeding data
     * @param cursor
     * @return dragon
     */
    private Dragon cursorToDragonBreed (Cursor cursor)
    {
        Dragon dragon = new Dragon();
        dragon.setId(cursor.getInt(IDX_COL_DRAGON_ID));
        dragon.setBreedingInfo(cursor.getString(IDX_COL_DRAGON_BREEDING_INFO));
        dragon.setIncubationTime(cursor.getInt(IDX_COL_DRAGON_INCUBATION_TIME));
        dragon.setCombos(cursor.getString(IDX_COL_DRAGON_COMBOS));
        return dragon;
    }
	
	/**
	 * Converts the current Cursor row to an Element
	 * @param cursor
	 * @return element
	 */
	private Element cursorToElement (Cursor cursor)
	{
		Element element = new Element();
		element.setId(cursor.getInt(0));
		element.setName(cursor.getString(1));
		element.setIconUrl(cursor.getString(2));
		return element;
	}

    /**
     * Converts the current Cursor row to an Element with its dragon count
     * @param cursor
     * @return element
     */
    private Element cursorToElementWithNumDragons (Cursor cursor)
    {
        Element element = new Element();
        element.setId(cursor.getInt(0));
        element.setName(cursor.getString(1));
        element.setIconUrl(cursor.getString(2));
        element.setNumDragons(cursor.getInt(3));
        return element;
    }

    /**
     * Converts the current Cursor row to an Article
     * @param cursor
     * @return article
     */
    private Article cursorToArticle (Cursor cursor)
    {
        Article article = new Article();
        article.setId(cursor.getInt(IDX_COL_ARTICLE_ID));
        article.setName(cursor.getString(IDX_COL_ARTICLE_NAME));
        return article;
    }
	
	/**
	 * Converts Cursor row data to Image object
	 * @param cursor
	 * @return
	 */
	private Image cursorToImage (Cursor cursor)
	{
		Image image = new Image();
        image.setUrl(cursor.getString(0));
		return image;
	}
	
	/**
	 * Checks if a dragon exists.
	 * @param dragon
	 * @return
	 */
	private boolean dragonExists (Dragon dragon)
	{
		Cursor cursor = null;
		try
		{
			cursor = db.query(TABLE_DRAGONS, null, COL_DRAGON_ID + " = ?", new String[] { String.valueOf(dragon.getId())}, null, null, null);
			return (cursor.getCount() > 0);
		} catch (SQLException e) {
            Log.e("DB Error", e.toString());
			e.printStackTrace();
		} finally {
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return false;
	}

    /**
     * Checks if an article exists.
     * @param article
     * @return
     */
    private boolean articleExists (Article article)
    {
        Cursor cursor = null;
        try
        {
            cursor = db.query(TABLE_ARTICLES, null, COL_ARTICLE_ID + " = ?", new String[] { String.valueOf(article.getId())}, null, null, null);
            return (cursor.getCount() > 0);
        } catch (SQLException e) {
            Log.e("DB Error", e.toString());
            e.printStackTrace();
        } finally {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return false;
    }

	/**
	 * Inner class so its CREATE statements can use the outer table and column constants. Schema
	 * notes: dragons, elements and articles use integer ids, images uses the url as key, and both
	 * link tables use a composite primary key, so a pair can be linked only once. No FOREIGN KEY
	 * constraints are declared, so the delete methods remove link rows themselves.
	 */
	private class CustomSQLiteOpenHelper extends SQLiteOpenHelper
    {
	    // SQL to create dragons table
	    private final String DRAGON_TABLE_CREATE =
	      "CREATE TABLE IF NOT EXISTS " + TABLE_DRAGONS + "(" +
		  COL_DRAGON_ID + " integer primary key autoincrement, " +
		  COL_DRAGON_NAME + " text not null, " +
		  COL_DRAGON_FEATURED + " integer not null, " +
		  COL_DRAGON_FEATURED_DATE + " text, " +
		  COL_DRAGON_LIMITED + " integer not null, " +
		  COL_DRAGON_EXPIRED + " integer not null, " +
		  COL_DRAGON_INCUBATION_TIME + " integer not null, " +
		  COL_DRAGON_ICON_URL + " text, " +
          COL_DRAGON_EGG_URL + " text, " +
		  COL_DRAGON_DESCRIPTION + " text, " +
		  COL_DRAGON_BREEDING_INFO + " text, " +
		  COL_DRAGON_AVAILABLE + " integer, " +
		  COL_DRAGON_BUYING_PRICE_GEMS + " integer, " +
          COL_DRAGON_BUYING_PRICE_DC + " integer, " +
          COL_DRAGON_BUYING_PRICE_EGG + " integer, " +
          COL_DRAGON_SELLING_PRICE + " integer, " +
          COL_DRAGON_EXPERIENCE + " integer, " +
          COL_DRAGON_ER + "1 integer, " +
          COL_DRAGON_ER + "2 integer, " +
          COL_DRAGON_ER + "3 integer, " +
          COL_DRAGON_ER + "4 integer, " +
          COL_DRAGON_ER + "5 integer, " +
          COL_DRAGON_ER + "6 integer, " +
          COL_DRAGON_ER + "7 integer, " +
          COL_DRAGON_ER + "8 integer, " +
          COL_DRAGON_ER + "9 integer, " +
          COL_DRAGON_ER + "10 integer, " +
          COL_DRAGON_ER + "11 integer, " +
          COL_DRAGON_ER + "12 integer, " +
          COL_DRAGON_ER + "13 integer, " +
          COL_DRAGON_ER + "14 integer, " +
          COL_DRAGON_ER + "15 integer, " +
          COL_DRAGON_ER + "16 integer, " +
          COL_DRAGON_ER + "17 integer, " +
          COL_DRAGON_ER + "18 integer, " +
          COL_DRAGON_ER + "19 integer, " +
          COL_DRAGON_ER + "20 integer, " +
          COL_DRAGON_ERG + "1 text, " +
	      COL_DRAGON_ERG + "2 text, " +
          COL_DRAGON_ERG + "3 text, " +
          COL_DRAGON_ERG + "4 text, " +
          COL_DRAGON_ERG + "5 text, " +
          COL_DRAGON_ERG + "6 text, " +
          COL_DRAGON_ERG + "7 text, " +
          COL_DRAGON_ERG + "8 text, " +
          COL_DRAGON_ERG + "9 text, " +
          COL_DRAGON_ERG + "10 text, " +
          COL_DRAGON_ERG + "11 text, " +
          COL_DRAGON_ERG + "12 text, " +
          COL_DRAGON_ERG + "13 text, " +
          COL_DRAGON_ERG + "14 text, " +
          COL_DRAGON_ERG + "15 text, " +
          COL_DRAGON_ERG + "16 text, " +
          COL_DRAGON_ERG + "17 text, " +
          COL_DRAGON_ERG + "18 text, " +
          COL_DRAGON_ERG + "19 text, " +
          COL_DRAGON_ERG + "20 text, " +
          COL_DRAGON_COMBOS + " text, " +
          COL_DRAGON_OWNED + " integer, " +
          COL_PEDESTAL_OWNED + " integer " +
            ");";
	
        // SQL to create elements table
		private final String ELEMENT_TABLE_CREATE =
		"CREATE TABLE IF NOT EXISTS " + TABLE_ELEMENTS + "(" +
		    COL_ELEMENT_ID + " integer primary key autoincrement, " +
		    COL_ELEMENT_NAME + " text not null, " +
            COL_ELEMENT_ICON_URL + " text, " +
		    COL_ELEMENT_RANK + " integer " +
		    ");";

        // SQL to create images table
        private final String IMAGE_TABLE_CREATE =
        "CREATE TABLE IF NOT EXISTS " + TABLE_IMAGES+ "(" +
                COL_IMAGES_URL + " text primary key " +
                ");";
        
        // SQL to create elements_dragons table
        private final String DRAELE_TABLE_CREATE = 
        "CREATE TABLE IF NOT EXISTS " + TABLE_ELEMENTS_DRAGONS + "(" +
        	COL_ELEDRA_ELEMENT + " integer not null, " +
        	COL_ELEDRA_DRAGON + " integer not null, " +
            COL_ELEDRA_RANK + " integer not null, " +
            "PRIMARY KEY (" + COL_ELEDRA_ELEMENT + ", " + COL_ELEDRA_DRAGON + "));";

        // SQL to create dragon_images table
        private final String DRAIMA_TABLE_CREATE =
        "CREATE TABLE IF NOT EXISTS " + TABLE_DRAGON_IMAGES + "(" +
                COL_DRAIMA_DRAGON + " integer not null, " +
                COL_DRAIMA_IMAGE + " text not null, " +
                COL_DRAIMA_RANK + " integer not null, " +
                "PRIMARY KEY (" + COL_DRAIMA_DRAGON + ", " + COL_DRAIMA_IMAGE + "));";

        // SQL to create article table
		private final String ARTICLE_TABLE_CREATE =
		"CREATE TABLE IF NOT EXISTS " + TABLE_ARTICLES + "(" +
		    COL_ARTICLE_ID + " integer primary key autoincrement, " +
		    COL_ARTICLE_NAME + " text not null, " +
		    COL_ARTICLE_RANK + " integer " +
		    ");";

		public CustomSQLiteOpenHelper(Context context)
		{
			// The base helper compares DB_VERSION with the version stored in DB_NAME to decide
			// whether onCreate or onUpgrade runs when the database is first opened.
			super(context, DB_NAME, null, DB_VERSION);
		}

		/**
		 * Runs only when the database file is new. The tables have no foreign keys, so they can be
		 * created in any order.
		 */
		@Override
		public void onCreate(SQLiteDatabase database) {	
			// owned and owned_pedestal are created here without defaults, so their value is NULL
			// until set.
			database.execSQL(DRAGON_TABLE_CREATE);
			database.execSQL(ELEMENT_TABLE_CREATE);
            // Its (fk_element, fk_dragon) key is why addElementDragons overwrites repeated
            // elements with replace while addDragons skips them with insert.
            database.execSQL(DRAELE_TABLE_CREATE);
			database.execSQL(ARTICLE_TABLE_CREATE);
            database.execSQL(IMAGE_TABLE_CREATE);
            // Its (fk_dragon, fk_image) key lets addImagesDragons re-save the same links with
            // replace.
            database.execSQL(DRAIMA_TABLE_CREATE);
		}

		/**
		 * Runs when the stored version is lower than DB_VERSION. Each step is guarded by the old
		 * version, so a database moving up several versions runs every step it has missed.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion,
				int newVersion) {
            // A version 1 database lacks owned_pedestal; a version 2 database already has it from
            // onCreate.
            if ( oldVersion < 2) { // from version 1 to version 2
				Log.d("DatabaseManager", "Upgrading...");

                // The DEFAULT gives existing rows 0 here, whereas new installs leave the column
                // NULL; getPedestals(false) counts both values as not owned.
                database.execSQL("ALTER TABLE " + TABLE_DRAGONS + " ADD COLUMN " + COL_PEDESTAL_OWNED + " INTEGER DEFAULT 0");
            }
		}
    }
}
