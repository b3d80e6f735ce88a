/*
 * Holds a stop() method with an empty body, so calling it changes nothing.
 */
package com.example.soundtouchdemo;

/**
 * Client of the SoundTouch voice effect. Nothing in the app creates one (RecordHelper only holds a
 * field that stays null), so stop() has nothing to stop.
 */
public class SoundTouchClient {

	public void stop() {
	}
}
