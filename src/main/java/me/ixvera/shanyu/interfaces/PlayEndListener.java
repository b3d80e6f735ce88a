/*
 * PlayVoiceView calls this only when its own Context implements it.
 */
package me.ixvera.shanyu.interfaces;

/**
 * Told when a PlayVoiceView placed in it stops playing.
 */
public interface PlayEndListener {

	void onPlayEnd();
}
