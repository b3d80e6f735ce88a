// Stand-in for the gauss Speex library's com.gauss.speex.encode.SpeexDecoder: holds the listener SpeexPlayer reports playback to.
package com.gauss.speex.encode;

public class SpeexDecoder {

	/** Told of playback: step(n) after each decoded frame (n frames so far), stop() at the end or when stopped. */
	public interface PlayProcess {
		void stop();

		void step(int step);
	}

	private static volatile PlayProcess playProcess;

	/** Registers the listener of the next playbacks (the last one registered wins). */
	public static void reqistStep(PlayProcess process) {
		playProcess = process;
	}

	/** The registered listener, or null. */
	public static PlayProcess playProcess() {
		return playProcess;
	}
}
