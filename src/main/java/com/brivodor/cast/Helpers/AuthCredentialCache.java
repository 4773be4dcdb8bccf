/*
 * Keeps the API key and active user id as static state in one private shared preferences file.
 * Every method reads or writes the prefs set by init, so init has to run first. Each setter writes
 * synchronously with commit, and isLoggedIn treats a missing or empty key as logged out.
 */
package com.brivodor.cast.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Used for a persistent cache of authentication tokens
 */
public class AuthCredentialCache {
    /**
     * Shared by all callers and null until init is called.
     */
    protected static SharedPreferences prefs;
    protected static final String APIKEY_KEY = "auth";
    protected static final String USER_ID_KEY = "activeUserId";

    protected AuthCredentialCache() {

    }

    /**
     * Creates the prefs variable. Must be called before any other method of this class.
     */
    public static void init(Context context) {
        // UnreadChatCountCache opens the same file name, so both classes' keys live side by side
        // in one file.
        prefs = context.getSharedPreferences("com.brivodor.eventapp", Context.MODE_PRIVATE);
    }

    public static String getActiveUserId() {
        return prefs.getString(USER_ID_KEY, null);
    }

    public static void setActiveUserId(String userId) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(USER_ID_KEY, userId);
        prefsEditor.commit();
    }

    public static String getApiKey()  {
        return prefs.getString(APIKEY_KEY, null);
    }

    public static void setApiKey(String apikey) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(APIKEY_KEY, apikey);
        prefsEditor.commit();
    }

    public static void removeApiKey() {
        prefs.edit().remove(APIKEY_KEY).commit();
    }

    public static boolean isLoggedIn() {
        return getApiKey() != null && !getApiKey().isEmpty();
    }
}
