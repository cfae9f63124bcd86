/*
 * Typed read access to the default SharedPreferences, where each value falls back to a resource
 * default when its key is absent. Values are read on every call, so changes saved elsewhere show
 * up on the next call.
 */
package com.lorbevo.sillaexporadora;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppSettings {

    /**
     * controlMode() returns whatever integer is stored; these constants name the values 1 to 4.
     */
    public static final int CONTROL_MODE_MANUAL = 1;
    public static final int CONTROL_MODE_AUTO_KEEP_BUTTON_DOWN = 2;
    public static final int CONTROL_MODE_AUTO_SINGLE_BUTTON_CLICK = 3;
    public static final int CONTROL_MODE_AUTO_SINGLE_BUTTON_CLICK_TIMEOUT = 4;

    private Context context;
    private SharedPreferences sharedPrefs;

    public AppSettings(Context c) {
        this.context = c;
        this.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    public int controlMode() {
        // The mode is stored as a string and parsed, and the default is the first entry of
        // controlModeValues. A stored value that is not a number makes Integer.valueOf throw
        // NumberFormatException.
        return Integer.valueOf(sharedPrefs.getString("controlMode", context.getResources().getStringArray(R.array.controlModeValues)[0]));
    }

    public String bluetoothAddress() {
        // Null until a device has been chosen; MainActivity refuses to start the service in that
        // case.
        return sharedPrefs.getString("bluetoothAddress", null);
    }

    public int automaticModeTimeout() {
        // Read with getInt, so a value stored under this key with another type makes getInt throw
        // ClassCastException.
        return sharedPrefs.getInt("automaticModeTimeout", context.getResources().getInteger(R.integer.default_automatic_mode_timeout));
    }

    public int forwardSpeed() {
        return sharedPrefs.getInt("forwardSpeed", context.getResources().getInteger(R.integer.default_forward_speed));
    }

    public int turnSpeed() {
        return sharedPrefs.getInt("turnSpeed", context.getResources().getInteger(R.integer.default_turn_speed));
    }

    public int forwardDistance() {
        return sharedPrefs.getInt("forwardDistance", context.getResources().getInteger(R.integer.default_forward_distance));
    }

    public int sideDistance() {
        return sharedPrefs.getInt("sideDistance", context.getResources().getInteger(R.integer.default_side_distance));
    }

    public int turnDistance() {
        return sharedPrefs.getInt("turnDistance", context.getResources().getInteger(R.integer.default_turn_distance));
    }

    public String[] getControlModeNames() {
        return  context.getResources().getStringArray(R.array.controlModeNames);
    }

    public String[] getControlModeValues() {
        return  context.getResources().getStringArray(R.array.controlModeValues);
    }

}
