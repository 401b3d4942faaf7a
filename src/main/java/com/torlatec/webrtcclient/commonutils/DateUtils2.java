/*
 * Turns millisecond timestamps and minute or second counts into display strings, mostly with
 * Chinese unit words or app string resources. Each timestamp method builds a new SimpleDateFormat
 * per call, so calls share no formatter state, and uses the device's default time zone and locale.
 * formatSmartDate picks one of these formats by how far the time lies from now.
 */
package com.torlatec.webrtcclient.commonutils;

import android.content.Context;

import com.torlatec.webrtcclient.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * @类名 DateUtils2
 * @描述 日期辅助类
 */
public class DateUtils2 {

    /**
     * Index 0 is Sunday. Calendar.DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so that value
     * minus one selects the name.
     */
    static String[] weekdayNames = {
            "星期天",
            "星期一",
            "星期二",
            "星期三",
            "星期四",
            "星期五",
            "星期六"};

    /**
     * Shows whole hours alone when the minutes are zero: 120 gives "2小时", 90 gives "1小时30分钟", 45
     * gives "45分钟" and 0 gives "0分钟".
     */
    public static String formatDuration(int min) {
        int h = min / 60;
        int m = min % 60;
        String result = "";
        if (m == 0 && h != 0)
            result = h + "小时";
        else if (h > 0)
            result = h + "小时" + m + "分钟";
        else
            result = m + "分钟";
        return result;
    }

    public static String formatDateMinute(long issueTime) {
        Date date = new Date(issueTime);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.format(date);
    }

    /**
     * Same result as formatDateWithPattern; an invalid pattern makes the SimpleDateFormat
     * constructor throw IllegalArgumentException.
     */
    public static String formatWithPattern(long time, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.format(new Date(time));
    }

    /**
     * Splits the minutes into days, hours and minutes, then picks a resource by which parts are
     * non-zero. For example, 1500 gives day 1, hour 1, minutes 0 and uses str_calendar_day_h. A
     * day count with zero hours but some minutes still takes the day-hour-minute form, showing
     * hour 0.
     */
    public static String formatDayHourMinute(Context context, int min) {
        int day = min / 60 / 24;
        int hour = min / 60 % 24;
        int minutes = min % 60;
        if (day > 0) {
            // 24小时整的倍数
            if (hour == 0 && minutes == 0)
                return String.format(context.getString(R.string.str_calendar_day), "" + day);
                // 小时是整数没有分钟
            else if (hour != 0 && minutes == 0)
                return String.format(context.getString(R.string.str_calendar_day_h), "" + day, "" + hour);
                // 都有
            else
                return String.format(context.getString(R.string.str_calendar_day_h_m), "" + day, "" + hour, "" + minutes);
        } else {
            // Zero hours with zero minutes also lands here and shows 0 minutes.
            if (hour == 0 && minutes >= 0) {
                return String.format(context.getString(R.string.str_calendar_m), "" + minutes);
            } // 小时是整数，没有分钟
            else if (hour != 0 && minutes == 0) {
                return String.format(context.getString(R.string.str_calendar_h), "" + hour);
            } // 都有
            else if (hour != 0 && minutes != 0) {
                return String.format(context.getString(R.string.str_calendar_h_m), "" + hour, "" + minutes);
            }
        }
        // Reached only for some negative input: -5 gives hour 0 and minutes -5, which no branch
        // above accepts.
        return "";
    }

    /**
     * Pads each part to two digits with a leading zero: 3725 seconds is 1 h, 2 min, 5 s and prints
     * "01:02:05". Hours past 99 print all their digits.
     */
    public static String formatHms(int second) {
        int h = second / 60 / 60;
        int m = second / 60 % 60;
        int s = second % 60;
        String result = "";
        if (h >= 10) {
            if (m >= 10) {
                if (s >= 10)
                    result = h + ":" + m + ":" + s;
                else
                    result = h + ":" + m + ":0" + s;
            } else {
                if (s >= 10)
                    result = h + ":0" + m + ":" + s;
                else
                    result = h + ":0" + m + ":0" + s;
            }
        } else {
            if (m >= 10) {
                if (s >= 10)
                    result = "0" + h + ":" + m + ":" + s;
                else
                    result = "0" + h + ":" + m + ":0" + s;
            } else {
                if (s >= 10)
                    result = "0" + h + ":0" + m + ":" + s;
                else
                    result = "0" + h + ":0" + m + ":0" + s;
            }
        }
        return result;
    }

    public static String formatDateTimeSeconds(long issueTime) {
        Date date = new Date(issueTime);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    public static String formatDateWithPattern(long time, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.format(new Date(time));
    }


    public static String formatDurationMinutes(Context context, int min) {
        return String.format(context.getString(R.string.str_duration_m), "" + min);
    }


    public static String formatMonthDay(long time) {
        Date date = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
        return sdf.format(date);
    }

    public static String formatHourMinute(long time) {
        Date date = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(date);
    }

    /**
     * E is the weekday name in the device locale.
     */
    public static String formatChineseDateWeekTime(long time) {
        Date date = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 E HH:mm");
        return sdf.format(date);
    }

    public static String formatTimeSeconds(long time) {
        Date date = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        return sdf.format(date);
    }


    public static String formatDateWeekMinute(long time) {
        Date date = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd E HH:mm");
        return sdf.format(date);
    }

    /**
     * 30 minutes is 30 * 60 * 1000 = 1,800,000 ms, added to the current time.
     */
    public static long getTimeIn30Minutes() {
        return System.currentTimeMillis() + 30 * 60 * 1000;
    }

    public static String formatDateMinuteSlash(long issueTime) {
        Date date = new Date(issueTime);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        return sdf.format(date);
    }

    public static String formatMonthDayTime(long time) {
        Date date = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm");
        return sdf.format(date);
    }

    public static String formatClockTime(long time) {
        Date date = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(date);
    }

    public static String formatChineseDateTime(long time) {
        Date date = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        return sdf.format(date);
    }


    /**
     * Compares the timestamp with now. The same year and day of year shows HH:mm. The same week of
     * year, within six days, shows the weekday name. Otherwise the same year shows month and day,
     * and a different year adds the year. Week numbers follow the default locale's first day of
     * the week.
     */
    public static String formatSmartDate(long issueTime) {
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(issueTime);
        boolean sameYear = calendar1.get(Calendar.YEAR)
                == calendar2.get(Calendar.YEAR);
        String result;
        if (sameYear) {
            // 在同一天吗？
            if (calendar1.get(Calendar.DAY_OF_YEAR)
                    - calendar2.get(Calendar.DAY_OF_YEAR) == 0)
                result = formatTimeOnly(issueTime);
                // 在同一周吗？
            else if (calendar1.get(Calendar.WEEK_OF_YEAR) == calendar2
                    .get(Calendar.WEEK_OF_YEAR)
                    && Math.abs(calendar1.get(Calendar.DAY_OF_YEAR)
                    - calendar2.get(Calendar.DAY_OF_YEAR)) < 7) {
                // Also reached for a later day in the same week, since the day difference is
                // compared as an absolute value.
                result = weekdayNames[calendar2.get(Calendar.DAY_OF_WEEK) - 1];
            } else
                result = formatWithPattern(issueTime, "M月d日");
        } else {
            result = formatDateWithPattern(issueTime, "yyyy年M月d日");
        }
        return result;
    }


    /**
     * Same output as formatHourMinute and formatClockTime; formatSmartDate uses this one for times
     * from today.
     */
    public static String formatTimeOnly(long time) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        return format.format(new Date(time));
    }


}
