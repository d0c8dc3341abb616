/*
 * Keeps the data rows of contacts in a separate SQLCipher-encrypted database, each row tied to a
 * contact by contactId and carrying a type and two text fields. As in the contacts adapter, the
 * helper and connection are static and shared by all instances, and open must run before any other
 * call. Callers must close the cursors that queries return. Nothing in the schema links contactId
 * to the contacts table, so a contact's rows are removed separately through deleteContactDataOf.
 */
package com.zennolor.MobileSoftphoneV3.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.zennolor.MobileSoftphoneV3.MyApplication;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * 連絡先データのデータベース作成、取得、設定
 */
public class AppContactDataDBAdapter
{
    //データメンバ
    public static final String APPCONTACTDATA_COL_ID = "_id";
    /**
     * contactId holds a contacts-table row ID; type 1 rows are the ones ContactsSelectActivity
     * counts as phone numbers.
     */
    public static final String APPCONTACTDATA_COL_CONTACTID = "contactId";
    public static final String APPCONTACTDATA_COL_TYPE = "type";
    public static final String APPCONTACTDATA_COL_DATA1 = "data1";
    public static final String APPCONTACTDATA_COL_DATA2 = "data2";

    protected final Context context;

    //データベースメンバ
    static final String APPCONTACTDATA_DB_NAME = "appcontactdata.db";
    /**
     * Raising this drops the table, and every stored data row with it, in onUpgrade.
     */
    static final int APPCONTACTDATA_DB_VERSION = 1;
    public static final String APPCONTACTDATA_TABLE_NAME = "appcontactdata";

    protected static AppContactDataDBHelper dbHelper = null;
    protected static SQLiteDatabase db = null;

    //コンストラクタ
    public AppContactDataDBAdapter(Context ctx) 
    {
        context = ctx;
        // Built once from the first instance's context and shared afterwards.
        if ((dbHelper == null))
        {
            dbHelper = new AppContactDataDBHelper(context);
        }
    }

    /**
     * open
     */
    public AppContactDataDBAdapter open()
    {
        // Reconnects when the database was never opened or after close has closed the static
        // connection.
        if (db == null || !db.isOpen())
        {
            MyApplication myApp = (MyApplication) context.getApplicationContext();
            db = dbHelper.getWritableDatabase(myApp.dbpwd);
        }
        return this;
    }

    /**
     * close
     */
    public void close()
    {
        // Closes the shared connection for every instance; the next open reopens it.
        dbHelper.close();
    }

    /**
     * delete
     */
    public boolean deleteAllContactData()
    {
        return db.delete(APPCONTACTDATA_TABLE_NAME, null, null ) > 0;
    }

    public boolean deleteContactData(long rowId)
    {
        return db.delete(APPCONTACTDATA_TABLE_NAME, APPCONTACTDATA_COL_ID + "=" + rowId, null ) > 0;
    }

    /**
     * Removes all rows belonging to one contact; returns false when that contact had none.
     */
    public boolean deleteContactDataOf(long contactId)
    {
        return db.delete(APPCONTACTDATA_TABLE_NAME, APPCONTACTDATA_COL_CONTACTID + "=" + contactId, null ) > 0;
    }

    /**
     * The strings are matched against the data row _id, not contactId. An empty list returns false
     * without a query, and ["4", "9"] becomes _id IN(4, 9).
     */
    public boolean deleteContactDatas(ArrayList<String> contactsIdList)
    {
        if(contactsIdList.size() == 0) {
            return false;
        }

        return db.delete(APPCONTACTDATA_TABLE_NAME, APPCONTACTDATA_COL_ID + " IN("+ TextUtils.join(", ",  contactsIdList) +")", null ) > 0;
    }

    /**
     * get
     */
    public Cursor getAllContactData()
    {
        // Returns all rows and columns in no set order; the caller closes the cursor.
        return db.query(APPCONTACTDATA_TABLE_NAME, null, null, null, null, null, null);
    }

