package me.ixvera.chatbase.event;

/**
 * Holds the url, state and m values exactly as passed in.
 */
public class AudioEvent {
	public String url;
	public int state;
	public int m;
	public AudioEvent(String url, int state,int m) {
		super();
		this.url = url;
		this.state = state;
		this.m = m;
	}
}
