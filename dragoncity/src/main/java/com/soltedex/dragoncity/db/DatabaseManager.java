package com.soltedex.dragoncity.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.soltedex.dragoncity.model.Article;
import com.soltedex.dragoncity.model.Dragon;
import com.soltedex.dragoncity.model.Element;
import com.soltedex.dragoncity.model.Image;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite database: dragons, elements, the elements of each dragon, the gallery images of
 * each dragon, and articles.
 */
public class DatabaseManager {

	private final String	    DB_NAME 	= "dragoncity.db";
	private final int           DB_VERSION  = 1;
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
	private final String COL_DRAGON_ICON_URL = "icon_url";
	private final String COL_DRAGON_EGG_URL = "egg_url";
	private final String COL_DRAGON_DESCRIPTION = "description";
	private final String COL_DRAGON_BREEDING_INFO = "breeding_info";
	private final String COL_DRAGON_COMBOS = "combos";
	private final String COL_DRAGON_OWNED = "owned";

	// Column constants for images table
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

	/**
	 * cursorToDragon reads positions 0 to 7 by index, so this array, the first eight entries of
	 * dragonDetailColumns and the SELECT list in getDragons(int) keep the same order.
	 */
	private String[] dragonColumns = {
			COL_DRAGON_ID, COL_DRAGON_NAME, COL_DRAGON_FEATURED, COL_DRAGON_FEATURED_DATE, COL_DRAGON_LIMITED, COL_DRAGON_EXPIRED, COL_DRAGON_ICON_URL, COL_DRAGON_EGG_URL
	};

	private String[] dragonDetailColumns = {
			COL_DRAGON_ID, COL_DRAGON_NAME, COL_DRAGON_FEATURED, COL_DRAGON_FEATURED_DATE, COL_DRAGON_LIMITED, COL_DRAGON_EXPIRED, COL_DRAGON_ICON_URL, COL_DRAGON_EGG_URL,
			COL_DRAGON_DESCRIPTION, COL_DRAGON_BREEDING_INFO, COL_DRAGON_COMBOS
	};

	// Indexes of dragon columns in order
	private final int IDX_COL_DRAGON_ID = 0;
	private final int IDX_COL_DRAGON_NAME = 1;
	private final int IDX_COL_DRAGON_FEATURED = 2;
	private final int IDX_COL_DRAGON_FEATURED_DATE = 3;
	private final int IDX_COL_DRAGON_LIMITED = 4;
	private final int IDX_COL_DRAGON_EXPIRED = 5;
	private final int IDX_COL_DRAGON_ICON_URL = 6;
	private final int IDX_COL_DRAGON_EGG_URL = 7;
	// Valid only for a cursor built from dragonDetailColumns
	private final int IDX_COL_DRAGON_DESCRIPTION = 8;
	private final int IDX_COL_DRAGON_BREEDING_INFO = 9;
	private final int IDX_COL_DRAGON_COMBOS = 10;

	public DatabaseManager(Context context) {
		helper = new CustomSQLiteOpenHelper(context);
		db = helper.getWritableDatabase();
	}

