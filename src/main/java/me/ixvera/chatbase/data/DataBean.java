/*
 * Base for rows stored through the app's content provider, where the table URI is PROVIDER_PREFIX
 * plus the subclass's simple name. Rows are addressed by _id when it is positive. Otherwise update
 * falls back to the public fields named by dbUnique, which subclasses override.
 */
package me.ixvera.chatbase.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import java.lang.reflect.Field;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.utils.DataUtils;

public abstract class DataBean {
	public long _id; // 一条记录的id

	/**
	 * 根据id删除
	 * 
	 * @return 删除的行数，0：没有删除
	 */
	public int delete() {
		int delete = 0;
		// Only a positive _id deletes anything, and the row URI is notified only when the provider
		// reports a nonzero count.
		if (_id > 0) {
			Uri uri = Uri.parse(BaseApplication.PROVIDER_PREFIX + this.getClass().getSimpleName());
			ContentResolver cr = BaseApplication.getAppContext().getContentResolver();

			delete = cr.delete(uri, "_id=" + _id, null);

			if (delete != 0) {
				Uri rowUri = ContentUris.appendId(uri.buildUpon(), _id).build();
				cr.notifyChange(rowUri, null);
			}
		}

		return delete;
	}

	/**
	 * 一般的情况下，根据id来更新
	 * 没有id时，根据dbUnique()给出的字段来更新
	 */
	public void update() {
		 Uri uri = Uri.parse(BaseApplication.PROVIDER_PREFIX
		 + this.getClass().getSimpleName());
		 ContentResolver cr =
		 BaseApplication.getAppContext().getContentResolver();
		 ContentValues cv = DataUtils.toContentValues(this);

		 // The _id is also put into the values; the provider's baseUpdateNotifyChange reads an _id
		 // from the values to notify the row URI.
		 if (_id > 0) {
			 cv.put("_id", _id);
			 cr.update(uri, cv, "_id=" + this._id, null);
		 } else {
		 String[] uni = dbUnique();
		 if (uni != null && uni.length >= 1) {
		 String[] params = new String[uni.length];
		 StringBuffer sql = new StringBuffer();
		 // Builds a clause such as userId=? and a=?, taking each argument from the public field of
		 // the same name by reflection. A null or unreadable field leaves its argument null.
		 for (int i = 0; i < uni.length; i++) {
		 if (sql.length() > 0) sql.append(" and ");
		 sql.append(uni[i]).append("=?");
		 Field[] fs = getClass().getFields();
		 for (Field f : fs) {
		 if (f.getName().equals(uni[i])) {
		 try {
		 Object obj = f.get(this);
		 if (obj != null) {
		 params[i] = obj.toString();
		 }
		 } catch (Exception e) {
		 e.printStackTrace();
		 }
		 }
		 }
		 }
		 cr.update(uri, cv, sql.toString(), params);
		 } else {
		 Log.e(getClass().getSimpleName(), "修改出错了，没有设置条件");
		 }
		 }
	}

	/**
	 * 有条件时根据条件来更新，否则根据id来更新
	 */
	public void update(String where, String... vals) {
		ContentResolver cr = BaseApplication.getAppContext().getContentResolver();
		ContentValues cv = DataUtils.toContentValues(this);
		// An explicit where clause takes precedence over _id.
		if (where != null) {
			cr.update(Uri.parse(BaseApplication.PROVIDER_PREFIX + this.getClass().getSimpleName()), cv, where, vals);
		} else if (_id > 0) {
			cv.put("_id", _id);
			cr.update(Uri.parse(BaseApplication.PROVIDER_PREFIX + this.getClass().getSimpleName()), cv, "_id=" + this._id,
					null);
		} else {
			Log.e(getClass().getSimpleName(), "修改出错了，没有设置条件");
		}
	}

	/**
	 * 增加一条数据
	 */
	public void insert() {
		Uri uri = Uri.parse(BaseApplication.PROVIDER_PREFIX + this.getClass().getSimpleName());
		DataUtils.insert(this, uri);
	}

	/**
	 * 有时候不会用_id来作修改，或者查询一个对象
	 * 
	 * @return
	 */
	public String[] dbUnique() {
		return null;
	}

}
