/*
 * Message code constants and the shared recording file path.
 */
package com.example.soundtouchdemo;

import java.io.File;

/**
 * Common settings for application.
 */
public class Settings {


    public static final int MSG_RECORDING_START = 1;
    public static final int MSG_RECORDING_STOP = 2;
    public static final int MSG_RECORDING_STATE_ERROR = 3;
    public static final int MSG_RECORDING_EXCEPTION = 4;
    public static final int MSG_RECORDING_RELEASE = 5;


    public static final int MSG_FILE_SAVE_SUCCESS = 6;
    public static final int MSG_FILE_EXCEPTION = 7;

    /**
     * Assigned by other code before RecordingThread runs; the stretched output goes to this path
     * plus ".1".
     */
    public static File recordingPath ;
		
}
