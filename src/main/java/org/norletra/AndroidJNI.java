/*
 * Holds one SoundStretch in a static field that any class can read or replace.
 */
package org.norletra;

import org.norletra.jni.SoundStretch;

/**
 * Holder of the native SoundStretch used by RecordingThread. The native library is not loaded and
 * nothing assigns the field, so it stays null.
 */
public class AndroidJNI {

	public static SoundStretch soundStretch;
}
