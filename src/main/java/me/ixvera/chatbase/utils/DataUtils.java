/*
 * Moves data between content-provider rows and plain objects by reflection over public fields, and
 * wraps single-value and raw SQL queries. A class maps to the provider URI PROVIDER_PREFIX plus
 * its simple name. Reads go through convert, which matches columns to fields by name. Writes go
 * through toContentValues. The scalar and exec helpers bypass the provider and use dataHelper's
 * SQLite database directly.
 */
package me.ixvera.chatbase.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import me.ixvera.chatbase.BaseApplication;

public class DataUtils {

	private static final String TAG = "DataUtils";

	public static <E> LinkedList<E> list(Class<E> class1) {
		// Reads every row of the class's table, unfiltered and in provider order.
		return list(class1, null, null);
	}

	public static <E> LinkedList<E> list(Class<E> class1, String sortOrder, String selection, String... selectionArgs) {
		LinkedList<E> list = new LinkedList<E>();
		appendList(true, list, class1, sortOrder, selection, selectionArgs);
		return list;
	}

	/**
	 * With addLast false, each row is pushed to the front, so rows A, B, C end up as C, B, A ahead
	 * of the existing elements. A row that fails to convert is skipped. If the query itself fails,
	 * rows already added stay in the list.
	 */
	public static <E> void appendList(boolean addLast, LinkedList<E> list, Class<E> class1, String sortOrder, String selection, String... selectionArgs) {
		Cursor cursor = null;
		try {
			Uri uri = Uri.parse(BaseApplication.PROVIDER_PREFIX + class1.getSimpleName());
			ContentResolver cr = BaseApplication.getAppContext().getContentResolver();
			cursor = cr.query(uri, null, selection, selectionArgs, sortOrder);
			while (cursor.moveToNext()) {
				try {
					if (addLast) {
						list.addLast(convert(class1, cursor));
					} else {
						list.addFirst(convert(class1, cursor));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "query table append list error;" + class1.getSimpleName());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				// Closes the cursor only if the normal path did not, such as after an exception
				// mid-loop.
				cursor.close();
			}
		}
	}

	public static <E> E convert(Class<E> class1, Cursor cursor) throws Exception {
		return convert(class1, cursor, null);
	}

	/**
	 * Walks from clazz up to, but not including, Object and appends getFields() of each level to
	 * the same list, which is then returned.
	 */
	public static List<Field> getAllFieldByClass(Class<?> clazz, List<Field> fieldList) {
		if (clazz != Object.class) {
			Field[] fields = clazz.getFields();
			for (Field f : fields) {
				fieldList.add(f);
			}
			fieldList = getAllFieldByClass(clazz.getSuperclass(), fieldList);
		}
		return fieldList;
	}

	public static <E> E convert(Class<E> class1, Cursor cursor, List<Field> fields) throws Exception {
		// The class needs a public no-argument constructor for newInstance to succeed.
		E e = class1.newInstance();
		convert(class1, e, cursor, fields);
		return e;
	}

	/**
	 * Columns map to public fields by exact name. Unmatched columns are logged and skipped, and
	 * fields without a column keep their defaults. Only String, int, long and boolean fields (or
	 * their boxed types) are filled; a boolean is true only when the column holds 1.
	 */
	public static <E> void convert(Class<E> class1, E e, Cursor cursor, List<Field> fields) throws Exception {
		// Callers may pass a field list to reuse across rows. appendList passes null, so the
		// fields are gathered again for each row.
		if (fields == null) {
			fields = getAllFieldByClass(class1, new ArrayList<Field>());
		}
		Field first = null;
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			String n = cursor.getColumnName(i);
			first = null;
			for (Field f : fields) {
				// Uses the first field in list order whose name equals the column name exactly.
				if (f.getName().equals(n)) {
					first = f;
					break;
				}
			}
			if (first == null) {
				Log.e(TAG, "not find Field:" + class1.getName() + ";" + n);
				continue;
			}
			try {
				// Each type check is a separate if, but a field's type matches at most one of
				// them. Fields of any other type are left unset.
				if (first.getType() == String.class) {
					first.set(e, cursor.getString(i));
				}
				if (first.getType() == int.class || first.getType() == Integer.class) {
					first.set(e, cursor.getInt(i));
				}
				if (first.getType() == long.class || first.getType() == Long.class) {
					first.set(e, cursor.getLong(i));
				}
				if (first.getType() == boolean.class || first.getType() == Boolean.class) {
					first.set(e, cursor.getInt(i) == 1);
				}
			} catch (Exception e2) {
				// A failure to set one field is printed, and the remaining columns are still
				// processed.
				e2.printStackTrace();
			}
		}
	}

	/**
	 * INSERT Object
	 * 
	 * @param obj
	 * @param uri
	 */
	public static void insert(Object obj, Uri uri) {
		ContentResolver cr = BaseApplication.getAppContext().getContentResolver();
		Uri unew = cr.insert(uri, toContentValues(obj));
		// Observers are notified on the URI the provider returns for the new row.
		cr.notifyChange(unew, null);
	}

