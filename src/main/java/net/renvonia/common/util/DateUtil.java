package net.renvonia.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Date formatting and parsing helpers. Dates travel as "yyyy-MM-dd" and date-times as
 * "yyyy-MM-dd HH:mm:ss", the formats the server uses.
 */
public class DateUtil {

    public static final String FORMAT_DATE = "yyyy-MM-dd";
    public static final String FORMAT_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    public static final String FORMAT_DATE_TIME_EX = "yyyyMMddHHmmss";

    private static Date parse(String text, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern, Locale.US).parse(text);
    }

    /**
     * 日期 -> "yyyy-MM-dd"
     */
    public static String dateSwitchDateString(Date date) {
        return dateSwitchDateString(date, FORMAT_DATE);
    }

    /**
     * 日期按给定格式输出
     */
    public static String dateSwitchDateString(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * 日期 -> "yyyy-MM-dd HH:mm:ss"
     */
    public static String dateSwitchString(Date date) {
        return dateSwitchDateString(date, FORMAT_DATE_TIME);
    }

    /**
     * 日期 -> "yyyyMMddHHmmss", used in file names
     */
    public static String dateSwitchStringEx(Date date) {
        return dateSwitchDateString(date, FORMAT_DATE_TIME_EX);
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" -> {hour, minute}; {0, 0} when the text does not parse.
     */
    public static int[] getTime(String dateTime) {
        int[] time = new int[2];
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(parse(dateTime, FORMAT_DATE_TIME));
            time[0] = calendar.get(Calendar.HOUR_OF_DAY);
            time[1] = calendar.get(Calendar.MINUTE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" -> epoch milliseconds; 0 when the text does not parse.
     */
    public static long StrTime2Long(String dateTime) {
        try {
            return parse(dateTime, FORMAT_DATE_TIME).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Compares two dates given as "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss".
     * @return 1 when a is later than b, -1 when earlier, 0 when equal or unparsable
     */
    public static int compareStrLongDate(String a, String b) {
        try {
            long ta = parse(a, a.length() > FORMAT_DATE.length() ? FORMAT_DATE_TIME : FORMAT_DATE).getTime();
            long tb = parse(b, b.length() > FORMAT_DATE.length() ? FORMAT_DATE_TIME : FORMAT_DATE).getTime();
            return Long.compare(ta, tb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Splits a text such as "2025-02-12" on the separator into count numbers, e.g. {2025, 2, 12}.
     * Missing or non-numeric parts stay 0.
     */
    public static int[] getDateTime(String text, String separator, int count) {
        int[] values = new int[count];
        String[] parts = text.split(Pattern.quote(separator));
        for (int i = 0; i < count && i < parts.length; i++) {
            try {
                values[i] = Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return values;
    }
}
