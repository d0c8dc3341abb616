/*
 * Stores contacts in a single table of an SQLCipher-encrypted database and offers insert, update,
 * delete and query helpers over it. The helper and connection are static, so every instance shares
 * one database. The first constructor call creates the helper, and open must be called before any
 * other method so that db is set. Queries that return a Cursor leave closing it to the caller,
 * while getContact, getAllContactIDs and getCount close their own. close shuts the helper, and the
 * next open reconnects.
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
 * 連絡先データベース作成、取得、設定
 */
public class AppContactDBAdapter
{
    //データメンバ
    public static final String APPCONTACTS_COL_ID = "_id";
    /**
     * These strings are the stored column names; renaming one breaks reading existing databases,
     * because the table is only rebuilt when the version changes.
     */
    public static final String APPCONTACTS_COL_FIRSTNAME = "first_name";
    public static final String APPCONTACTS_COL_LASTNAME = "last_name";
    public static final String APPCONTACTS_COL_COMMENT = "comment";
    public static final String APPCONTACTS_COL_COMPANY_NAME = "company_name";
    public static final String APPCONTACTS_COL_COMPANY_DIVISION = "company_devision";
    public static final String APPCONTACTS_COL_COMPANY_TITLE = "company_title";

    protected final Context context;

    //データベースメンバ
    static final String APPCONTACTS_DB_NAME = "appcontacts.db";
    /**
     * Raising this makes onUpgrade run, which drops the table along with every stored contact.
     */
    static final int APPCONTACTS_DB_VERSION = 1;
    public static final String APPCONTACTS_TABLE_NAME = "appcontacts";

    /**
     * Shared by all instances for the life of the process.
     */
    protected static AppContactDBHelper dbHelper = null;
    protected static SQLiteDatabase db = null;

    //コンストラクタ
    public AppContactDBAdapter(Context ctx) 
    {
        context = ctx;
        // The helper is built once, from the context of the first instance; later contexts are
        // used only for the application lookup in open.
        if ((dbHelper == null))
        {
            dbHelper = new AppContactDBHelper(context);
        }
    }

    /**
     * open
     */
    public AppContactDBAdapter open()
    {
        // After close, the static db stays non-null but is no longer open, so this condition
        // reconnects it.
        if (db == null || !db.isOpen())
        {
            MyApplication myApp = (MyApplication) context.getApplicationContext();
            // The SQLCipher key is read from the application object's dbpwd field.
            db = dbHelper.getWritableDatabase(myApp.dbpwd);
        }
        return this;
    }

    /**
     * close
     */
    public void close()
    {
        // Closes the connection through the helper for every instance; the static db field is left
        // pointing at the closed database.
        dbHelper.close();
    }

    /**
     * delete
     */
    public boolean deleteAllContacts()
    {
        // A null where clause removes every row; the result is true only if at least one row was
        // deleted.
        return db.delete(APPCONTACTS_TABLE_NAME, null, null ) > 0;
    }

    public boolean deleteContact(long rowId)
    {
        return db.delete(APPCONTACTS_TABLE_NAME, APPCONTACTS_COL_ID + "=" + rowId, null ) > 0;
    }

    /**
     * An empty list returns false without touching the database; otherwise the IDs are joined into
     * an IN list, so ["3", "7"] becomes _id IN(3, 7).
     */
    public boolean deleteContacts(ArrayList<String> contactsIdList)
    {
        if(contactsIdList.size() == 0) {
            return false;
        }

        return db.delete(APPCONTACTS_TABLE_NAME, APPCONTACTS_COL_ID + " IN("+ TextUtils.join(", ",  contactsIdList) +")", null ) > 0;
    }

    /**
     * get
     */
    public Cursor getAllContacts()
    {
        // Ordered by first name ascending; the caller must close the cursor.
        return db.rawQuery("SELECT * FROM " + APPCONTACTS_TABLE_NAME + " ORDER BY " + APPCONTACTS_COL_FIRSTNAME + " ASC", null);
    }

    public AppContact getContact(long contactId)
    {
        Cursor cursor = db.rawQuery("SELECT * FROM " + APPCONTACTS_TABLE_NAME + " WHERE " + APPCONTACTS_COL_ID + "=" + String.valueOf(contactId), null);

        try
        {
            // Returns null when no row has that ID; the finally block closes the cursor in either
            // case.
            return (cursor.moveToFirst()) ?
                new AppContact(
                    cursor.getLong(cursor.getColumnIndex(APPCONTACTS_COL_ID)),
                    cursor.getString(cursor.getColumnIndex(APPCONTACTS_COL_FIRSTNAME)), 
                    cursor.getString(cursor.getColumnIndex(APPCONTACTS_COL_LASTNAME)),
                    cursor.getString(cursor.getColumnIndex(APPCONTACTS_COL_COMMENT)),
                    cursor.getString(cursor.getColumnIndex(APPCONTACTS_COL_COMPANY_NAME)),
                    cursor.getString(cursor.getColumnIndex(APPCONTACTS_COL_COMPANY_DIVISION)),
                    cursor.getString(cursor.getColumnIndex(APPCONTACTS_COL_COMPANY_TITLE))
                ) : null;
        }
        finally
        {
            cursor.close();
        }
    }

