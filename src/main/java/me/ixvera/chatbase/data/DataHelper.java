/*
 * Builds and migrates an SQLite schema by reflection over entity classes, and copies a class's
 * static fields to and from a key/value table. The constructor keeps the table classes and
 * publishes itself as BaseApplication.dataHelper. onCreate makes the fixed DataKeyVal table plus
 * one table per class from getCreateSql. onUpgrade runs modifyDatabase only when the version
 * changes; it adds missing columns and rebuilds a table through a temporary copy when it holds
 * columns that no field matches. saveKeyVal clears every key/value row and writes one row per
 * non-null static field, and loadKeyVal reads them back into same-named fields.
 */
package me.ixvera.chatbase.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.utils.DataUtils;
import me.ixvera.chatbase.utils.LangUtil;

public class DataHelper extends SQLiteOpenHelper {

    private static final String TAG = "DataHelper";

    /**
     * Entity classes; each becomes a table named after its simple name.
     */
    private Class<?>[] tables;

    public DataHelper(int version, Class<?>... tables) {
        // The database file is the application package name plus ".db", with the default cursor
        // factory.
        super(BaseApplication.context, BaseApplication.APP_PACKAGE_NAME + ".db", null, version);
        this.tables = tables;
        BaseApplication.dataHelper = this;
    }

    /**
     * Maps a field to a column type: long gives BIGINT, int and boolean give INTEGER, and any
     * other type, such as String or double, gives TEXT.
     */
    public static String getType(Field f) {
        return (f.getType() == long.class) ? "BIGINT" : ((f.getType() == int.class || f.getType() == boolean.class) ? "INTEGER" : "TEXT");
    }

