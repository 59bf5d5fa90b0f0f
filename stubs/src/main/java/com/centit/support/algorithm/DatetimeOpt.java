/*
 * Stand-in for com.centit.support.algorithm.DatetimeOpt (outside library, not served by any
 * registry): date helpers, written from the members the sources call.
 */
package com.centit.support.algorithm;

import java.util.Date;

public abstract class DatetimeOpt {

    public static Date currentUtilDate() {
        return new Date();
    }
}
