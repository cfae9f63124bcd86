/*
 * Action strings for the local broadcasts between the main screen and the chair service.
 * MainActivity sends the CHAIR_* actions when the direction buttons are touched, and it listens
 * for SERVICE_STATUS_CHANGED and UPDATE_LOG_UI.
 */
package com.lorbevo.sillaexporadora;

public class AppIntent {

    public static final String SERVICE_STATUS_CHANGED = "com.lorbevo.controlsilla.SERVICE_STATUS_CHANGED";
    public static final String UPDATE_LOG_UI = "com.lorbevo.controlsilla.UPDATE_LOG_UI";
    public static final String CHAIR_FORWARD = "com.lorbevo.controlsilla.CHAIR_FORWARD";
    public static final String CHAIR_BACKWARD = "com.lorbevo.controlsilla.CHAIR_BACKWARD";
    public static final String CHAIR_LEFT = "com.lorbevo.controlsilla.CHAIR_LEFT";
    public static final String CHAIR_RIGHT = "com.lorbevo.controlsilla.CHAIR_RIGHT";
    public static final String CHAIR_STOP = "com.lorbevo.controlsilla.CHAIR_STOP";
    public static final String BUTTON_FORWARD_DOWN = "com.lorbevo.controlsilla.BUTTON_FORWARD_DOWN";
    public static final String BUTTON_FORWARD_UP = "com.lorbevo.controlsilla.BUTTON_FORWARD_UP";

}
