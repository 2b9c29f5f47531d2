/*
 * Reads and writes values in one private SharedPreferences file that every method opens through
 * getPrefs, and each write is committed synchronously. String accessors use the key text as given,
 * while int and boolean accessors take a string resource id and resolve it through the Context
 * first, so a value must be read with the same kind of key it was written with. Missing values
 * read as an empty string, zero or false unless a default is passed.
 */
package com.velvidor.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class Prefs {

	private static final boolean LOG = true;
	private static final String PREFS_FILENAME = "Annabel";
	private static final String TAG = Prefs.class.getSimpleName();	
	
	
	public static String getString(Context context, String key){
		SharedPreferences settings = getPrefs(context);
		// An absent key yields "", never null.
		return settings.getString(key, "");
	}


	public static int getInt(Context context, int key){
		SharedPreferences settings = getPrefs(context);
		String preferenceKey = context.getString(key);
		return settings.getInt(preferenceKey, 0);
	}
	
	
	public static boolean getBoolean(Context context, int key){
		// Same as the three-argument form with false as the fallback.
		return getBoolean(context, key, false);
	}
	
	
	public static boolean getBoolean(Context context, int key, boolean defaultValue){
		SharedPreferences settings = getPrefs(context);
		String preferenceKey = context.getString(key);
		return settings.getBoolean(preferenceKey, defaultValue);
	}
	
	
	
	
	public static void setString(Context context, String key, String value){
		SharedPreferences settings = getPrefs(context);
		
		/* Log if need be */
		if( LOG ){
			Log.d(TAG, "Setting prefs: " + key + " => " + value);
		}
		
		// Write the settings
		settings.edit().putString(key, value).commit();
	}
	
	
	public static void setInt(Context context, int key, int value){
		SharedPreferences settings = getPrefs(context);
		String preferenceKey = context.getString(key);
		
		/* Log if need be */
		if( LOG ){
			Log.d(TAG, "Setting prefs: " + preferenceKey + " => " + value);
		}
		
		// Write the settings
		settings.edit().putInt(preferenceKey, value).commit();
	}
	
	
	public static void setBoolean(Context context, int key, boolean value){
		SharedPreferences settings = getPrefs(context);
		String preferenceKey = context.getString(key);
		
		/* Log if need be */
		if( LOG ){
			Log.d(TAG, "Setting prefs: " + preferenceKey + " => " + value);
		}
		
		// Write the settings
		settings.edit().putBoolean(preferenceKey, value).commit();
	}
	
	
	// Private helper to get our prefs
	private static SharedPreferences getPrefs( Context context  ){
		// MODE_PRIVATE keeps the file readable only by this app; every accessor shares this one
		// file.
		return context.getSharedPreferences( PREFS_FILENAME, Context.MODE_PRIVATE );
	}
	
}
