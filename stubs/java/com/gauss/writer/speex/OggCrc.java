// Stand-in for the gauss Speex library's com.gauss.writer.speex.OggCrc: the Ogg page CRC-32, from JSpeex (org.xiph.speex).
package com.gauss.writer.speex;

public class OggCrc {

	/** Continues crc over len bytes of data from off (poly 0x04C11DB7, unreflected, as Ogg pages use). */
	public static int checksum(int crc, byte[] data, int off, int len) {
		return org.xiph.speex.OggCrc.checksum(crc, data, off, len);
	}
}
