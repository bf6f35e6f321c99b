/*
 * Stores the display and ad settings as typed getters and setters over one private
 * SharedPreferences file. A single shared instance is kept, tied to the application context. Every
 * setter writes through apply(), which updates the in-memory values at once and writes to disk in
 * the background. A read straight after a set therefore already sees the new value.
 */
package com.midanor.mydigitalclock.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

//Keeps the user's settings in SharedPreferences, so they survive a restart
public class SessionManager {

    /**
     * The file name and key strings together form the stored layout, so renaming any of them drops
     * values that were saved earlier.
     */
    private static final String PREFS_NAME = "MyDigitalClock";
    private static final String KEY_SHOW_ADS = "showAds";
    private static final String KEY_SHOW_24_HOURS = "show24Hours";
    private static final String KEY_SHOW_SECONDS = "showSeconds";
    private static final String KEY_TEXT_COLOR = "textColor";
    private static final String KEY_BACKGROUND_COLOR = "backgroundColor";

    /**
     * Shared instance, replaced whenever a caller's application context differs.
     */
    private static SessionManager instance;
    /**
     * Always the application context, never an activity, so a held instance does not keep an
     * activity alive.
     */
    private final Context application;
    private final SharedPreferences preferences;

    private SessionManager(Context application) {
        this.application = application;
        preferences = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    //One instance per application
    public static synchronized SessionManager getInstance(Context context) {
        // The contexts are compared by identity. A new application object, as each Robolectric
        // test creates, gets a fresh instance bound to its own preferences.
        if(instance == null || instance.application != context.getApplicationContext()) {
            instance = new SessionManager(context.getApplicationContext());
        }
        return instance;
    }

    public boolean getShowAds() {
        // Ads show until something stores false.
        return preferences.getBoolean(KEY_SHOW_ADS, true);
    }

    public void setShowAds(boolean showAds) {
        preferences.edit().putBoolean(KEY_SHOW_ADS, showAds).apply();
    }

    public boolean getShow24Hours() {
        // The clock defaults to 12-hour mode.
        return preferences.getBoolean(KEY_SHOW_24_HOURS, false);
    }

    public void setShow24Hours(boolean show24Hours) {
        preferences.edit().putBoolean(KEY_SHOW_24_HOURS, show24Hours).apply();
    }

    public boolean getShowSeconds() {
        // Seconds are hidden by default.
        return preferences.getBoolean(KEY_SHOW_SECONDS, false);
    }

    public void setShowSeconds(boolean showSeconds) {
        preferences.edit().putBoolean(KEY_SHOW_SECONDS, showSeconds).apply();
    }

    public int getTextColor() {
        // Defaults give white text on a black background.
        return preferences.getInt(KEY_TEXT_COLOR, Color.WHITE);
    }

    public void setTextColor(int textColor) {
        preferences.edit().putInt(KEY_TEXT_COLOR, textColor).apply();
    }

    public int getBackgroundColor() {
        return preferences.getInt(KEY_BACKGROUND_COLOR, Color.BLACK);
    }

    public void setBackgroundColor(int backgroundColor) {
        preferences.edit().putInt(KEY_BACKGROUND_COLOR, backgroundColor).apply();
    }
}