	public static <E> E query(Class<E> class1, String selection, String... selectionArgs) {
		// Builds the class's table URI and reads all columns of the first matching row.
		return query(class1, Uri.parse(BaseApplication.PROVIDER_PREFIX + class1.getSimpleName()), null, selection, selectionArgs, null);
	}

	public static <E> E query(Class<E> class1, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		ContentResolver cr = BaseApplication.getAppContext().getContentResolver();
		Cursor cursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);
		try {
			// Returns null when no row matches. Only the first row is converted, and any failure
			// also yields null.
			if (!cursor.moveToNext()) {
				return null;
			}
			return convert(class1, cursor, getAllFieldByClass(class1, new ArrayList<Field>()));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return null;
	}

	public static long queryLong(Uri uri, String[] projection, String selection, String[] selectionArgs) {
		ContentResolver contentResolver = BaseApplication.getAppContext().getContentResolver();
		Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, null);
		try {
			if (!cursor.moveToNext()) {
				// -1 means no row. The value is taken from the first column of the first row.
				return -1;
			}
			return cursor.getLong(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return -1;
	}

	public static long queryLong(Uri uri, String projection, String selection, String[] selectionArgs) {
		// Single-column form. The projection string can be an expression such as an aggregate.
		return queryLong(uri, new String[] { projection }, selection, selectionArgs);
	}

	public static String queryString(Uri uri, String[] projection, String selection, String[] selectionArgs) {
		ContentResolver contentResolver = BaseApplication.getAppContext().getContentResolver();
		Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, null);
		try {
			// null means no row, or a failure while reading.
			if (!cursor.moveToNext()) {
				return null;
			}
			return cursor.getString(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return null;
	}

	public static <E> int queryCont(Class<E> class1, String selection, String... selectionArgs) {
		// Counts matching rows with count(*) as the projection. A missing row or an error gives 0.
		return queryInt(Uri.parse(BaseApplication.PROVIDER_PREFIX + class1.getSimpleName()), new String[] { "count(*)" }, selection, selectionArgs);
	}

	public static int queryInt(Uri uri, String[] projection, String selection, String... selectionArgs) {
		ContentResolver cr = BaseApplication.getAppContext().getContentResolver();
		Cursor cursor = cr.query(uri, projection, selection, selectionArgs, null);
		try {
			if (!cursor.moveToNext()) {
				return 0;
			}
			return cursor.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return 0;
	}

	/*
	 * convert object to ContentValues
	 */
	public static ContentValues toContentValues(Object obj) {
		// The first entry is the class's simple name under the key TABLE_NAME, next to the field
		// columns.
		ContentValues cv = new ContentValues();
		cv.put("TABLE_NAME", obj.getClass().getSimpleName());
		Field[] fields = obj.getClass().getFields();
		for (Field f : fields) {
			// Skips static fields and any field whose name contains "_", so such fields are never
			// written even though convert can read them. Boolean values go in as Booleans, and
			// convert reads them back true only when the column holds 1.
			if (f.getName().indexOf("_") < 0 && !Modifier.isStatic(f.getModifiers())) {
				try {
					if (f.getType() == String.class) {
						cv.put(f.getName(), (String) f.get(obj));
					}
					if (f.getType() == int.class || f.getType() == Integer.class) {
						cv.put(f.getName(), (Integer) f.get(obj));
					}
					if (f.getType() == long.class || f.getType() == Long.class) {
						cv.put(f.getName(), (Long) f.get(obj));
					}
					if (f.getType() == boolean.class || f.getType() == Boolean.class) {
						cv.put(f.getName(), (Boolean) f.get(obj));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return cv;
	}

	public static void exec(String sql, Object... bindArgs) {
		Log.i(TAG, "exec sql:" + sql);
		// Runs on the writable database with the given bind arguments and returns no result.
		BaseApplication.dataHelper.getWritableDatabase().execSQL(sql, bindArgs);
	}

	private static SQLiteStatement getSQLiteStatement(String sql, Object... params) {
		SQLiteStatement st = BaseApplication.dataHelper.getReadableDatabase().compileStatement(sql);
		if (params != null) {
			// SQLite bind indexes start at 1, hence params[i - 1]. A null becomes NULL, Integer
			// and Long are bound as long, and values of any other type are not bound.
			for (int i = 1; i <= params.length; i++) {
				Object obj = params[i - 1];
				if (obj == null) {
					st.bindNull(i);
				} else if (obj instanceof String) {
					st.bindString(i, (String) obj);
				} else if (obj instanceof Long || obj instanceof Integer) {
					st.bindLong(i, ((Number) obj).longValue());
				}
			}
		}
		return st;
	}

	public static long simpleQueryForLong(String sql, Object... params) {
		SQLiteStatement st = getSQLiteStatement(sql, params);
		try {
			// Returns the first column of the first result row. The statement is closed even when
			// the query throws.
			return st.simpleQueryForLong();
		} finally {
			st.close();
		}
	}

	public static String simpleQueryForString(String sql, Object... params) {
		SQLiteStatement st = getSQLiteStatement(sql, params);
		try {
			return st.simpleQueryForString();
		} finally {
			st.close();
		}
	}
}
