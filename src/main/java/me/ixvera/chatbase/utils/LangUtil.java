/*
 * Small string, number and time helpers: regex replacement, size and relative-time formatting, and
 * lenient parsing. The methods share no state. The two fmtTime overloads apply the same minute and
 * hour thresholds; one takes a Date and a fallback format, the other parses a string first.
 */
package me.ixvera.chatbase.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LangUtil {
    /**
     * K is 1024 and M is 1024 squared, the binary units that fmtSize divides by.
     */
    static final int K = 1024;
    private static final long M = K*K;

    /**
     * @param str String input
     * @param reg String Rex
     * @param to String replacement
     * @return String
     */
    public static String relaceEnd(String str, String reg, String to) {
        Pattern pat = Pattern.compile(reg);
        Matcher mat = pat.matcher(str);
        // After the loop, b and e hold the last match's bounds; with no match both stay 0 and the
        // string comes back unchanged. Example: "a1b2" with \d and "X" gives "a1bX".
        int b = 0, e = 0;
        while (mat.find()) {
            b = mat.start();
            e = mat.end();
        }
        return b >= 0 && e > b ? str.substring(0, b) + to + str.substring(e) : str;
    }

    /**
     * @param body String input
     * @param reg String Rex
     * @param group int group
     * @return String
     */
    public static String reg(String body, String reg, int group) {
        Pattern pat = Pattern.compile(reg);
        Matcher match = pat.matcher(body);
        return match.find() ? match.group(group) : null;
    }
    
    public static String fmtSize(long size) {
    	String s;
    	// The test is strictly above M. 1572864 gives 1.5 and then "1.50M", while exactly 1048576
    	// falls through to "1024K", and anything under 1024 gives "0K".
    	if (size > M) {
    		float f = ((float) size) / M;
            System.out.println(f);
            BigDecimal bd = new BigDecimal(f);
            bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
            
            s = bd.toString() + "M";
    	} else {
    		s = (size / K) + "K";
    	}
        return s;
    }
    
    
    
    /**
     * Accepts one optional leading minus followed by digits: "-12" passes, while "+1" and "" do
     * not.
     */
    public static boolean isNum(String str){
    	return str != null && str.matches("[-]{0,1}\\d+");
    }
    
    /**
     * Only int.class, long.class and String.class are converted; any other class, boxed
     * Integer.class included, yields null. A bad number throws NumberFormatException.
     */
    @SuppressWarnings("unchecked")
    public static <E> E toObject(Class<E> cls, String s){
    	Object o;
    	if(cls == int.class){
    		o = Integer.parseInt(s);
    	}else if(cls == long.class){
    		o = Long.parseLong(s);
    	}else if(cls == String.class){
    		o = s;
    	}else{
    		o = s = null;
    	}
    	return (E)o;
    }
    
    public static int tryToParseInt(String value, int defVal) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            return defVal;
        }
    }
    public static int tryToParseInt(String value, int defVal,int max) {
        int  ret;
		try {
            ret = Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            ret = defVal;
        }
        // Only the upper bound is clamped, and it applies to the default too: "abc" with default 5
        // and max 3 gives 3.
        return (ret <= max) ? ret : max;
    }
    
    
    
    public static String fmtTime(SimpleDateFormat FMT_YMDHMS, Date oldDate) {
    	String time;
	Calendar oldCal = Calendar.getInstance();


	//时间戳转换成date
	oldCal.setTime(oldDate);

	//创建Calendar对象
	Calendar newCal = Calendar.getInstance();

	// Whole minutes and hours elapsed: old 10:59 and now 11:05 give minute 6, so the result is
	// "6分钟前".
	int minute = (int) ((newCal.getTimeInMillis() - oldCal.getTimeInMillis()) / 60000);

	int hour = minute / 60;

	// Hour 50 gives "2天". Hour exactly 48, or a future date that makes minute negative, falls to
	// the else branch and gets the date formatted with FMT_YMDHMS.
	if (minute == 0)
		time = "刚刚";
	else if (minute > 0 && minute < 60)
		time = minute + "分钟前";
	else if (hour > 0 && hour < 48)
		time = hour + "小时前";
	else if (hour > 48)
		time = (hour / 24) + "天";
	else {
		time = FMT_YMDHMS.format(oldDate);
	}
	return time;
}    public static String fmtTime(String timeLong)

    {

	// The result starts as the input, so a parse failure, hour exactly 48 or a future time returns
	// the string unchanged.
	String time =timeLong;
	String pattern = "yyy-MM-dd HH:mm:ss";

	SimpleDateFormat format = new SimpleDateFormat(pattern);

	Date oldDate = null;
		try {
			oldDate = format.parse(timeLong);
		} catch (ParseException e) {
			e.printStackTrace();
			return time;
		}

	Calendar oldCal = Calendar.getInstance();


	//时间戳转换成date
	oldCal.setTime(oldDate);

	//创建Calendar对象
	Calendar newCal = Calendar.getInstance();

	int minute = (int) ((newCal.getTimeInMillis() - oldCal.getTimeInMillis()) / 60000);

	int hour = minute / 60;



	System.out.println("minute:" + minute + "  hour:" + hour);

	if (minute == 0)
		time = "刚刚";
	else if (minute > 0 && minute < 60)
		time = minute+"分钟前";
	else if (hour > 0 && hour < 48)
		time = hour+"小时前";
	else if (hour > 48)
		time = (hour/24)+"天";


    return time ;
}

}
