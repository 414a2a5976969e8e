/*
 * Persists login state in two stores: token and object id go through SharedPreferencesHelper,
 * while username and the anonymous flag use the default SharedPreferences. init(Context) must be
 * called first, because every accessor dereferences fields that only it assigns. Protected helpers
 * convert lists to and from single strings joined with "###", so subclasses can store them as one
 * value.
 */
package com.evnotra.oto.leveraged.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

public class AMSharedPreferencesStorage {
    protected Context mContext;
    protected SharedPreferences mSharedPreferences;
    protected SharedPreferencesHelper appSharedPrefs;

    protected final String ARRAY_SEPARATOR = "###";

    public void init(Context context) {
        mContext = context;
        appSharedPrefs = new SharedPreferencesHelper(context);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setLoginToken(String token) {
        appSharedPrefs.saveData("login_token", token);
    }

    public String getLoginToken() {
        return appSharedPrefs.getData("login_token", null);
    }

    /**
     * This needs a stored token, because getLoginToken returns null when none exists and getBytes
     * would then throw. Android Base64 inserts line breaks by default, and replace strips them so
     * the result fits on one line.
     */
    public String getEncodedToken() {
        return new String(Base64.encode(getLoginToken().getBytes(), Base64.URL_SAFE)).replace("\n", "");
    }

    public void setLoginUsername(String username) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("login_username", username);
        // apply() returns before the write reaches disk; a read through the same SharedPreferences
        // still sees the new value at once.
        editor.apply();
    }

    public String getLoginUsername() {
        return mSharedPreferences.getString("login_username", null);
    }

    public void setLoginUserObjectId(String id) {
        appSharedPrefs.saveData("login_user_objectid", id);
    }

    public String getLoginUserObjectId() {
        return appSharedPrefs.getData("login_user_objectid", null);
    }

    public void setLoginUserAnonymous(boolean anon) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("login_user_anonymous", anon);
        editor.apply();
    }

    public boolean getLoginUserAnonymous() {
        return mSharedPreferences.getBoolean("login_user_anonymous", false);
    }

    /**
     * Every element is followed by the separator, and the last one is then cut off: [1, 2, 3]
     * gives "1###2###3", and an empty list gives "".
     */
    protected String stringFromIntegerArray(List<Integer> list) {
        StringBuilder stringBuilder = new StringBuilder();
        for (Integer integer : list) {
            stringBuilder.append(integer);
            stringBuilder.append(ARRAY_SEPARATOR);
        }

        if (stringBuilder.length() > 0) {
            stringBuilder.delete(stringBuilder.length() - ARRAY_SEPARATOR.length(), stringBuilder.length());
        }

        return stringBuilder.toString();
    }

    /**
     * Each unparsable segment becomes 0, so "1###x###3" gives [1, 0, 3]. An empty string splits
     * into one empty segment, so "" yields [0] rather than an empty list. A null argument throws.
     */
    protected List<Integer> integerArrayFromString(String string) {
        List<Integer> integerList = new ArrayList<>();
        String[] strings = string.split(java.util.regex.Pattern.quote(ARRAY_SEPARATOR));

        for (String s : strings) {
            try {
                integerList.add(Integer.parseInt(s));
            } catch (Exception e) {
                e.printStackTrace();
                integerList.add(0);
            }
        }

        return integerList;
    }

    /**
     * Null and empty elements are skipped, so ["a", "", "b"] gives "a###b". An element that itself
     * contains "###" would come back as several elements.
     */
    protected String stringFromStringArray(List<String> list) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String string : list) {
            if (!TextUtils.isEmpty(string)) {
                stringBuilder.append(string);
                stringBuilder.append(ARRAY_SEPARATOR);
            }
        }

        if (stringBuilder.length() > 0) {
            stringBuilder.delete(stringBuilder.length() - ARRAY_SEPARATOR.length(), stringBuilder.length());
        }

        return stringBuilder.toString();
    }

    /**
     * Empty segments are dropped, so "" yields an empty list and "a###b" yields ["a", "b"].
     */
    protected List<String> stringArrayFromString(String string) {
        List<String> stringList = new ArrayList<>();
        String[] strings = string.split(java.util.regex.Pattern.quote(ARRAY_SEPARATOR));

        for (String s : strings) {
            if (!TextUtils.isEmpty(s)) {
                stringList.add(s);
            }
        }

        return stringList;
    }
}
