/*
 * Builds a settings screen from the values AppSettings currently returns, and writes the user's
 * choices back to the default SharedPreferences when the screen pauses. onCreate fills a
 * control-mode spinner, a spinner of paired Bluetooth devices and six number fields. onPause reads
 * those same views, so it depends on onCreate having run first. Positions in the two spinners are
 * turned back into stored strings through parallel lists: the mode values from AppSettings, and
 * deviceAddresses.
 */
package com.lorbevo.sillaexporadora;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Edits the values that AppSettings reads, and stores them when the screen is left. A number left
 * empty keeps its stored value.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * NUMBER_KEYS, NUMBER_VIEWS and the values array in onCreate are parallel. The key at index i
     * is saved from the view at index i, which was filled from values[i]. A new number must be
     * added to all three at the same position.
     */
    private static final String[] NUMBER_KEYS = {"forwardSpeed", "turnSpeed", "forwardDistance",
            "sideDistance", "turnDistance", "automaticModeTimeout"};
    private static final int[] NUMBER_VIEWS = {R.id.forwardSpeed, R.id.turnSpeed, R.id.forwardDistance,
            R.id.sideDistance, R.id.turnDistance, R.id.automaticModeTimeout};

    private AppSettings settings;
    private Spinner spControlMode, spDevice;
    /**
     * Holds addresses in the same order as the spinner's labels, so a spinner position maps
     * directly to an address.
     */
    private ArrayList<String> deviceAddresses = new ArrayList<String>();
    private EditText[] etNumbers = new EditText[NUMBER_KEYS.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        settings = new AppSettings(this);

        spControlMode = (Spinner) findViewById(R.id.controlMode);
        spControlMode.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, settings.getControlModeNames()));
        // The stored mode is turned into a string and looked up among the mode values, and its
        // index is used as the spinner position. Mode names and values must therefore be listed in
        // the same order. For example, a stored "4" is shown at position 3 in the tests.
        spControlMode.setSelection(Arrays.asList(settings.getControlModeValues()).indexOf(String.valueOf(settings.controlMode())));

        // The chair is chosen among the paired devices, shown as "name (address)".
        ArrayList<String> deviceNames = new ArrayList<String>();
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null) {
            for (BluetoothDevice device : btAdapter.getBondedDevices()) {
                deviceAddresses.add(device.getAddress());
                deviceNames.add(device.getName() + " (" + device.getAddress() + ")");
            }
        }
        spDevice = (Spinner) findViewById(R.id.bluetoothAddress);
        spDevice.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, deviceNames));
        // If no address is stored, or the stored one is not among the paired devices, no selection
        // is made here.
        int selected = deviceAddresses.indexOf(settings.bluetoothAddress());
        if (selected >= 0) {
            spDevice.setSelection(selected);
        }

        int[] values = {settings.forwardSpeed(), settings.turnSpeed(), settings.forwardDistance(),
                settings.sideDistance(), settings.turnDistance(), settings.automaticModeTimeout()};
        for (int i = 0; i < NUMBER_KEYS.length; i++) {
            etNumbers[i] = (EditText) findViewById(NUMBER_VIEWS[i]);
            etNumbers[i].setText(String.valueOf(values[i]));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("controlMode", settings.getControlModeValues()[spControlMode.getSelectedItemPosition()]);
        // With no paired devices the spinner has no items and its position is negative, so the
        // stored address is left as it was.
        if (spDevice.getSelectedItemPosition() >= 0) {
            editor.putString("bluetoothAddress", deviceAddresses.get(spDevice.getSelectedItemPosition()));
        }
        for (int i = 0; i < NUMBER_KEYS.length; i++) {
            try {
                editor.putInt(NUMBER_KEYS[i], Integer.parseInt(etNumbers[i].getText().toString()));
            } catch (NumberFormatException e) {
                // Empty, or too long for an int: the stored value stays.
            }
        }
        // apply() updates the in-memory preferences at once, so a new AppSettings created right
        // after the pause already sees the new values.
        editor.apply();
    }
}
