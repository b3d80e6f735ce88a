/*
 * Checks LangUtil.fmtTime on a Date and on the same time as formatted text, three hours and three
 * days back, and that text it cannot read comes back unchanged.
 */
package me.ixvera.chatbase.utils;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/** Times shown as how long ago they were. */
public class LangUtilTest {

	@Test
	public void timeAgoCountsTheWholeTimePassed() {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date threeHours = new Date(System.currentTimeMillis() - 3 * 3600 * 1000L);
		assertEquals("3小时前", LangUtil.fmtTime(fmt, threeHours));
		assertEquals("3小时前", LangUtil.fmtTime(fmt.format(threeHours)));
		assertEquals("3天", LangUtil.fmtTime(fmt, new Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L)));
	}

	@Test
	public void aTimeThatIsNotOneIsShownAsItIs() {
		assertEquals("yesterday", LangUtil.fmtTime("yesterday"));
	}
}