    public Cursor getContactDataOf(long contactId)
    {
        // Returns one contact's rows sorted by type ascending; the caller closes the cursor.
        return db.rawQuery("SELECT * FROM " + APPCONTACTDATA_TABLE_NAME + " WHERE " + APPCONTACTDATA_COL_CONTACTID + "=" + String.valueOf(contactId) + " ORDER BY " + APPCONTACTDATA_COL_TYPE + " ASC", null);
    }

    public AppContactData getContactData(long contactDataId)
    {
        Cursor cursor = db.rawQuery("SELECT * FROM " + APPCONTACTDATA_TABLE_NAME + " WHERE " + APPCONTACTDATA_COL_ID + "=" + String.valueOf(contactDataId), null);

        try
        {
            // Returns null when no row has that ID; the cursor is closed in either case.
            return (cursor.moveToFirst()) ?
                new AppContactData(
                    cursor.getLong(cursor.getColumnIndex(APPCONTACTDATA_COL_ID)),
                    cursor.getLong(cursor.getColumnIndex(APPCONTACTDATA_COL_CONTACTID)), 
                    cursor.getInt(cursor.getColumnIndex(APPCONTACTDATA_COL_TYPE)),
                    cursor.getString(cursor.getColumnIndex(APPCONTACTDATA_COL_DATA1)),
                    cursor.getString(cursor.getColumnIndex(APPCONTACTDATA_COL_DATA2))
                ) : null;
        }
        finally
        {
            cursor.close();
        }
    }

    public long getCount()
    {
        Cursor cursor = getAllContactData();
        long count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * set
     */
    public long addContactData(long contactId, int type, String data1, String data2)
    {
        ContentValues content = new ContentValues();

        content.put(APPCONTACTDATA_COL_CONTACTID, contactId);
        content.put(APPCONTACTDATA_COL_TYPE, type);
        content.put(APPCONTACTDATA_COL_DATA1, data1);
        content.put(APPCONTACTDATA_COL_DATA2, data2);

        // Returns the new row ID, and throws when data1 is null, since that column is NOT NULL.
        return db.insertOrThrow(APPCONTACTDATA_TABLE_NAME, null, content);
    }

    public void saveContactData(long rowId, long contactId, int type, String data1, String data2)
    {
        ContentValues content = new ContentValues();

        content.put(APPCONTACTDATA_COL_CONTACTID, contactId);
        content.put(APPCONTACTDATA_COL_TYPE, type);
        content.put(APPCONTACTDATA_COL_DATA1, data1);
        content.put(APPCONTACTDATA_COL_DATA2, data2);

        // Rewrites all four fields, contactId included, of the row with this ID; the updated row
        // count is not returned.
        db.update(APPCONTACTDATA_TABLE_NAME, content, APPCONTACTDATA_COL_ID + "=" + rowId, null);
    }

    /**
     * AppContactDataデータベースハンドリング
     * データベース作成、アップグレード
     */
    private static class AppContactDataDBHelper extends SQLiteOpenHelper
    {
        public AppContactDataDBHelper(Context context)
        {
            super(context, APPCONTACTDATA_DB_NAME, null, APPCONTACTDATA_DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // contactId, type and data1 are required; data2 may be null.
            String APPCONTACTDATA_DATABASE_CREATE = 
            "CREATE TABLE "
                + APPCONTACTDATA_TABLE_NAME + " ("
                + APPCONTACTDATA_COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + APPCONTACTDATA_COL_CONTACTID + " INTEGER NOT NULL,"
                + APPCONTACTDATA_COL_TYPE + " INTEGER NOT NULL,"                   
                + APPCONTACTDATA_COL_DATA1 + " TEXT NOT NULL,"
                + APPCONTACTDATA_COL_DATA2 + " TEXT"
                + ");";
            db.execSQL(APPCONTACTDATA_DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            //テーブルの存在を確認して削除
            String dropQuery = "DROP TABLE IF EXISTS " + APPCONTACTDATA_TABLE_NAME;                            
            // Upgrading discards all data rows and recreates an empty table.
            db.execSQL(dropQuery);
            onCreate(db);
        }
    }
}
