/*
 * Stand-in for com.centit.support.algorithm.DatetimeOpt (outside library, not served by any
 * registry): date helpers, written from the members the sources call.
 */
package com.centit.support.algorithm;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public abstract class DatetimeOpt {

    public static Date currentUtilDate() {
        return new Date();
    }

    /** Compares two dates to the second; null is earlier than any date. */
    public static int compareTwoDate(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return date1 == date2 ? 0 : date1 == null ? -1 : 1;
        }
        return Long.compare(date1.getTime() / 1000, date2.getTime() / 1000);
    }

    public static Date addDays(Date date, int days) {
        return new Date(date.getTime() + days * 86400000L);
    }

    public static Date addMinutes(Date date, int minutes) {
        return new Date(date.getTime() + minutes * 60000L);
    }

    public static boolean equalOnDay(Date date1, Date date2) {
        return date1 != null && date2 != null && DateUtils.isSameDay(date1, date2);
    }

    /** Midnight of the first day of the date's month. */
    public static Date truncateToMonth(Date date) {
        return DateUtils.truncate(date, java.util.Calendar.MONTH);
    }

    /** The last millisecond of the date's month. */
    public static Date seekEndOfMonth(Date date) {
        return new Date(DateUtils.addMonths(truncateToMonth(date), 1).getTime() - 1);
    }

    public static String convertDateToString(Date date, String format) {
        return date == null ? null : new java.text.SimpleDateFormat(format).format(date);
    }

    /** A date, a number of milliseconds, or a string in one of the usual formats; else null. */
    public static java.sql.Timestamp castObjectToSqlTimestamp(Object obj) {
        Date date = castObjectToDate(obj);
        return date == null ? null : new java.sql.Timestamp(date.getTime());
    }

    public static Date castObjectToDate(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Date date) {
            return date;
        }
        if (obj instanceof Number n) {
            return new Date(n.longValue());
        }
        return smartPraseDate(obj.toString());
    }

    public static Date smartPraseDate(String str) {
        String s = StringUtils.trimToNull(str);
        if (s == null) {
            return null;
        }
        if (StringUtils.isNumeric(s) && s.length() > 8) {
            return new Date(Long.parseLong(s));
        }
        try {
            return DateUtils.parseDateStrictly(s, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm",
                "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMdd", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX");
        } catch (ParseException e) {
            return null;
        }
    }
}
