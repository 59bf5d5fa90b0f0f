/*
 * Stand-in for com.centit.support.common.DateTimeSpan (outside library, not served by any
 * registry): the span between two times, or a span written as days, hours and minutes ("2D4H30M").
 */
package com.centit.support.common;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

@Getter
public class DateTimeSpan {
    private static final Pattern PART = Pattern.compile("(\\d+)\\s*([DdHhMm])");

    private int days;
    private int hours;
    private int minutes;

    public DateTimeSpan(String span) {
        Matcher part = PART.matcher(span == null ? "" : span);
        while (part.find()) {
            int n = Integer.parseInt(part.group(1));
            switch (Character.toUpperCase(part.group(2).charAt(0))) {
                case 'D' -> days += n;
                case 'H' -> hours += n;
                default -> minutes += n;
            }
        }
    }

    /** The absolute difference in milliseconds. */
    public static Long calcDateTimeSpanAsAbs(Date beginDate, Date endDate) {
        return Math.abs(endDate.getTime() - beginDate.getTime());
    }
}