    /**
     * Example: a class with public fields String pid and int sendok, whose dbUnique() returns
     * {"pid"}, yields "Create table Foo(_id INTEGER PRIMARY KEY AUTOINCREMENT,pid TEXT,sendok
     * INTEGER,unique(pid));". getFields returns public fields, inherited and static ones included,
     * so isEg must drop _id and constants such as TABLE_NAME.
     */
    public static String getCreateSql(Class<?> tb) {
        StringBuffer sql = new StringBuffer();
        Field[] fs = tb.getFields();

        sql.append("Create table").append(" ").append(tb.getSimpleName())
                .append("(_id INTEGER PRIMARY KEY AUTOINCREMENT");
        DataBean db = null;
        // An instance is made only to read dbUnique(); if construction fails, db stays null and no
        // unique clause is written.
        if (DataBean.class.isAssignableFrom(tb)) {
            try {
                db = (DataBean) tb.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (Field f : fs) {
            if (isEg(f)) {
                continue;
            }
            sql.append(",").append(f.getName()).append(" ").append(getType(f));
        }
        String[] unis = db != null ? db.dbUnique() : null;
        if (unis != null && unis.length > 0) {
            sql.append(",unique(");
            for (int i = 0; i < unis.length; i++) {
                if (i > 0) {
                    sql.append(",");
                }
                sql.append(unis[i]);
            }
            sql.append(")");
        }
        String sqlstr = sql.append(");").toString();
        Log.i(TAG, sqlstr);
        return sqlstr;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        synchronized (db) {
            // The key/value table is not in the tables array, so it is created here with its own
            // unique key column.
            db.execSQL("Create table DataKeyVal(_id INTEGER PRIMARY KEY AUTOINCREMENT,key TEXT,val text,unique(key))");
            for (Class<?> tb : tables) {
                db.execSQL(getCreateSql(tb));
            }
        }
    }

    /**
     * Any field whose name contains "_" is not a column, which excludes _id, already written
     * explicitly, and constants such as TABLE_NAME and CONTENT_URI.
     */
    public static boolean isEg(Field f) {
        return f.getName().indexOf("_") >= 0;
    }

    /**
     * True when the cursor has a column whose name exactly equals the field name; the match is
     * case-sensitive.
     */
    public static boolean find(Cursor cursor, Field f) {
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String n = cursor.getColumnName(i);
            if (f.getName().equals(n)) {
                return true;
            }
        }
        return false;
    }

    public static boolean find(List<Field> fs, String fname) {
        for (Field f : fs) {
            if (f.getName().equals(fname)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For each class it looks up the table in sqlite_master. A missing table is created. An
     * existing one first gets an ADD COLUMN for each field it lacks, then is rebuilt if it still
     * holds a column with no matching field.
     */
    public void modifyDatabase(SQLiteDatabase db) {
        for (Class c : tables) {
            Cursor cursor = db.rawQuery("SELECT sql FROM sqlite_master WHERE type='table' AND name=?",
                    new String[]{c.getSimpleName()});
            if (cursor.moveToNext()) {
                cursor.close();
                // The "1=2" filter returns no rows, so the cursor is used only for its column
                // names, taken before any columns are added.
                cursor = db.query(c.getSimpleName(), null, "1=2", null, null, null, null);
                List<Field> fs = DataUtils.getAllFieldByClass(c, new LinkedList<Field>());
                DataBean bean = null;
                if (DataBean.class.isAssignableFrom(c)) {
                    try {
                        bean = (DataBean) c.newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                for (Field f : fs) {
                    // Here a field is skipped only when "_" appears after the first character, so
                    // a name starting with "_", such as _id, is still checked against the cursor.
                    if (f.getName().indexOf("_") > 0) {
                        continue;
                    }
                    boolean bl = find(cursor, f);
                    if (!bl) {
                        String type = getType(f);
                        StringBuffer sb = new StringBuffer("ALTER TABLE ");
                        sb.append(c.getSimpleName()).append(" ADD COLUMN ");
                        sb.append(f.getName()).append(" ").append(type);
                        String unique = null;
                        if (bean != null) {
                            String[] unis = bean.dbUnique();
                            if (unis != null) {
                                for (String uni : unis) {
                                    if (uni.equals(f.getName())) {
                                        // ALTER TABLE cannot add a UNIQUE column: an index
                                        // over the dbUnique() columns follows the ADD COLUMN.
                                        unique = TextUtils.join(",", unis);
                                    }
                                }
                            }
                        }
                        // Existing rows get 0 in a new numeric column and null in a text column.
                        sb.append(" DEFAULT ");
                        if (type.equals("INTEGER") || type.equals("BIGINT")) {
                            sb.append("0");
                        } else {
                            sb.append("null");
                        }
                        Log.i(TAG, c.getName() + "--添加字段--" + f.getName() + ";sql=;run sql=" + sb.toString());
                        db.execSQL(sb.toString());
                        if (unique != null) {
                            // The index is named after the table plus "Unique"; IF NOT EXISTS lets
                            // several new unique columns of one class create it only once.
                            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + c.getSimpleName() + "Unique ON "
                                    + c.getSimpleName() + "(" + unique + ")");
                        }
                    }
                }
                //删除多余字段
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // The first column with no matching field rebuilds the whole table: rename it
                    // to temp_ plus the current time in hex, recreate it, copy the field columns,
                    // drop the copy, and break. Columns were added above first, so every copied
                    // field column exists in the old table.
                    String n = cursor.getColumnName(i);
                    if (!find(fs, n)) {
                        Log.e(TAG, "数据表结构改删除多余字段:" + c.getSimpleName() + ";" + n);
                        String tmptable = "temp_" + Long.toHexString(System.currentTimeMillis());
                        db.execSQL("ALTER TABLE " + c.getSimpleName() + " RENAME TO " + tmptable);
                        db.execSQL(getCreateSql(c));
                        StringBuffer sqls = new StringBuffer();
                        for (Field f : fs) {
                            if (isEg(f)) {
                                continue;
                            }
                            if (sqls.length() > 0) {
                                sqls.append(",");
                            }
                            sqls.append(f.getName());
                        }
                        db.execSQL("INSERT INTO " + c.getSimpleName() + " (" + sqls + ") SELECT " + sqls + " From " + tmptable);
                        db.execSQL("DROP table " + tmptable);
                        break;
                    }
                }
                cursor.close();
            } else {
                Log.i(TAG, "---添加表:" + c.getSimpleName());
                db.execSQL(getCreateSql(c));
                cursor.close();
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int old, int now) {
        // Runs only when the stored and requested versions differ, synchronized on the database
        // object like onCreate.
        if (old != now) {
            synchronized (db) {
                Log.i(TAG, "客户端数据库升级：" + old + "==>" + now);
                // For package me.ixvera.groups upgrading from below 19, every stored key/value is
                // discarded.
                if (old < 19 && BaseApplication.APP_PACKAGE_NAME.equals("me.ixvera.groups")) {
                    //重建huixin版key/val
                    db.execSQL("drop table if exists DataKeyVal");
                    db.execSQL("Create table DataKeyVal(_id INTEGER PRIMARY KEY AUTOINCREMENT,key TEXT,val text,unique(key))");
                }
                // Runs after the optional key/value rebuild, so the entity tables are migrated in
                // every upgrade.
                modifyDatabase(db);
            }
        }
    }

    /**
     * Each stored row whose key equals a declared field name of cls is converted by
     * LangUtil.toObject to the field's type and set with a null target, so only static fields can
     * receive it. Rows without a matching field are ignored, and a failing field is printed and
     * skipped.
     */
    public static void loadKeyVal(Class cls) {
        Field[] fs = cls.getDeclaredFields();
        List<DataKeyVal> list = DataUtils.list(DataKeyVal.class);
        for (DataKeyVal kv : list) {
            for (Field f : fs) {
                if (f.getName().equals(kv.key)) {
                    try {
                        f.set(null, LangUtil.toObject(f.getType(), kv.val));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Deletes every key/value row before writing, so the table holds only the current non-null
     * static fields of cls, each stored as String.valueOf. A field that is null when saved gets no
     * row and keeps its current value on the next load.
     */
    public synchronized static void saveKeyVal(Class<?> cls) {
        ContentResolver contentResolver = BaseApplication.getAppContext().getContentResolver();
        contentResolver.delete(DataKeyVal.CONTENT_URI, null, null);

        Field[] fs = cls.getDeclaredFields();
        for (Field f : fs) {
            try {
                Object obj = f.get(null);
                if (obj != null) {
                    DataKeyVal kv = new DataKeyVal();
                    kv.key = f.getName();
                    kv.val = String.valueOf(obj);
                    DataUtils.insert(kv, DataKeyVal.CONTENT_URI);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 清空键值表
     */
    public static void removeAllKeyVal() {
        ContentResolver contentResolver = BaseApplication.getAppContext().getContentResolver();
        contentResolver.delete(DataKeyVal.CONTENT_URI, null, null);
    }
}
