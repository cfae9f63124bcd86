/*
 * Main screen for driving the chair. It starts or stops MainService from the menu based on the
 * static MainService.status, and passes the settings as a config string along with the Bluetooth
 * address. Local broadcasts update the screen: SERVICE_STATUS_CHANGED refreshes the subtitle and
 * menu, and UPDATE_LOG_UI either updates four sensor readouts or adds a line to the log on the
 * debug page. Touches on the direction buttons become CHAIR_* broadcasts for the service. updateUI
 * runs at each lifecycle step so the screen catches up with the current status.
 */
package com.lorbevo.sillaexporadora;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MainActivity extends AppCompatActivity implements View.OnTouchListener {

    /**
     * Since addLog trims when the size reaches this value, the log keeps at most 49 lines.
     */
    private final int MAX_LOG_BUFFER = 50;

    private MainPagerAdapter mainPagerAdapter;
    private Toolbar toolbar;
    private Menu activityMenu = null;
    private Calendar calendar;
    private String TAG = "MainActivity";
    /**
     * Newest entry first: addLog inserts at index 0.
     */
    private ArrayList<String> logBuffer = new ArrayList<String>(MAX_LOG_BUFFER);
    private TextView tvRCSensor, tvRFSensor, tvLCSensor, tvLFSensor;
    private AppSettings settings;
    private String[] statusDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        calendar = Calendar.getInstance();
        statusDesc = getResources().getStringArray(R.array.service_status);
        settings = new AppSettings(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        mainPagerAdapter = new MainPagerAdapter(this, this);
        viewPager.setAdapter(mainPagerAdapter);

        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);

        tvRCSensor = (TextView) findViewById(R.id.textRightCornerSensor);
        tvRFSensor = (TextView) findViewById(R.id.textRightFrontSensor);
        tvLFSensor = (TextView) findViewById(R.id.textLeftFrontSensor);
        tvLCSensor = (TextView) findViewById(R.id.textLeftCornerSensor);

        // Registered in onCreate and removed in onDestroy, so broadcasts are also handled while
        // the activity is paused or stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, new IntentFilter(AppIntent.SERVICE_STATUS_CHANGED));
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, new IntentFilter(AppIntent.UPDATE_LOG_UI));
        // The menu is not built yet here, so this only stops the service on a disconnected or
        // failed status and renders the log.
        updateUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Kept so processServiceStatusChange can change items later; updateUI below applies the
        // current status to them.
        activityMenu = menu;

        activityMenu.findItem(R.id.action_play).setEnabled(true);
        activityMenu.findItem(R.id.action_settings).setEnabled(true);
        activityMenu.findItem(R.id.action_deletelog).setEnabled(true);

        updateUI();

        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        updateUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        updateUI();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
    }

    private void setSubtitle(String t, int c) {
        toolbar.setSubtitle(t);
        toolbar.setSubtitleTextColor(c);
    }

    private void addLog(String t) {
        long date = System.currentTimeMillis();
        // Example: "[03:07:09:042] text". hh is the 12-hour clock and SSS is milliseconds.
        SimpleDateFormat tformat = new SimpleDateFormat("hh:mm:ss:SSS");
        String dateString = tformat.format(date);

        logBuffer.add(0, "[" + dateString + "] " + t);
        // With 50 entries after the insert, the oldest one at index 49 is dropped.
        if (logBuffer.size() == MAX_LOG_BUFFER) {
            logBuffer.remove(MAX_LOG_BUFFER - 1);
        }

        updateLogView();
    }

    private void updateLogView() {
        StringBuilder sb = new StringBuilder();
        for (String s: logBuffer) {
            sb.append(s);
            sb.append("\n");
        }

        // Rewrites the whole text each time; the adapter ignores it until the debug page exists.
        mainPagerAdapter.setLogText(sb.toString());
    }

    private void updateSensorInfo(TextView tvSensor, Integer v, Integer warning) {
        // Example: v=12 with warning=30 is shown red, and v=30 is shown black.
        if (v<warning) {
            tvSensor.setTextColor(Color.RED);
        }
        else {
            tvSensor.setTextColor(Color.BLACK);
        }
        tvSensor.setText(v.toString());
    }

    private void updateUI() {

        processServiceStatusChange();
        updateLogView();

    }

    private final BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(AppIntent.SERVICE_STATUS_CHANGED)) {
                processServiceStatusChange();
            }

            if (action.equals(AppIntent.UPDATE_LOG_UI)) {

                String logdata = intent.getStringExtra("logdata");
                processUpdateLog(logdata);

            }
        }
    };

    /**
     * Example: "sensors=;12;30;0x1F;7" gives t = ["", "12", "30", "0x1F", "7"]. Integer.decode
     * also accepts hex, so 0x1F becomes 31.
     */
    private void processUpdateLog(String logdata) {

        if (logdata != null) {
            if (logdata.contains("sensors=")) {

                String[] s = logdata.split("sensors=");
                String[] t = s[1].split(";");

                // All four readouts are compared with the same sideDistance threshold.
                updateSensorInfo(tvRCSensor, Integer.decode(t[1]), settings.sideDistance());
                updateSensorInfo(tvRFSensor, Integer.decode(t[2]), settings.sideDistance());
                updateSensorInfo(tvLFSensor, Integer.decode(t[3]), settings.sideDistance());
                updateSensorInfo(tvLCSensor, Integer.decode(t[4]), settings.sideDistance());
            }
            else if (logdata.contains("log=")) {

                // l[1] is the text between the first "log=" and any later "log=".
                String[] l = logdata.split("log=");
                addLog(l[1]);

            }
        }

    }

    private void processServiceStatusChange() {

        // Stops the service on every call while the status is disconnected or failed, including
        // calls from updateUI; stopService on a service that is not running does nothing.
        if (MainService.status == MainService.STATUS_DISCONNECTED || MainService.status == MainService.STATUS_CONNECTION_FAILED) {
            stopMainService();
        }

        if (activityMenu != null) {

            // The status value is used as an index into the service_status array, so every status
            // needs an entry there.
            setSubtitle(statusDesc[MainService.status], getResources().getColor(R.color.colorStatus));

            // Play is disabled in any other status, for example while connecting.
            activityMenu.findItem(R.id.action_play).setEnabled((MainService.status == MainService.STATUS_DISCONNECTED) || (MainService.status == MainService.STATUS_CONNECTION_FAILED) || (MainService.status == MainService.STATUS_CONNECTED));

            // Settings can only be opened while no link is up.
            activityMenu.findItem(R.id.action_settings).setEnabled((MainService.status == MainService.STATUS_DISCONNECTED) || (MainService.status == MainService.STATUS_CONNECTION_FAILED));

            if (MainService.status == MainService.STATUS_CONNECTED) {
                activityMenu.findItem(R.id.action_play).setIcon(R.drawable.ic_stop_white_24dp);
                activityMenu.findItem(R.id.action_play).setTitle(R.string.disconnectfromchair);
            }
            else {
                activityMenu.findItem(R.id.action_play).setIcon(R.drawable.ic_play_white_24dp);
                activityMenu.findItem(R.id.action_play).setTitle(R.string.connectwithchair);
            }

            if (MainService.status == MainService.STATUS_CONNECTION_FAILED) {
                stopService(new Intent(this, MainService.class));
            }

        }

    }

    private void sendServiceIntent(String s) {
        Intent it = new Intent(s);
        LocalBroadcastManager.getInstance(this).sendBroadcast(it);
    }

    private String getConfigurationAsString() {

        String cfg = new String();

        // Example: speeds 50 and 30, distances 40, 25 and 35, timeout 5 and mode 1 give
        // "50;30;40;25;35;5;1".
        cfg += settings.forwardSpeed() + ";";
        cfg += settings.turnSpeed()+ ";";
        cfg += settings.forwardDistance() + ";";
        cfg += settings.sideDistance() + ";";
        cfg += settings.turnDistance() + ";";
        cfg += settings.automaticModeTimeout() + ";";
        cfg += settings.controlMode();

        return cfg;

    }

    private void stopMainService() {
        stopService(new Intent(MainActivity.this, MainService.class));
    }

    private void startMainService() {
        // The log is cleared before each new session.
        logBuffer.clear();
        updateLogView();
        Intent it = new Intent(MainActivity.this, MainService.class);
        it.putExtra("config", getConfigurationAsString());
        it.putExtra("btaddress", settings.bluetoothAddress());
        startService(it);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_play:
                Log.w(TAG, "Start service");
                // In any other status, such as connecting, the play item does nothing.
                if (MainService.status == MainService.STATUS_CONNECTION_FAILED || MainService.status == MainService.STATUS_DISCONNECTED) {
                    if (settings.bluetoothAddress() != null) {
                        startMainService();
                    }
                    else {
                        new AlertDialog.Builder(this).setTitle("Información").setMessage("Debe indicar en ajustes el dispostivo bluetooth de la silla").setPositiveButton(android.R.string.ok, null).setIcon(android.R.drawable.ic_dialog_alert).show();
                    }
                }
                else if (MainService.status == MainService.STATUS_CONNECTED) {
                    stopMainService();
                }

                break;
            case R.id.action_deletelog:
                logBuffer.clear();
                updateLogView();
                break;
            case R.id.action_settings:
                Intent i = new Intent(this, SettingsActivity.class);
                startActivity(i);
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // buttonlock also gets this listener but has no case here, so pressing it sends nothing.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            switch (v.getId()) {
                case R.id.buttonup:
                    sendServiceIntent(AppIntent.CHAIR_FORWARD);
                    break;
                case R.id.buttondown:
                    sendServiceIntent(AppIntent.CHAIR_BACKWARD);
                    break;
                case R.id.buttonleft:
                    sendServiceIntent(AppIntent.CHAIR_LEFT);
                    break;
                case R.id.buttonright:
                    sendServiceIntent(AppIntent.CHAIR_RIGHT);
                    break;
            }

        }
        // An ACTION_UP from any wired button sends STOP, so the chair moves while a button is held
        // and stops on release.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            sendServiceIntent(AppIntent.CHAIR_STOP);
        }
        // Returns false so the event is not consumed and the button's own handling, such as its
        // pressed state, still runs.
        return false;
    }
}
