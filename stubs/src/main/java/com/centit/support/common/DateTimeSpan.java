/*
 * Stand-in for com.centit.support.common.DateTimeSpan (outside library, not served by any
 * registry): the span between two times.
 */
package com.centit.support.common;

import java.util.Date;

public class DateTimeSpan {

    /** The absolute difference in milliseconds. */
    public static Long calcDateTimeSpanAsAbs(Date beginDate, Date endDate) {
        return Math.abs(endDate.getTime() - beginDate.getTime());
    }
}
