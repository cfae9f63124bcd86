/*
 * Robolectric tests that drive MainActivity, MainService and SettingsActivity together. setUp
 * clears static state that tests would otherwise share: the service status and the
 * LocalBroadcastManager singleton. It also obtains the shadowed socket that the app will connect
 * through. The helpers work in layers: open and click drive the UI, play and stopRequestedService
 * start and destroy the service on the system's behalf, sent drains what the app wrote, and
 * chairSends feeds frames the other way. Most tests follow the same order: choose a chair, open
 * the activity, play to a status, then inspect the toolbar, the menu, the log or the bytes on the
 * socket.
 */
package com.lorbevo.sillaexporadora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * Drives the app as a user does: menu items, touches on the control buttons, and frames from the
 * chair through the Bluetooth socket that Robolectric's shadows hand to ArduinoBT. The test plays
 * the system's part for the service: it creates MainService when the activity starts it, and
 * destroys it when the activity stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Used both as the address stored in preferences and as the remote device whose socket is
     * shadowed.
     */
    static final String CHAIR = "00:11:22:33:44:55";
    /**
     * Closes every frame the app writes and every frame the chair sends in these tests.
     */
    static final char END = (char) 0x13;

    Application app;
    MainActivity activity;
    ServiceController<MainService> service;
    BluetoothSocket socket;

    @Before
    public void setUp() throws Exception {
        // status is static, so a value left by an earlier test would otherwise decide where play's
        // waitFor starts.
        MainService.status = MainService.STATUS_DISCONNECTED;
        // Clearing the support library's private singleton gives each test a new
        // LocalBroadcastManager. Receivers registered by an earlier test's activity then cannot
        // react to this test's broadcasts.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // ShadowBluetoothDevice hands this same socket to ArduinoBT.
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(CHAIR)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    MainActivity open() {
        // setupActivity runs create, start and resume. idle then runs whatever those steps posted
        // to the main looper.
        activity = Robolectric.setupActivity(MainActivity.class);
        idle();
        return activity;
    }

    Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    void click(int itemId) {
        // Goes through the menu as a tap would, reaching the activity's item handling; flag 0
        // requests no special behaviour.
        menu().performIdentifierAction(itemId, 0);
        idle();
    }

    String subtitle() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getSubtitle().toString();
    }

    String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    void idle() {
        // Runs only the tasks already queued on the main looper; work on the app's own threads is
        // not advanced by this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the app's threads have made the condition true. */
    void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives a 5 second deadline. Each round sleeps 10 ms so the app's threads can progress,
        // then idles the looper so the UI updates they posted get applied.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * Presses play, plays the system by starting the service that the activity asked for, and waits
     * for the status. Stops recorded before (the activity stops the service while disconnected) are
     * dropped, so stopRequestedService sees only later ones.
     */
    void play(int status) throws Exception {
        // Drains every stop recorded so far; the loop body is empty on purpose.
        while (shadowOf(app).getNextStoppedService() != null) { }
        click(R.id.action_play);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("MainService not started", started);
        // Creates the service with the exact intent the activity started, then delivers one start
        // command with flags 0 and startId 1.
        service = Robolectric.buildService(MainService.class, started).create().startCommand(0, 1);
        waitFor(() -> MainService.status == status);
    }

    /** Plays the system: destroys the service once the activity has stopped it. */
    void stopRequestedService() {
        // A null here means the activity never called stopService, so the test fails before
        // destroying anything.
        assertNotNull("MainService not stopped", shadowOf(app).getNextStoppedService());
        service.destroy();
        idle();
    }

    void chooseChair() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("bluetoothAddress", CHAIR).commit();
    }

    void connect() throws Exception {
        chooseChair();
        open();
        play(MainService.STATUS_CONNECTED);
    }

    /** What the app has written to the chair since the last call. */
    String sent() throws IOException {
        // Reading available() bytes consumes them from the sink, so the next call returns only
        // newer output. ISO-8859-1 maps each byte to exactly one char, so control characters such
        // as END survive one to one.
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    void chairSends(String frames) throws IOException {
        // The bytes become readable on the socket's input stream, where the app's reader thread
        // picks them up.
        shadowOf(socket).getInputStreamFeeder().write(frames.getBytes(StandardCharsets.ISO_8859_1));
    }

    void touch(int buttonId, int action) {
        // Builds an event with down and event time 0, at x 10 and y 10, with no meta state, and
        // dispatches it straight to the view.
        activity.findViewById(buttonId).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
        idle();
    }

    String notificationText() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(246329);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Opens settings from the menu, lets the user act on the screen, then goes back. */
    SettingsActivity editSettings(Consumer<SettingsActivity> user) {
        // The menu click only records the intent. The settings activity is then built from that
        // intent and taken through create, start and resume.
        click(R.id.action_settings);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        user.accept(controller.get());
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        // Pausing runs SettingsActivity.onPause, which saves the preferences, so the later asserts
        // read what the screen stored.
        controller.pause().stop().destroy();
        return controller.get();
    }

    @Test
    public void settingsChosenOnTheScreenReachTheChair() throws Exception {
        BluetoothDevice chair = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(CHAIR);
        shadowOf(chair).setName("Silla");
        // Pairing one named device makes the settings spinner list exactly one entry, shown as
        // "Silla (address)".
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(chair));
        open();
        editSettings(screen -> {
            ((Spinner) screen.findViewById(R.id.controlMode)).setSelection(2);
            Spinner devices = (Spinner) screen.findViewById(R.id.bluetoothAddress);
            assertEquals("Silla (" + CHAIR + ")", devices.getItemAtPosition(0));
            devices.setSelection(0);
            ((EditText) screen.findViewById(R.id.forwardSpeed)).setText("70");
        });
        play(MainService.STATUS_CONNECTED);
        // Compared with the default string in connectStartsTheServiceAndSendsTheConfigurationOnce,
        // the first field changes from 50 to 70 (the forward speed typed in). The last changes
        // from 1 to 3, following the mode picked at position 2.
        assertEquals("70;30;20;15;10;5;3", service.getIntent().getStringExtra("config"));
        assertEquals(CHAIR, service.getIntent().getStringExtra("btaddress"));
        // The same configuration reaches the chair as one frame: "C" before it and END after it.
        assertEquals("C70;30;20;15;10;5;3" + END, sent());
    }

    @Test
    public void settingsShowTheStoredValuesAndAnEmptyNumberKeepsItsValue() {
        // A stored mode of "4" must show at spinner position 3. turnSpeed 33 must show in its
        // field.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("controlMode", "4")
                .putInt("turnSpeed", 33).commit();
        open();
        editSettings(screen -> {
            assertEquals(3, ((Spinner) screen.findViewById(R.id.controlMode)).getSelectedItemPosition());
            EditText turnSpeed = (EditText) screen.findViewById(R.id.turnSpeed);
            assertEquals("33", turnSpeed.getText().toString());
            // sideDistance was never stored, so the field shows 15, the same value the default
            // configuration string carries in that slot.
            assertEquals("15", ((EditText) screen.findViewById(R.id.sideDistance)).getText().toString());
            // An empty field fails to parse in onPause, so the stored 33 stays.
            turnSpeed.setText("");
        });
        assertEquals(33, new AppSettings(app).turnSpeed());
        assertEquals(4, new AppSettings(app).controlMode());
        // No devices are paired in this test, so the address spinner is empty and no address is
        // saved.
        assertEquals(null, new AppSettings(app).bluetoothAddress());
    }

    @Test
    public void startShowsToolbarTabsSensorsAndMenu() {
        open();
        assertEquals("Desconectado", subtitle());
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals("Control", tabs.getTabAt(0).getText().toString());
        assertEquals("Debug", tabs.getTabAt(1).getText().toString());
        for (int id : new int[] {R.id.buttonup, R.id.buttondown, R.id.buttonleft, R.id.buttonright,
                R.id.buttonlock, R.id.log, R.id.textRightCornerSensor, R.id.textRightFrontSensor,
                R.id.textLeftFrontSensor, R.id.textLeftCornerSensor}) {
            assertNotNull(activity.findViewById(id));
        }
        assertEquals("Conectar con la silla", menu().findItem(R.id.action_play).getTitle().toString());
        assertTrue(menu().findItem(R.id.action_settings).isEnabled());
        assertNotNull(menu().findItem(R.id.action_deletelog));
    }

    @Test
    public void aRecreatedScreenLeavesNoReceiverBehind() throws Exception {
        chooseChair();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        play(MainService.STATUS_CONNECTED);
        MainActivity old = activity;
        // recreate destroys the old activity and builds a new one. If the old receiver were still
        // registered, the old log would also show "hola".
        controller.recreate();
        activity = controller.get();
        chairSends("log=hola" + END);
        waitFor(() -> text(R.id.log).contains("hola"));
        assertEquals("", ((TextView) old.findViewById(R.id.log)).getText().toString());
    }

    @Test
    public void connectWithoutChairShowsTheAlert() {
        open();
        // No chair address is stored, so play must show the alert and start no service.
        click(R.id.action_play);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void connectStartsTheServiceAndSendsTheConfigurationOnce() throws Exception {
        connect();
        // The foreground notification carries the app's name, while the status notification
        // checked below carries the connection state.
        assertEquals("Silla exploradora", shadowOf(service.get()).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Conectado", subtitle());
        assertEquals("Conectado", notificationText());
        assertEquals("Desconectar de la silla", menu().findItem(R.id.action_play).getTitle().toString());
        assertFalse(menu().findItem(R.id.action_settings).isEnabled());
        // Exactly one configuration frame is written, with nothing before or after it.
        assertEquals("C50;30;20;15;10;5;1" + END, sent());
    }

    @Test
    public void connectionFailureStopsTheServiceAndEnablesConnectAgain() throws Exception {
        // Closing the shadowed socket first makes the service's connect attempt fail, which gives
        // STATUS_CONNECTION_FAILED.
        socket.close();
        chooseChair();
        open();
        play(MainService.STATUS_CONNECTION_FAILED);
        stopRequestedService();
        assertEquals("Error de conexión", subtitle());
        assertTrue(menu().findItem(R.id.action_play).isEnabled());
        assertTrue(menu().findItem(R.id.action_settings).isEnabled());
    }

    @Test
    public void stopDisconnectsAndAllowsConnectingAgain() throws Exception {
        connect();
        click(R.id.action_play);
        stopRequestedService();
        assertFalse(socket.isConnected());
        assertEquals(MainService.STATUS_DISCONNECTED, MainService.status);
        assertEquals("Desconectado", subtitle());
        assertEquals("Conectar con la silla", menu().findItem(R.id.action_play).getTitle().toString());
        assertTrue(menu().findItem(R.id.action_settings).isEnabled());
    }

    @Test
    public void chairClosingTheLinkDisconnects() throws Exception {
        connect();
        // Closing the feeder ends the input stream the app reads. The service then drops to
        // disconnected, and the activity stops it.
        shadowOf(socket).getInputStreamFeeder().close();
        waitFor(() -> MainService.status == MainService.STATUS_DISCONNECTED);
        stopRequestedService();
        assertEquals("Desconectado", subtitle());
    }

    @Test
    public void buttonsDriveTheChairAndShowInTheLog() throws Exception {
        connect();
        // Discards the configuration frame so that only the button output is compared.
        sent();
        int[] buttons = {R.id.buttonup, R.id.buttondown, R.id.buttonleft, R.id.buttonright, R.id.buttonlock};
        for (int id : buttons) {
            touch(id, MotionEvent.ACTION_DOWN);
            touch(id, MotionEvent.ACTION_UP);
        }
        // Each direction button writes its letter on press and "S" on release: F, B, L and R for
        // up, down, left and right. The lock button adds a single "S" across its two touches.
        assertEquals("F" + END + "S" + END + "B" + END + "S" + END + "L" + END + "S" + END
                + "R" + END + "S" + END + "S" + END, sent());
        String log = text(R.id.log);
        // Every log entry begins with a bracketed timestamp, and the newest entry is on top.
        assertTrue(log, log.startsWith("[") && log.contains("] SERV: CHAIR_STOP\n"));
        for (String command : new String[] {"FORWARD", "BACKWARD", "LEFT", "RIGHT"}) {
            assertTrue(log, log.contains("SERV: CHAIR_" + command + "\n"));
        }
    }

    @Test
    public void nothingIsSentWhileConnecting() throws Exception {
        // blockConnect holds the connect call, so the service stays in STATUS_CONNECTING. The
        // touch made during that time must produce nothing, and it is not sent later either, since
        // the configuration is the only output after unblocking.
        shadowOf(socket).blockConnect();
        chooseChair();
        open();
        play(MainService.STATUS_CONNECTING);
        touch(R.id.buttonup, MotionEvent.ACTION_DOWN);
        assertEquals("", sent());
        shadowOf(socket).unblockConnect();
        waitFor(() -> MainService.status == MainService.STATUS_CONNECTED);
        assertEquals("C50;30;20;15;10;5;1" + END, sent());
    }

    @Test
    public void sensorFramesUpdateTheReadoutsAgainstSideDistance() throws Exception {
        connect();
        // Of the five values, the second to fifth go to the right corner, right front, left front
        // and left corner readouts. 10, below the default side distance of 15, turns red, while 15
        // itself stays black.
        chairSends("sensors=0;10;20;15;30" + END);
        waitFor(() -> text(R.id.textLeftCornerSensor).equals("30"));
        assertEquals("10", text(R.id.textRightCornerSensor));
        assertEquals("20", text(R.id.textRightFrontSensor));
        assertEquals("15", text(R.id.textLeftFrontSensor));
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.textRightCornerSensor)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) activity.findViewById(R.id.textLeftFrontSensor)).getCurrentTextColor());
    }

    @Test
    public void logFramesAreJoinedAcrossReadsAndNewestFirst() throws Exception {
        connect();
        chairSends((char) 0x12 + "log=pri");
        // Waiting until the input is drained makes the app read the first part alone. The reader
        // must then join it with the rest that arrives in the next write.
        waitFor(() -> socket.getInputStream().available() == 0);
        chairSends("mera" + END + "log=segunda" + END);
        waitFor(() -> text(R.id.log).contains("segunda"));
        String[] lines = text(R.id.log).split("\n");
        // The timestamp has hours, minutes, seconds and milliseconds. The newest frame comes
        // first, so "segunda" comes before "primera".
        assertTrue(lines[0], lines[0].matches("\\[\\d\\d:\\d\\d:\\d\\d:\\d\\d\\d\\] segunda"));
        assertTrue(lines[1], lines[1].endsWith("] primera"));
    }

    @Test
    public void logKeepsAtMost49Lines() throws Exception {
        connect();
        StringBuilder frames = new StringBuilder();
        // Sends 60 frames at once. With 49 lines kept, the newest 60 down to 12 remain, because 60
        // - 12 + 1 = 49.
        for (int i = 1; i <= 60; i++) {
            frames.append("log=").append(i).append(END);
        }
        chairSends(frames.toString());
        // Requiring "] 60\n" instead of just "60" ensures the entry is complete and is followed by
        // older lines.
        waitFor(() -> text(R.id.log).startsWith("[") && text(R.id.log).contains("] 60\n"));
        String[] lines = text(R.id.log).split("\n");
        assertEquals(49, lines.length);
        assertTrue(lines[48], lines[48].endsWith("] 12"));
    }

    @Test
    public void clearLogEmptiesTheDebugLog() throws Exception {
        connect();
        chairSends("log=hola" + END);
        waitFor(() -> text(R.id.log).contains("hola"));
        click(R.id.action_deletelog);
        assertEquals("", text(R.id.log));
    }

    @Test
    public void forwardButtonBroadcastsSendYAndZ() throws Exception {
        connect();
        sent();
        // Sends the forward button's down and up broadcasts directly, without touching a view.
        // They must reach the chair as Y and Z.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(AppIntent.BUTTON_FORWARD_DOWN));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(AppIntent.BUTTON_FORWARD_UP));
        idle();
        assertEquals("Y" + END + "Z" + END, sent());
    }
}
