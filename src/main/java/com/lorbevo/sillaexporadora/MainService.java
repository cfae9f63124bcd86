/*
 * Runs as an Android foreground service that keeps a Bluetooth link to an Arduino through
 * ArduinoBT and turns local broadcasts into one-character commands. onStartCommand reads the
 * Bluetooth address and a config string from the start intent and starts connecting.
 * mArduinoReceiver tracks the link in the static status field, refreshes the ongoing notification
 * and sends the config once connected. mReceiver maps chair and button actions to command flags.
 * sendDataToArduino forwards these only while the status is STATUS_CONNECTED. onDestroy
 * disconnects, unregisters both receivers and removes the notification.
 */
package com.lorbevo.sillaexporadora;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.lorbevo.arduino.ArduinoBT;

public class MainService extends Service {

    private String TAG = "MainService";

    private static final int NOTIFY_ID = 246329;
    private NotificationManager notifyManager;
    private Notification notification;
    private PendingIntent launchIntent;
    /**
     * Indexed by the STATUS_ constants, so the service_status array must list its descriptions in
     * that same order; index 1 and index 3 are read here.
     */
    private String[] statusDesc;

    private ArduinoBT arduinoBT;
    private SharedPreferences sharedPrefs;
    private String configString = "";

    /**
     * Public and static so other classes can read the state after SERVICE_STATUS_CHANGED, because
     * that broadcast carries no extras.
     */
    public static int status = MainService.STATUS_DISCONNECTED;

    public static final int STATUS_DISCONNECTED = 0;
    public static final int STATUS_CONNECTING = 1;
    public static final int STATUS_CONNECTION_FAILED = 2;
    public static final int STATUS_CONNECTED = 3;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Loaded before any notification text is looked up by status index.
        statusDesc = getResources().getStringArray(R.array.service_status);
        initNotificationManager();
        // The same NOTIFY_ID is reused by later notify calls, so they replace this notification's
        // text instead of adding new notifications.
        startForeground(NOTIFY_ID, getNotification("Silla exploradora"));

