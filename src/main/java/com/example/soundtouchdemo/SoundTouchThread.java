/*
 * Thread whose constructor, stopSoundTounch and run bodies are empty, so starting or stopping it
 * has no effect.
 */
package com.example.soundtouchdemo;

import android.os.Handler;

import java.util.concurrent.BlockingQueue;

public class SoundTouchThread extends Thread {

    static final String TAG = "SoundTouchThread";

    public SoundTouchThread(Handler handler, BlockingQueue<short[]> recordQueue, int pith, float tempo, float rate) {
    }

    public void stopSoundTounch() {
    	
    }

    @Override
    public void run() {

    }

}
