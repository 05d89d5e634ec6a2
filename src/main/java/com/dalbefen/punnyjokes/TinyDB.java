package com.dalbefen.punnyjokes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Small store over the app's default SharedPreferences.
public class TinyDB {

    /**
     * Joins list items; an item that itself holds this character reads back as two.
     */
    private static final String LIST_SEPARATOR = "\u241E";

    private final SharedPreferences preferences;

    public TinyDB(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // A missing key reads as false.
    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        // apply writes to disk later; readers of the same preferences see the value at once.
        preferences.edit().putBoolean(key, value).apply();
    }

    // A list keeps its order; a missing key reads as an empty list.
    public ArrayList<String> getListString(String key) {
        String list = preferences.getString(key, "");
        // A list of one empty string is stored as "" and reads back as an empty list.
        return list.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(list.split(LIST_SEPARATOR)));
    }

    public void putListString(String key, List<String> list) {
        preferences.edit().putString(key, String.join(LIST_SEPARATOR, list)).apply();
    }
}