        // One receiver is registered under several filters; the single unregisterReceiver call in
        // onDestroy removes every one of these registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(mArduinoReceiver, new IntentFilter(ArduinoBT.ARDUINO_CONNECTED));
        LocalBroadcastManager.getInstance(this).registerReceiver(mArduinoReceiver, new IntentFilter(ArduinoBT.ARDUINO_CONNECTING));
        LocalBroadcastManager.getInstance(this).registerReceiver(mArduinoReceiver, new IntentFilter(ArduinoBT.ARDUINO_CONNECTION_FAILED));
        LocalBroadcastManager.getInstance(this).registerReceiver(mArduinoReceiver, new IntentFilter(ArduinoBT.ARDUINO_DATA_RECEIVED));
        LocalBroadcastManager.getInstance(this).registerReceiver(mArduinoReceiver, new IntentFilter(ArduinoBT.ARDUINO_DISCONNECTED));

        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(AppIntent.CHAIR_FORWARD));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(AppIntent.CHAIR_BACKWARD));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(AppIntent.CHAIR_LEFT));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(AppIntent.CHAIR_RIGHT));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(AppIntent.CHAIR_STOP));

        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(AppIntent.BUTTON_FORWARD_DOWN));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(AppIntent.BUTTON_FORWARD_UP));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        arduinoBT.disconnect();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mArduinoReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);

        cancelNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        configString = intent.getStringExtra("config");
        // Each start command creates a fresh ArduinoBT for the given address; the connection
        // result arrives later as a broadcast handled by mArduinoReceiver.
        arduinoBT = new ArduinoBT(this, intent.getStringExtra("btaddress"));
        arduinoBT.connect();

        // The system restarts the service after killing it, with the same intent.
        return START_REDELIVER_INTENT;
    }

    private final BroadcastReceiver mArduinoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(ArduinoBT.ARDUINO_CONNECTING)) {
                status = STATUS_CONNECTING;
                sendServiceStatusChangedIntent();
                notifyManager.notify(NOTIFY_ID, getNotification(statusDesc[status]));
            }

            // The status is set to STATUS_CONNECTED before sendConfiguration runs, because
            // sendDataToArduino drops anything sent while the service is not connected.
            if (action.equals(ArduinoBT.ARDUINO_CONNECTED)) {
                status = STATUS_CONNECTED;
                sendServiceStatusChangedIntent();
                notifyManager.notify(NOTIFY_ID, getNotification(statusDesc[status]));
                sendConfiguration();
            }

            // The failed and disconnected states only broadcast the change; the notification keeps
            // showing the last text set.
            if (action.equals(ArduinoBT.ARDUINO_CONNECTION_FAILED)) {
                status = STATUS_CONNECTION_FAILED;
                sendServiceStatusChangedIntent();
            }

            if (action.equals(ArduinoBT.ARDUINO_DISCONNECTED)) {
                status = STATUS_DISCONNECTED;
                sendServiceStatusChangedIntent();
            }

            if (action.equals(ArduinoBT.ARDUINO_DATA_RECEIVED)) {
                String dataReceived = intent.getStringExtra(ArduinoBT.EXTRA_DATA);

                // Received data without the EXTRA_DATA extra is not forwarded to the log.
                if (dataReceived != null) sendUpdateLogUIIntent(dataReceived);
            }
        }

    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Chair commands map to single flags, F, B, L, R and S, with an empty payload, and
            // each is also logged with a "log=SERV:" prefix. The button flags Y and Z further down
            // are sent without logging.
            if (action.equals(AppIntent.CHAIR_FORWARD)) {
                sendDataToArduino('F', "");
                sendUpdateLogUIIntent("log=SERV: CHAIR_FORWARD");
            }

            if (action.equals(AppIntent.CHAIR_BACKWARD)) {
                sendDataToArduino('B', "");
                sendUpdateLogUIIntent("log=SERV: CHAIR_BACKWARD");
            }

            if (action.equals(AppIntent.CHAIR_LEFT)) {
                sendDataToArduino('L', "");
                sendUpdateLogUIIntent("log=SERV: CHAIR_LEFT");
            }

            if (action.equals(AppIntent.CHAIR_RIGHT)) {
                sendDataToArduino('R', "");
                sendUpdateLogUIIntent("log=SERV: CHAIR_RIGHT");
            }

            if (action.equals(AppIntent.CHAIR_STOP)) {
                sendDataToArduino('S', "");
                sendUpdateLogUIIntent("log=SERV: CHAIR_STOP");
            }

            if (action.equals(AppIntent.BUTTON_FORWARD_DOWN)) {
                sendDataToArduino('Y', "");
            }

            if (action.equals(AppIntent.BUTTON_FORWARD_UP)) {
                sendDataToArduino('Z', "");
            }
        }

    };

    private void initNotificationManager() {
        notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // FLAG_ACTIVITY_SINGLE_TOP reuses MainActivity when it is already on top instead of
        // stacking a new copy when the notification is tapped.
        launchIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                0);
    }

    /**
     * launchIntent must already be set by initNotificationManager, which onCreate runs before
     * startForeground, or tapping the notification opens nothing.
     */
    private Notification getNotification(String text)
    {
        Notification.Builder builder = new Notification.Builder(this);
        builder.setAutoCancel(false);
        builder.setTicker("Silla Exploradora");
        builder.setContentTitle("Silla Exploradora");
        builder.setContentText(text);
        builder.setSmallIcon(R.drawable.ic_settings_white_24dp);
        builder.setContentIntent(launchIntent);
        // An ongoing notification with auto-cancel off cannot be swiped away; it stays until
        // cancelNotification runs in onDestroy.
        builder.setOngoing(true);
        builder.setNumber(100);

        return builder.build();
    }

    private void cancelNotification() {
        notifyManager.cancel(NOTIFY_ID);
    }

    private void sendServiceStatusChangedIntent() {
        // Only the action is sent, so listeners read MainService.status to learn the new state.
        Intent it = new Intent(AppIntent.SERVICE_STATUS_CHANGED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(it);
    }

    private void sendUpdateLogUIIntent(String logdata) {
        Intent it = new Intent(AppIntent.UPDATE_LOG_UI);
        it.putExtra("logdata", logdata);
        LocalBroadcastManager.getInstance(this).sendBroadcast(it);
    }

    private void sendConfiguration() {
        // The config text comes from the start intent's "config" extra and is sent with the flag
        // C.
        sendDataToArduino('C', configString);
    }

    /**
     * Blocks the calling thread. LocalBroadcastManager delivers on the main thread, so each
     * command pauses the main thread for this long. If the thread is interrupted, the sleep ends
     * early and the stack trace is printed.
     */
    private void doSleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch(InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void sendDataToArduino(char flag, String data) {
        // Commands issued while not connected are dropped, not queued. After a send, the 150 ms
        // pause keeps consecutive commands at least that far apart.
        if (status == STATUS_CONNECTED) {
            arduinoBT.sendData(flag, data);
            doSleep(150);
        }
    }

}
