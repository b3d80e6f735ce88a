/*
 * Abstract content provider that maps each URI path to the SQLite table of the same name and
 * notifies observers of changed rows. Subclasses supply the DataHelper. onCreate initializes the
 * application before asking for the helper and keeps one writable database for inserts, while
 * queries and deletes ask the helper for a readable one. Insert takes its table name from the
 * values, not the URI, and update notifications go through baseUpdateNotifyChange.
 */
package me.ixvera.chatbase.data;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import me.ixvera.chatbase.BaseApplication;

public abstract class DataContentProvider extends ContentProvider {
    protected DataHelper dbHelper;
    protected SQLiteDatabase sqlDB;
    protected static final String TAG = "DataProvider";

    @Override
    public boolean onCreate() {
        BaseApplication.initApplication(getContext());
        dbHelper = getDbHelper();
        sqlDB = dbHelper.getWritableDatabase();
        return dbHelper == null ? false : true;
    }

    @Override
    public String getType(Uri uri) {
        // A path of /Contact yields the table name Contact, and the same string serves as the MIME
        // type.
        return uri.getEncodedPath().substring(1);
    }

    public abstract DataHelper getDbHelper();

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String tn = uri.getEncodedPath().substring(1);
        qb.setTables(tn);
        return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String where, String[] vs) {
        String tn = uri.getEncodedPath().substring(1);
        dbHelper.getReadableDatabase().delete(tn, where, vs);

        getContext().getContentResolver().notifyChange(uri, null);

        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues cv) {

        // The table name travels inside the values under TABLE_NAME and is removed so it is not
        // written as a column.
        String table = cv.getAsString("TABLE_NAME");
        cv.remove("TABLE_NAME");

        Log.d(TAG, "insert sql:" + table + ";" + cv.toString());

        // insert a record！
        long rowId = sqlDB.insert(table, "", cv);
        // If record is added successfully
        if (rowId > 0) {
            // SQLiteDatabase.insert returns -1 on failure, so only a positive id counts as
            // success; that row is notified as prefix/table/id.
            Uri rowUri = ContentUris.appendId(Uri.parse(BaseApplication.PROVIDER_PREFIX + table).buildUpon(), rowId)
                    .build();
            getContext().getContentResolver().notifyChange(rowUri, null);
            return rowUri;
        }

        // On failure, DataKeyVal observers are still notified, using the key's hashCode as the row
        // id, and then the SQLException is thrown.
        if (table.equals("DataKeyVal")) {
            // DataKeyVal 用 key 的 hashCode 作为通知的行号
            String key = cv.getAsString("key");
            Uri rowUri = ContentUris.appendId(Uri.parse(BaseApplication.PROVIDER_PREFIX + table).buildUpon(),
                    key.hashCode()).build();
            getContext().getContentResolver().notifyChange(rowUri, null);
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Sends notifications only and writes nothing. Returns the _id from the values, or 0 when none
     * is positive. Without an _id, only DataKeyVal rows are notified, again by key hashCode.
     */
    protected int baseUpdateNotifyChange(String table, Uri uri, ContentValues cv, String where, String[] selectionArgs) {
        ContentResolver contentResolver = getContext().getContentResolver();
        int o = 0;

        if (cv.containsKey("_id") && cv.getAsInteger("_id") > 0) {
            Log.w(TAG, "--modify notice-" + table + cv.toString());
            int id = cv.getAsInteger("_id");
            o = id;

            Uri rowUri = ContentUris.appendId(Uri.parse(BaseApplication.PROVIDER_PREFIX + table).buildUpon(), id).build();
            contentResolver.notifyChange(rowUri, null);
        } else {

            if (table.equals("DataKeyVal")) {
                // DataKeyVal 用 key 的 hashCode 作为通知的行号
                String key = cv.getAsString("key");
                Uri rowUri = ContentUris.appendId(Uri.parse(BaseApplication.PROVIDER_PREFIX + table).buildUpon(),
                        key.hashCode()).build();
                contentResolver.notifyChange(rowUri, null);
            }

        }
        return o;
    }

}