	/**
	 * Add dragon details incrementally. Only updates: the dragon must be stored already.
	 * @param dragon
	 */
	public void updateDragon (Dragon dragon){
		ContentValues values = new ContentValues();
		values.put(COL_DRAGON_NAME, dragon.getName());
		values.put(COL_DRAGON_FEATURED, dragon.isFeatured());
		values.put(COL_DRAGON_FEATURED_DATE, dragon.getFeaturedDate());
		values.put(COL_DRAGON_LIMITED, dragon.isLimited());
		values.put(COL_DRAGON_EXPIRED, dragon.isExpired());
		values.put(COL_DRAGON_ICON_URL, dragon.getIconUrl());
		values.put(COL_DRAGON_EGG_URL, dragon.getEggUrl());
		values.put(COL_DRAGON_DESCRIPTION, dragon.getDescription());
		// Blank breeding info and combos never clear stored text
		if ( dragon.getBreedingInfo() != null && !dragon.getBreedingInfo().equalsIgnoreCase("")) {
			values.put(COL_DRAGON_BREEDING_INFO, dragon.getBreedingInfo());
		}
		if ( dragon.getCombos() != null && !dragon.getCombos().equalsIgnoreCase("")) {
			values.put(COL_DRAGON_COMBOS, dragon.getCombos());
		}
		try
		{
			db.update(TABLE_DRAGONS, values, COL_DRAGON_ID + " = ?", new String[] { String.valueOf(dragon.getId()) });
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
			db.update(TABLE_DRAGONS, values, COL_DRAGON_ID + " = ?", new String[] { String.valueOf(dragonId) });
		} catch (Exception e) {
			Log.e("DB Error", e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Gets the summary data for every dragon, sorted by name.
	 * @return Returns an ArrayList of all dragons
	 */
	public ArrayList<Dragon> getAllDragons()
	{
		return queryDragons(null, COL_DRAGON_NAME);
	}

	/**
	 * Gets the summary data for all owned or all not-owned dragons. A dragon never marked counts
	 * as not owned.
	 * @param owned
	 * @return Returns an ArrayList of matching dragons
	 */
	public ArrayList<Dragon> getDragons(boolean owned)
	{
		if (owned) {
			return queryDragons(COL_DRAGON_OWNED + " IS NOT NULL AND " + COL_DRAGON_OWNED + " = 1", COL_DRAGON_NAME);
		}
		return queryDragons(COL_DRAGON_OWNED + " IS NULL OR " + COL_DRAGON_OWNED + " = 0", COL_DRAGON_NAME);
	}

	/**
	 * Gets featured dragons, newest featured first
	 * @return
	 */
	public ArrayList<Dragon> getFeaturedDragons()
	{
		return queryDragons(COL_DRAGON_FEATURED + " = 1", COL_DRAGON_FEATURED_DATE + " DESC");
	}

	private ArrayList<Dragon> queryDragons(String where, String orderBy)
	{
		ArrayList<Dragon> dragons = new ArrayList<Dragon>();
		Cursor cursor = null;

		try {
			cursor = db.query(TABLE_DRAGONS, dragonColumns, where, null, null, null, orderBy);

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
	 * @return a single Dragon, or null when it is not stored
	 */
	public Dragon getDragon(int dragonId)
	{
		return queryDragon(dragonColumns, dragonId);
	}

	/**
	 * Gets all the details for a dragon
	 * @param dragonId
	 * @return a single Dragon, or null when it is not stored
	 */
	public Dragon getDragonDetails(int dragonId)
	{
		return queryDragon(dragonDetailColumns, dragonId);
	}

	private Dragon queryDragon(String[] columns, int dragonId)
	{
		Dragon dragon = null;
		Cursor cursor = null;

		try {
			cursor = db.query(TABLE_DRAGONS, columns, COL_DRAGON_ID + " = ?", new String[] { String.valueOf(dragonId) }, null, null, null);

			if(cursor.moveToFirst())
			{
				dragon = cursorToDragon(cursor);
				if (columns == dragonDetailColumns) {
					dragon.setDescription(cursor.getString(IDX_COL_DRAGON_DESCRIPTION));
					dragon.setBreedingInfo(cursor.getString(IDX_COL_DRAGON_BREEDING_INFO));
					dragon.setCombos(cursor.getString(IDX_COL_DRAGON_COMBOS));
				}
				dragon.setElements(getElements(dragon));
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
	 * Get dragons that match the element id
	 * @param elementId - ID of the element
	 * @return dragons - ArrayList of dragons
	 */
	public List<Dragon> getDragons (int elementId)
	{
		String sql = "SELECT d._id, d.name, d.featured, d.featured_date, d.limited, d.expired, d.icon_url, d.egg_url FROM dragons d LEFT JOIN elements_dragons ed ON ed.fk_dragon=d._id WHERE ed.fk_element=? ORDER BY d.name";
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
	 * Get all available elements, with their number of dragons, in the order last stored.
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

			if (cursor.moveToFirst())
			{
				do
				{
					Element element = cursorToElement(cursor);
					element.setNumDragons(cursor.getInt(3));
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
	private ArrayList<Element> getElements (Dragon dragon)
	{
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
	 * Add a list of elements to the database, ranked in the order of the list.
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
					Image image = new Image();
					image.setUrl(cursor.getString(0));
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

	/**
	 * Add images to a dragon, ranked in the order of the list.
	 * @param dragon
	 * @param images
	 */
	public void addImagesDragons(Dragon dragon, List<Image> images)
	{
		int rank = 0;
		db.beginTransaction();
		try
		{
			for (Image image : images)
			{
				ContentValues values = new ContentValues();
				values.put(COL_IMAGES_URL, image.getUrl());
				db.replace(TABLE_IMAGES, null, values);

				ContentValues link = new ContentValues();
				link.put(COL_DRAIMA_DRAGON, dragon.getId());
				link.put(COL_DRAIMA_IMAGE, image.getUrl());
				link.put(COL_DRAIMA_RANK, rank++);
				db.replace(TABLE_DRAGON_IMAGES, null, link);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Add a list of dragons to the database, each with its element links rebuilt in list order.
	 * @param dragons
	 */
	public void addDragons (List<Dragon> dragons)
	{
		db.beginTransaction();
		try
		{
			for (Dragon dragon : dragons)
			{
				storeDragon(dragon);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Stores the featured dragons. Every other dragon becomes not featured, in the same transaction.
	 * @param featuredDragons
	 */
	public void addFeaturedDragons (List<Dragon> featuredDragons)
	{
		db.beginTransaction();
		try
		{
			ContentValues notFeatured = new ContentValues();
			notFeatured.put(COL_DRAGON_FEATURED, false);
			db.update(TABLE_DRAGONS, notFeatured, null, null);
			for (Dragon dragon : featuredDragons)
			{
				storeDragon(dragon);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Inserts or updates the summary of a dragon and replaces its element links.
	 */
	private void storeDragon (Dragon dragon)
	{
		ContentValues dragonValues = new ContentValues();
		dragonValues.put(COL_DRAGON_ID, dragon.getId());
		dragonValues.put(COL_DRAGON_NAME, dragon.getName());
		dragonValues.put(COL_DRAGON_FEATURED, dragon.isFeatured());
		dragonValues.put(COL_DRAGON_FEATURED_DATE, dragon.getFeaturedDate());
		dragonValues.put(COL_DRAGON_LIMITED, dragon.isLimited());
		dragonValues.put(COL_DRAGON_EXPIRED, dragon.isExpired());
		dragonValues.put(COL_DRAGON_ICON_URL, dragon.getIconUrl());
		dragonValues.put(COL_DRAGON_EGG_URL, dragon.getEggUrl());
		if (db.update(TABLE_DRAGONS, dragonValues, COL_DRAGON_ID + " = ?", new String[] { String.valueOf(dragon.getId()) }) == 0)
		{
			db.insert(TABLE_DRAGONS, null, dragonValues);
		}
		insertElementLinks(dragon, dragon.getElements());
	}

	/**
	 * Replace the element links of a dragon, in the order of the list.
	 * @param dragon
	 * @param elements
	 */
	public void addElementDragons (Dragon dragon, List<Element> elements)
	{
		db.beginTransaction();
		try
		{
			insertElementLinks(dragon, elements);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("DB ERROR", e.toString());
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	private void insertElementLinks (Dragon dragon, List<Element> elements)
	{
		db.delete(TABLE_ELEMENTS_DRAGONS, COL_ELEDRA_DRAGON + " = ?", new String[] { String.valueOf(dragon.getId()) } );
		int rank = 0;
		for (Element element : elements)
		{
			ContentValues values = new ContentValues();
			values.put(COL_ELEDRA_DRAGON, dragon.getId());
			values.put(COL_ELEDRA_ELEMENT, element.getId());
			values.put(COL_ELEDRA_RANK, rank++);
			db.replace(TABLE_ELEMENTS_DRAGONS, null, values);
		}
	}

	/**
	 * SET ELEMENTS: reads each dragon's elements from the database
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
	 * ADD ARTICLES TO DATABASE, ranked in the order of the list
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
				db.replace(TABLE_ARTICLES, null, values);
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
		dragon.setFeatured(cursor.getInt(IDX_COL_DRAGON_FEATURED)==1);
		dragon.setFeaturedDate(cursor.getString(IDX_COL_DRAGON_FEATURED_DATE));
		dragon.setLimited(cursor.getInt(IDX_COL_DRAGON_LIMITED)==1);
		dragon.setExpired(cursor.getInt(IDX_COL_DRAGON_EXPIRED)==1);
		dragon.setIconUrl(cursor.getString(IDX_COL_DRAGON_ICON_URL));
		dragon.setEggUrl(cursor.getString(IDX_COL_DRAGON_EGG_URL));
		return dragon;
	}

	/**
	 * Converts the current Cursor row (_id, name, icon_url) to an Element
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
		  COL_DRAGON_ICON_URL + " text, " +
		  COL_DRAGON_EGG_URL + " text, " +
		  COL_DRAGON_DESCRIPTION + " text, " +
		  COL_DRAGON_BREEDING_INFO + " text, " +
		  COL_DRAGON_COMBOS + " text, " +
		  COL_DRAGON_OWNED + " integer " +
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
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			database.execSQL(DRAGON_TABLE_CREATE);
			database.execSQL(ELEMENT_TABLE_CREATE);
			database.execSQL(DRAELE_TABLE_CREATE);
			database.execSQL(ARTICLE_TABLE_CREATE);
			database.execSQL(IMAGE_TABLE_CREATE);
			database.execSQL(DRAIMA_TABLE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		}
	}
}