    public ArrayList<String> getAllContactIDs()
    {
        ArrayList<String> contactIDList = new ArrayList<>();
        Cursor cursor;
        // IDs come back as strings in ascending ID order, the same form deleteContacts takes.
        cursor = db.rawQuery("SELECT " + APPCONTACTS_COL_ID + " FROM " + APPCONTACTS_TABLE_NAME + " ORDER BY " + APPCONTACTS_COL_ID, null);
        try
        {
            if(cursor.moveToFirst())
            {
                do
                {
                    contactIDList.add(cursor.getString(cursor.getColumnIndex(APPCONTACTS_COL_ID)));
                } while(cursor.moveToNext());
            }
        }
        finally
        {
            cursor.close();
        }
        return contactIDList;
    }

    public long getCount()
    {
        // Counts by running the full ordered query and reading its row count.
        Cursor cursor = getAllContacts();
        long count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * set
     */
    public long addContact(String first_name, String last_name, String comment, String company_name, String company_division, String company_title)
    {
        ContentValues content = new ContentValues();

        content.put(APPCONTACTS_COL_FIRSTNAME, first_name);
        content.put(APPCONTACTS_COL_LASTNAME, last_name);
        content.put(APPCONTACTS_COL_COMMENT, comment);
        content.put(APPCONTACTS_COL_COMPANY_NAME, company_name);
        content.put(APPCONTACTS_COL_COMPANY_DIVISION, company_division);
        content.put(APPCONTACTS_COL_COMPANY_TITLE, company_title);

        // Returns the new row ID. insertOrThrow throws instead of returning -1, for example when
        // first_name is null against its NOT NULL constraint.
        return db.insertOrThrow(APPCONTACTS_TABLE_NAME, null, content);
    }

    public void saveContact(long rowId, String first_name, String last_name, String comment, String company_name, String company_division, String company_title)
    {
        ContentValues content = new ContentValues();

        content.put(APPCONTACTS_COL_FIRSTNAME, first_name);
        content.put(APPCONTACTS_COL_LASTNAME, last_name);
        content.put(APPCONTACTS_COL_COMMENT, comment);
        content.put(APPCONTACTS_COL_COMPANY_NAME, company_name);
        content.put(APPCONTACTS_COL_COMPANY_DIVISION, company_division);
        content.put(APPCONTACTS_COL_COMPANY_TITLE, company_title);

        // The number of updated rows is ignored, so an ID with no matching row changes nothing and
        // reports nothing.
        db.update(APPCONTACTS_TABLE_NAME, content, APPCONTACTS_COL_ID + "=" + rowId, null);
    }

    /**
     * AppContactsデータベースハンドリング
     * データベース作成、アップグレード
     */
    private static class AppContactDBHelper extends SQLiteOpenHelper
    {
        public AppContactDBHelper(Context context)
        {
            super(context, APPCONTACTS_DB_NAME, null, APPCONTACTS_DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // _id autoincrements, and first_name is the only required column; the other fields may
            // be null.
            String APPCONTACTS_DATABASE_CREATE = 
            "CREATE TABLE " + APPCONTACTS_TABLE_NAME + " (" + 
            APPCONTACTS_COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + APPCONTACTS_COL_FIRSTNAME + " TEXT NOT NULL,"
            + APPCONTACTS_COL_LASTNAME + " TEXT,"
            + APPCONTACTS_COL_COMMENT + " TEXT,"
            + APPCONTACTS_COL_COMPANY_NAME + " TEXT,"
            + APPCONTACTS_COL_COMPANY_DIVISION + " TEXT,"
            + APPCONTACTS_COL_COMPANY_TITLE + " TEXT"
            + ");";
            db.execSQL(APPCONTACTS_DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            //テーブルの存在を確認して削除
            String dropQuery = "DROP TABLE IF EXISTS " + APPCONTACTS_TABLE_NAME;                            
            // Upgrading discards all contacts and recreates an empty table.
            db.execSQL(dropQuery);
            onCreate(db);
        }
    }
}
