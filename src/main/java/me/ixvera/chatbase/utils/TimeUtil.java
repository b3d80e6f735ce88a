/*
 * Formats millisecond timestamps for display: a date string for file names, an elapsed-time check,
 * and chat-style labels whose prefix depends on how long ago the time was.
 */
package me.ixvera.chatbase.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {
	public static String getFileName() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		return format.format(new Date(System.currentTimeMillis()));
	}

	public static boolean isOverOneHour(long time) {
		// True once more than 600,000 ms (ten minutes) have passed since time.
		return System.currentTimeMillis() - time > 10 * 60 * 1000;
	}

	public static String formatTime(long lon) {
		long curentTime = System.currentTimeMillis();
		Date d = new Date(lon);

		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		String s;
		// Buckets use elapsed time, not calendar days; a message from 30 hours ago gets the
		// yesterday prefix even if it falls two dates back.
		if (curentTime - lon < 24 * 60 * 60 * 1000) {
			s = sdf.format(d);
			String hh = s.substring(0, s.indexOf(":"));
			if (Integer.parseInt(hh) < 12) {
				s = "上午 " + s;
			} else {
				s = "下午 " + s;
			}
		} else if (curentTime - lon < 48 * 60 * 60 * 1000) {
			s = "昨天 " + sdf.format(d);
		} else if (curentTime - lon < 72 * 60 * 60 * 1000) {
			s = "前天 " + sdf.format(d);
		} else {
			s = new SimpleDateFormat("MM-dd HH:mm").format(d);
		}
		return s;

	}
}
