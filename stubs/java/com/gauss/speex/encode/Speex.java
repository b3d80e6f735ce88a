// Stand-in for the gauss Speex library's com.gauss.speex.encode.Speex (native codec): a narrowband 8 kHz mono decoder from JSpeex.
package com.gauss.speex.encode;

import java.io.StreamCorruptedException;

public class Speex {

	private final org.xiph.speex.SpeexDecoder decoder = new org.xiph.speex.SpeexDecoder();

	public Speex() {
		decoder.init(0, 8000, 1, false);
	}

	/**
	 * Decodes the one frame at the start of encoded (size bytes at most; bits after the frame are
	 * left alone) into out. Returns the number of samples (160), or -1 when the frame is corrupt.
	 */
	public int decode(byte[] encoded, short[] out, int size) {
		try {
			decoder.processData(encoded, 0, Math.min(size, encoded.length));
			return decoder.getProcessedData(out, 0);
		} catch (StreamCorruptedException e) {
			return -1;
		}
	}

	/**
	 * Frees nothing, unlike the library's close, which releases its native codec.
	 */
	public void close() {
	}
}
