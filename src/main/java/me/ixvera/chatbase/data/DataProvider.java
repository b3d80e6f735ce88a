/*
 * A content provider backed by DataHelper over the chat tables. It only overrides update, which
 * takes the table from the URI path and sends notifications after the write.
 */
package me.ixvera.chatbase.data;

import android.content.ContentValues;
import android.net.Uri;

/**
 * The app's content provider (authority "<package>.data.DataProvider"): the tables of the chat
 * data classes, plus DataKeyVal, which DataHelper always creates.
 */
public class DataProvider extends DataContentProvider {

    private static final int DB_VERSION = 1;

    @Override
    public DataHelper getDbHelper() {
        return new DataHelper(DB_VERSION, Contact.class, Msg.class, Muc.class, MucRoom.class, Chat.class);
    }

    /**
     * Table from the URI path, as in query and delete. Notifies the row (by _id, or by key for
     * DataKeyVal) and the table, and returns the number of rows changed.
     */
    @Override
    public int update(Uri uri, ContentValues cv, String where, String[] selectionArgs) {
        // e.g. a URI path "/Chat" gives the table "Chat".
        String table = uri.getEncodedPath().substring(1);
        // DataUtils.toContentValues adds the class name under TABLE_NAME; it is not a column.
        cv.remove("TABLE_NAME");
        int count = sqlDB.update(table, cv, where, selectionArgs);
        // Notifications go out after the write, so observers read the new values; the plain URI is
        // notified as well.
        baseUpdateNotifyChange(table, uri, cv, where, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
