/*
 * Keeps a fixed set of favorite entries, each an id, a name and a dial number, in an encrypted
 * SQLCipher database. The database is created with nine empty slots numbered 1 to 9, so entries
 * are edited with updateData rather than inserted. The helper and the connection are static and
 * shared by every instance. open() must run before the other methods.
 */
package com.zennolor.MobileSoftphoneV3.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zennolor.MobileSoftphoneV3.MyApplication;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class FavoritesDBAdapter {

	protected static SQLiteDatabase db = null;
	protected final Context	context;
	protected final MyApplication myApp;
	protected static FavoritesDataDBHelper dbHelper = null;
	
	private static final String FAVORITE_DB_NAME="Favorites.db";
	private static final int FAVORITE_DB_VERSION=1;
	private static final String FAVORITE_TABLE_NAME = "Favorites";
	private static final String COLUMN_NAME_ID = "_id";
	private static final String COLUMN_NAME_NAME = "Name";
	private static final String COLUMN_NAME_DIALNUMBER = "DialNumber";
    private static int MAX_RECORD = 9;
	
	public FavoritesDBAdapter(Context context) {
		this.context = context;
		myApp = ((MyApplication)context.getApplicationContext());
		// Only the first adapter built creates the helper, using its context.
		if (dbHelper == null)
			dbHelper = new FavoritesDataDBHelper(this.context, FAVORITE_DB_NAME, null, FAVORITE_DB_VERSION);
	}

	public FavoritesDBAdapter open() {
		// Reopens when no connection exists or it was closed, passing the application's dbpwd
		// field as the SQLCipher passphrase.
		if(db == null || !db.isOpen()) 
		{
			MyApplication myApp = (MyApplication) context.getApplicationContext();
			db = dbHelper.getWritableDatabase(myApp.dbpwd);
		}
		return this;
	}
	
	public void close() {
		// Closes the connection shared by every instance; a later open() creates a new one.
		dbHelper.close();
		db.close();
	}
	
	/**
	 * Favorite Dataを更新する
	 * @param data　編集データ
	 * @return 更新件数
	 */
	public int updateData(FavoriteData data)
	{
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME_ID, data.getId());
		values.put(COLUMN_NAME_NAME, data.getName());
		values.put(COLUMN_NAME_DIALNUMBER, data.getDialNumber());
		// Matches on the entry's id and returns how many rows changed. An id outside the existing
		// slots gives 0 and adds nothing.
		return db.update(FAVORITE_TABLE_NAME, values, COLUMN_NAME_ID + "=" + data.getId(), null);
	}
	
	/**
	 * Favorite Dataを取得する
	 * @param id FavoriteのID
	 * @return FavoriteData
	 */
	public FavoriteData getData(int id)
	{
		FavoriteData data = null;	
		String[] column = {COLUMN_NAME_ID, COLUMN_NAME_NAME, COLUMN_NAME_DIALNUMBER};
		String where = COLUMN_NAME_ID + "=?";
        String[] whereArgs = {String.valueOf(id)};
        
		// The id is passed as a bound argument; null is returned when no row matches.
		Cursor c = db.query(FAVORITE_TABLE_NAME, column, where, whereArgs, null, null, null);
		try 
		{
			if (c.moveToFirst()) {
				data = new FavoriteData(c.getInt(c.getColumnIndex(COLUMN_NAME_ID)),
						c.getString(c.getColumnIndex(COLUMN_NAME_NAME)),	
						c.getString(c.getColumnIndex(COLUMN_NAME_DIALNUMBER)));	
			}
		}
		finally
		{
			c.close();
		}		
		
		return data;
	}
	
	/**
	 * Favorite DataをすべてListで取得する
	 * @return ArrayList<Favoritedata> 
	 */
	public ArrayList<FavoriteData> getAllData()
	{
		ArrayList<FavoriteData> data = null;
		
		String[] column = {COLUMN_NAME_ID, COLUMN_NAME_NAME, COLUMN_NAME_DIALNUMBER};
Cursor c = db.query(FAVORITE_TABLE_NAME, column, null, null, null, null, null);
		try
		{
				// An empty table yields null, not an empty list, so callers must check for null.
				if (c.moveToFirst()){
					data = new ArrayList<FavoriteData>();
					// The loop runs getCount times and advances the cursor after each row, keeping
					// the order the query returns.
					for (int i = 0; i < c.getCount(); i++){
						data.add(new FavoriteData(c.getInt(c.getColumnIndex(COLUMN_NAME_ID)),
									c.getString(c.getColumnIndex(COLUMN_NAME_NAME)),
									c.getString(c.getColumnIndex(COLUMN_NAME_DIALNUMBER))));
						c.moveToNext();
					}
				}
		}
		finally
		{
			c.close();
		}
		
		return data;
	}
	
	/**
	 * Favorite Dataを削除する
	 * @param _id 削除したいデータのID
	 * @return	true:成功 false:失敗
	 */
	public boolean deleteData(long _id)
	{
		// A deleted slot is not recreated, so later updateData calls for that id change nothing.
		return db.delete(FAVORITE_TABLE_NAME, COLUMN_NAME_ID + "=" + _id, null) > 0;
	}
	
	private static class FavoritesDataDBHelper extends SQLiteOpenHelper {

		public FavoritesDataDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		public void onCreate(SQLiteDatabase db) {
			int count;
			db.execSQL(SQL_CREATE_ENTRIES);

            // レコードを9件分作成する
            for (count = 1; count <= MAX_RECORD; count++) {
                ContentValues values = new ContentValues();
                // Ids are set explicitly, so the slots are numbered 1 through MAX_RECORD.
                values.put(COLUMN_NAME_ID, count);
                values.put(COLUMN_NAME_NAME, "");
                values.put(COLUMN_NAME_DIALNUMBER, "");
                db.insert(FAVORITE_TABLE_NAME, null, values);
            }
		}

		/**
		 * Empty, so a version change keeps the existing table and its data as they are.
		 */
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		public static final String SQL_CREATE_ENTRIES =
				"CREATE TABLE " + FAVORITE_TABLE_NAME + " (" +
						COLUMN_NAME_ID + " INTEGER PRIMARY KEY," +
						COLUMN_NAME_NAME + " TEXT," +
						COLUMN_NAME_DIALNUMBER + " TEXT)";

		private static final String SQL_DELETE_ENTRIES =
				"DROP TABLE IF EXISTS " + FAVORITE_TABLE_NAME;
	}

}
