/*
 * Row type for the key/value table that DataHelper creates directly, with a unique key and the
 * value's string form in val. update writes the row back through a provider URI built from the
 * class's simple name, matching by _id.
 */
package me.ixvera.chatbase.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import me.ixvera.chatbase.BaseApplication;

public class DataKeyVal {

    /**
     * TABLE_NAME is a constant String, so its value is already available here even though it is
     * declared below.
     */
    public static Uri CONTENT_URI = Uri.parse(BaseApplication.PROVIDER_PREFIX + DataKeyVal.TABLE_NAME);

    public long _id;
    public String key;
    public String val;

    public void update() {
        // Only a row that already has a positive _id is written; other objects are ignored.
        if (_id > 0) {
            ContentResolver cr = BaseApplication.getAppContext().getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put("_id", _id);
            cv.put("key", key);
            cv.put("val", val);
            cr.update(Uri.parse(BaseApplication.PROVIDER_PREFIX + getClass().getSimpleName()), cv, "_id=" + _id, null);

        }
    }

    public static final String TABLE_NAME = "DataKeyVal";
}
