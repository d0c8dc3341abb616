/*
 * Keeps a call history in an encrypted SQLCipher database and supports adding, updating, querying,
 * deleting and trimming it. The helper and the open connection are static, so every adapter
 * instance shares them. The helper keeps the context of the first adapter built. Callers must call
 * open() before any other method, because each method uses the shared connection directly. Dates
 * are stored as epoch milliseconds. The list queries return raw cursors, newest start date first,
 * which the caller must close.
 */
package com.zennolor.MobileSoftphoneV3.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.preference.PreferenceManager;

import com.zennolor.MobileSoftphoneV3.MyApplication;

import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class CallLogDataDBAdapter {

	protected static SQLiteDatabase db = null;
	protected final Context	context;
	protected static CallLogDataDBHelper dbHelper = null;

	public static final String CALLLOG_TABLE_NAME = "calllog";
	public static final String CALLLOG_COL_ID = "_id";
	public static final String CALLLOG_COL_TYPE = "type";
	public static final String CALLLOG_COL_NUMBER = "number";
	public static final String CALLLOG_COL_DISPLAYNAME = "display_name";
	public static final String CALLLOG_COL_DATE_FROM = "date_from";
	public static final String CALLLOG_COL_STATUS = "status";
	public static final String CALLLOG_COL_DATE_TO = "date_to";
	public static final String CALLLOG_COL_MEDIATYPE = "media_type";
	
	static final String CALLLOG_DB_NAME = "calllog.db";
	static final int CALLLOG_DB_VERSION = 1;
	
	public CallLogDataDBAdapter(Context context) {
		this.context = context;
		// Only the first constructor call builds the helper; later contexts are kept in the field
		// but never reach the helper.
		if (dbHelper == null)
			dbHelper = new CallLogDataDBHelper(this.context);
	}

	public CallLogDataDBAdapter open() {
		// Reopens only when there is no connection yet or close() has closed it. The application's
		// dbpwd field is passed as the SQLCipher passphrase.
		if(db == null || !db.isOpen()) 
		{
			MyApplication myApp = (MyApplication) context.getApplicationContext();
			db = dbHelper.getWritableDatabase(myApp.dbpwd);
		}
		return this;
	}
	
	public void close() {
		// Closing the helper closes the shared connection, so every adapter instance must call
		// open() again before its next query.
		dbHelper.close();
	}
	
	public boolean deleteAll() {
		// Returns true only when at least one row was removed, so an already empty table gives
		// false.
		return db.delete(CALLLOG_TABLE_NAME, null, null) > 0;
	}
	
	public boolean deleteCallLog(long id) {
		return db.delete(CALLLOG_TABLE_NAME, CALLLOG_COL_ID + "=" + id, null) > 0;
	}
	
	public boolean deleteAll(int type) {
		return db.delete(CALLLOG_TABLE_NAME, CALLLOG_COL_TYPE + "=" + type, null) > 0;
	}
	
	/**
	 * Keeps the number of rows of one call type at or below its configured maximum by deleting the
	 * rows of that type with the lowest _id. Example: with a maximum of 50 and 53 rows of type 1,
	 * count - max is 3, so the subquery selects the 3 lowest ids and they are removed.
	 */
	public void deleteOldestCallLog(CallLogData data) {
		int type = data.getType();
		int max = getCallLogMax(type);
		String sql = " SELECT COUNT(" + CALLLOG_COL_ID + ")"
					+ " FROM " + CALLLOG_TABLE_NAME;
		sql += " WHERE " + CALLLOG_COL_TYPE + " = " + type;
		Cursor c = db.rawQuery(sql, null);
 		c.moveToFirst();
 		// COUNT always yields exactly one row, so moveToFirst needs no check.
 		int count =  c.getInt(0);
 		c.close();
 		
 		if(count > max)
 		{		
 			sql = " DELETE FROM " + CALLLOG_TABLE_NAME
 					+ " WHERE " + CALLLOG_COL_ID + " IN(";
 			sql += "  SELECT " + CALLLOG_COL_ID;
 			sql += "  FROM " + CALLLOG_TABLE_NAME;
 			sql += "  WHERE " + CALLLOG_COL_TYPE + " = " + type; 			
 			sql += "  ORDER BY " + CALLLOG_COL_ID + " ASC";
 			sql += "  LIMIT " + (count - max);
 			sql += " )";
 			c = db.rawQuery(sql, null);
 			// getCount forces the statement to be executed
 			c.getCount();
 			c.close();
 		}
	}

	public Cursor getAll() {
		return db.rawQuery("SELECT * FROM " + CALLLOG_TABLE_NAME 
				+ " ORDER BY " + CALLLOG_COL_DATE_FROM + " DESC", null);
	}
	
	/**
	 * The incoming and outgoing lists filter on type 1 and 2, the same values getCallLogMax keys
	 * its limits on, while getMissedCalls filters on status 3.
	 */
	public Cursor getIncomings() {
		return db.rawQuery("SELECT * FROM " + CALLLOG_TABLE_NAME 
				+ " WHERE " + CALLLOG_COL_TYPE + "=" + 1 
				+ " ORDER BY " + CALLLOG_COL_DATE_FROM + " DESC", null);
	}
	
	public Cursor getOutgoings() {
		return db.rawQuery("SELECT * FROM " + CALLLOG_TABLE_NAME 
				+ " WHERE " + CALLLOG_COL_TYPE + "=" + 2
				+ " ORDER BY " + CALLLOG_COL_DATE_FROM + " DESC", null);
	}
	
	public Cursor getMissedCalls() {
		return db.rawQuery("SELECT * FROM " + CALLLOG_TABLE_NAME 
				+ " WHERE " + CALLLOG_COL_STATUS + "=" + 3 
				+ " ORDER BY " + CALLLOG_COL_DATE_FROM + " DESC", null);
	}
	
	public CallLogData getCallLog(long id) {

		CallLogData data = null;	
		
		Cursor c = db.rawQuery("SELECT * FROM " + CALLLOG_TABLE_NAME
				+ " WHERE " + CALLLOG_COL_ID + "=" + String.valueOf(id), null);
		try 
		{
			// Returns null when no row has this id; the dates are rebuilt from the stored
			// millisecond values.
			if (c.moveToFirst())
				data = new CallLogData(c.getLong(c.getColumnIndex(CALLLOG_COL_ID)),
						c.getInt(c.getColumnIndex(CALLLOG_COL_TYPE)),	
						c.getInt(c.getColumnIndex(CALLLOG_COL_STATUS)),	
						c.getString(c.getColumnIndex(CALLLOG_COL_NUMBER)),	
						c.getString(c.getColumnIndex(CALLLOG_COL_DISPLAYNAME)),	
						new Date(c.getLong(c.getColumnIndex(CALLLOG_COL_DATE_FROM))),	
						new Date(c.getLong(c.getColumnIndex(CALLLOG_COL_DATE_TO))),	
						c.getInt(c.getColumnIndex(CALLLOG_COL_MEDIATYPE)));	
		}
		finally
		{
			c.close();
		}
		
		return data;
	}
	
	public long getCount() {
		// Counts by fetching every row through getAll rather than running a COUNT query.
		Cursor cur = getAll();
		long count = cur.getCount();
		cur.close();
		return count;		
	}

	public long addCallLog(CallLogData data) {

		ContentValues values = new ContentValues();
		values.put(CALLLOG_COL_TYPE, data.getType());
		values.put(CALLLOG_COL_STATUS, data.getStatus());
		values.put(CALLLOG_COL_NUMBER, data.getNumber());
		values.put(CALLLOG_COL_DISPLAYNAME, data.getDisplayName());
		values.put(CALLLOG_COL_DATE_FROM, data.getDateFrom().getTime());
		values.put(CALLLOG_COL_DATE_TO, data.getDateTo().getTime());
		values.put(CALLLOG_COL_MEDIATYPE, data.getMediaType());
		// insertOrThrow returns the new autoincrement _id and throws SQLException on failure
		// instead of returning -1. getDateFrom and getDateTo must not be null, because getTime is
		// called on them.
		return db.insertOrThrow(CALLLOG_TABLE_NAME, null, values);
	}
	
	public long addCallLog(int type, int status, String number, String displayName, Date dateFrom, Date dateTo, int mediaType)
	{
		ContentValues values = new ContentValues();
		values.put(CALLLOG_COL_TYPE, type);
		values.put(CALLLOG_COL_STATUS, status);
		values.put(CALLLOG_COL_NUMBER, number);
		values.put(CALLLOG_COL_DISPLAYNAME, displayName);
		values.put(CALLLOG_COL_DATE_FROM, dateFrom.getTime());
		values.put(CALLLOG_COL_DATE_TO, dateTo.getTime());
		values.put(CALLLOG_COL_MEDIATYPE, mediaType);
		return db.insertOrThrow(CALLLOG_TABLE_NAME, null, values);
	}

	public void saveCallLog(long id, int type, int status, String number, String displayName, Date dateFrom, Date dateTo, int mediaType)
	{
		ContentValues values = new ContentValues();
		values.put(CALLLOG_COL_TYPE, type);
		values.put(CALLLOG_COL_STATUS, status);
		values.put(CALLLOG_COL_NUMBER, number);
		values.put(CALLLOG_COL_DISPLAYNAME, displayName);
		values.put(CALLLOG_COL_DATE_FROM, dateFrom.getTime());
		values.put(CALLLOG_COL_DATE_TO, dateTo.getTime());
		values.put(CALLLOG_COL_MEDIATYPE, mediaType);
		// Overwrites every column of the row with this id. The number of changed rows is
		// discarded, so an unknown id passes silently.
		db.update(CALLLOG_TABLE_NAME, values, CALLLOG_COL_ID + "=" + id, null);
	}
	
	/**
	 * Both limits come from integer preferences and default to 50.
	 */
	private int getCallLogMax(int type) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		if (type == 1)
			return sharedPref.getInt("num_incoming_log_max", 50);
		else if (type == 2)
			return sharedPref.getInt("num_outgoing_log_max", 50);
		
		// Any other type gets 0, which makes deleteOldestCallLog remove every row of that type
		// once any exist.
		return 0;
	}
	
	private static class CallLogDataDBHelper extends SQLiteOpenHelper {
		public CallLogDataDBHelper(Context context) {
	    super(context, CALLLOG_DB_NAME, null, CALLLOG_DB_VERSION);
	  }

	  @Override
	  public void onCreate(SQLiteDatabase db) {
	    db.execSQL("CREATE TABLE " + CALLLOG_TABLE_NAME + " (" + CALLLOG_COL_ID
	        + " INTEGER PRIMARY KEY AUTOINCREMENT," + CALLLOG_COL_TYPE
	        + " INTEGER," + CALLLOG_COL_STATUS
	        + " INTEGER," + CALLLOG_COL_NUMBER
	        + " TEXT," + CALLLOG_COL_DISPLAYNAME
	        + " TEXT," + CALLLOG_COL_DATE_FROM
	        + " INTEGER," + CALLLOG_COL_DATE_TO
	        + " INTEGER," + CALLLOG_COL_MEDIATYPE
	        + " INTEGER);");
	  }

	  @Override
	  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    // Any version change drops the table and recreates it empty, discarding all stored call
	    // history.
	    db.execSQL("DROP TABLE IF EXISTS " + CALLLOG_TABLE_NAME);
	    onCreate(db);
	  }
	}

}
