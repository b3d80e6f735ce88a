/*
 * Writes strings into the app's default SharedPreferences; commit() stores each value
 * synchronously, so it is saved when savePreference returns.
 */
package me.ixvera.shanyu.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 存储用户的一些数据（应用默认的 SharedPreferences）
 */
public class IxveraPreferenceManager {
	private final SharedPreferences preferences;

	public IxveraPreferenceManager(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public void savePreference(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}
}
