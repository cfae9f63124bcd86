/*
 * Manages one Bluetooth serial link to a device. connect() starts a thread that opens an RFCOMM
 * socket to the SPP_UUID service record; on success it hands the socket to a second thread that
 * reads incoming bytes until the link ends. Every state change and every complete incoming message
 * reaches the rest of the app only as a local broadcast. Outgoing messages are framed as a flag
 * char, the payload and ACK_FLAG, and incoming ones are collected up to ACK_FLAG. The
 * arduinoConnectedThread field is set by the connect thread, used by sendData and cleared by
 * disconnect.
 */
package com.lorbevo.arduino;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class ArduinoBT {

    public static final String ARDUINO_CONNECTED = "com.lorbevo.arduino.ARDUINO_CONNECTED";
    public static final String ARDUINO_CONNECTING = "com.lorbevo.arduino.ARDUINO_CONNECTING";
    public static final String ARDUINO_DISCONNECTED = "com.lorbevo.arduino.ARDUINO_DISCONNECTED";
    public static final String ARDUINO_CONNECTION_FAILED = "com.lorbevo.arduino.ARDUINO_CONNECTION_FAILED";
    public static final String ARDUINO_DATA_RECEIVED = "com.lorbevo.arduino.ARDUINO_DATA_RECEIVED";
    public static final String EXTRA_DATA = "data";

    private static final String TAG = "ArduinoBT";
    /**
     * Ends every outgoing message, and on input closes one message, which is then broadcast.
     */
    private static final char ACK_FLAG = (char) 0x13;
    /**
     * Dropped wherever it appears in incoming data, so it never reaches the broadcast payload.
     */
    private static final char ARDUINO_MSG_FLAG = (char) 0x12;

    /**
     * Null until a connection succeeds and again after disconnect(); while it is null, sendData
     * drops messages without any notice.
     */
    private ArduinoConnectedThread arduinoConnectedThread = null;
    private String bluetoothAddress;
    private Context context;

    public ArduinoBT(Context c, String btAddress) {
        this.context = c;
        this.bluetoothAddress = btAddress;
    }

    /**
     * Returns at once and reports the outcome later by broadcast. With a null address it does
     * nothing and sends no broadcast at all.
     */
    public void connect() {
        if (bluetoothAddress != null) {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = btAdapter.getRemoteDevice(bluetoothAddress);
            new ArduinoConnectThread(device).start();
        }
    }

    /**
     * Closing the socket fails the reader's blocked read, so the reader sends DISCONNECTED as well
     * as cancel(); listeners can get it twice.
     */
    public void disconnect() {
        if (arduinoConnectedThread != null) {
            arduinoConnectedThread.cancel();
            arduinoConnectedThread = null;
        }
    }

    /**
     * Example: sendData('A', "10") sends the chars 'A', '1', '0', 0x13. The flag is concatenated
     * as a char, not as its number.
     */
    public void sendData(char flag, String data) {
        String msg = flag + data + ACK_FLAG;
        if (arduinoConnectedThread != null) {
            try {
                arduinoConnectedThread.write(msg.getBytes("ISO-8859-1"));
            } catch (UnsupportedEncodingException e) {
                Log.d(TAG, "Encoding message using ISO-8859-1 not possible");
                arduinoConnectedThread.write(msg.getBytes());
            }
        }
    }

    /**
     * Performs the blocking connect off the caller's thread. It lives only until the socket is
     * handed over or the connect fails.
     */
    private class ArduinoConnectThread extends Thread {

        private final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        private BluetoothSocket mSocket;
        private final BluetoothDevice mDevice;
        private BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        public ArduinoConnectThread(BluetoothDevice device) {
            this.mDevice = device;
        }

        public void run() {
            try {
                Log.d(TAG, "Connecting to " + mDevice.getAddress());
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ARDUINO_CONNECTING));

                try {
                    mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                    // Discovery is stopped before connect(), since a running scan slows the
                    // connection.
                    btAdapter.cancelDiscovery();
                    // Blocks until the link is up or throws on failure or timeout.
                    mSocket.connect();
                } catch (Exception e) {
                    //In case of failure, close the socket and notify the UI
                    Log.d(TAG, "Connection via SDP unsuccessful");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ARDUINO_CONNECTION_FAILED));
                    Log.w(TAG, "Connect Thread: Arduino connection failed");
                    e.printStackTrace();
                    // mSocket is still null if createRfcommSocketToServiceRecord itself threw.
                    if (mSocket != null) {
                        try {
                            mSocket.close();
                        } catch (IOException e1) {
                            /* error closing socket */
                        }
                    }
                    return;
                }

                // Only reached after a successful connect; the connect thread then ends.
                manageConnectedSocket(mSocket);

            } catch (Exception e2) {
                // Catches failures outside the socket setup, such as starting the reader thread,
                // and reports them the same way.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ARDUINO_CONNECTION_FAILED));
                Log.w(TAG, "Connect Thread 2: Arduino connection failed");
                e2.printStackTrace();
                if (mSocket != null) {
                    try {
                        mSocket.close();
                    } catch (IOException e) {
                        /* error closing socket */
                    }
                }
            }
        }

        public void cancel() {

            try {
                if (mSocket != null) {
                    mSocket.close();

                }
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ARDUINO_DISCONNECTED));
            } catch (IOException e) {
                Log.e(TAG, "cannot close socket to " + mDevice.getAddress());
            }

        }

        private void manageConnectedSocket(BluetoothSocket socket) {
            Log.d(TAG, "connection established.");
            // Generar un nuevo hilo para la conexión bluetooth
            String address = mDevice.getAddress();
            // The field is set before start(), so sendData can write as soon as this runs, even
            // before CONNECTED is broadcast.
            arduinoConnectedThread = new ArduinoConnectedThread(socket, address);
            arduinoConnectedThread.start();
        }
    }

    /**
     * Owns the open socket: it reads in run() on its own thread, while write() and cancel() are
     * called from other threads.
     */
    private class ArduinoConnectedThread extends Thread {

        private final BluetoothSocket mSocket;
        private final InputStream mInStream;
        private final OutputStream mOutStream;
        private final String mAddress; //device MAC address for debug info
        /**
         * Keeps the chars of a message that is not yet complete, so a message split across two
         * reads is joined.
         */
        private StringBuffer forwardBuffer = new StringBuffer();

        public ArduinoConnectedThread(BluetoothSocket socket, String address) {
            mSocket = socket;

            mAddress = address;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (Exception e) { }

            mInStream = tmpIn;
            mOutStream = tmpOut;

        }

        public void run() {

            // Each read returns up to 1024 bytes, which is not tied to message boundaries;
            // forwardData does the framing.
            byte[] buffer = new byte[1024];
            int bytes;

            // CONNECTED is sent from here rather than from the connect thread, so it comes only
            // once the reader is running.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ARDUINO_CONNECTED));
            while (true) {
                try {
                    bytes = mInStream.read(buffer);
                    // End of stream ends the reader, as a failed read does.
                    if (bytes == -1) break;

                    // Bytes are decoded with the platform default charset.
                    String msg = new String(buffer, 0, bytes);

                    forwardData(msg);
                } catch (IOException e) {
                    Log.d(TAG, "communication to " + mAddress + " halted");
                    break;
                }

            }
            // However the link ended, it is reported as DISCONNECTED.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ARDUINO_DISCONNECTED));

        }

        private void forwardData(String data) {
            int i;
            for (i=0; i<data.length(); i++) {
                char c = data.charAt(i);
                if (c != ARDUINO_MSG_FLAG) {
                    if (c == ACK_FLAG) {
                        Intent it = new Intent(ARDUINO_DATA_RECEIVED);
                        it.putExtra(EXTRA_DATA, forwardBuffer.toString());
                        LocalBroadcastManager.getInstance(context).sendBroadcast(it);
                        forwardBuffer = new StringBuffer();
                    }
                    else {
                        forwardBuffer.append(c);
                    }
                }
            }

        }

        /**
         * A failed write is only logged; the caller is not told.
         */
        public void write(byte[] bytes) {
            try {
                mOutStream.write(bytes);
            } catch (IOException e) {
                Log.e(TAG, "cannot write socket " + e.getMessage());
            }
        }

        /**
         * After close() the blocked read in run() fails, which ends the loop.
         */
        public void cancel() {
            try {
                mSocket.close();
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ARDUINO_DISCONNECTED));
            } catch (IOException e) {
                Log.e(TAG, "cannot close socket to " + mAddress);
            }
        }
    }

}
