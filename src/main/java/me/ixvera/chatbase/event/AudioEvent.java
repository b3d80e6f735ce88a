package me.ixvera.chatbase.event;

/**
 * Holds the url, state and seconds values exactly as passed in.
 */
public class AudioEvent {
	public String url;
	public int state;
	public int seconds;
	public AudioEvent(String url, int state,int seconds) {
		super();
		this.url = url;
		this.state = state;
		this.seconds = seconds;
	}
}
