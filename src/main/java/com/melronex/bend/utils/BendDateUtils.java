package com.melronex.bend.utils;

import android.support.annotation.NonNull;

import java.util.Date;

public class BendDateUtils {

    /**
     * Converts Bend date representation (Unix timestamp in nanoseconds)
     * to common java {@link Date}
     */
    @NonNull
    public static Date dateFromBendDate(long bendDate) {
        // Integer division truncates: 1,500,999,999 ns becomes 1500 ms.
        return new Date(bendDate / 1000000L);
    }

    /**
     * Drops the sub-microsecond part of a nanosecond timestamp and represents
     * it as long
     */
    public static long timestampReducingNanos(Double nanos) {
        // For example, 1234567.0 becomes 1234 * 1000 = 1234000. A null argument throws on
        // unboxing.
        return Double.valueOf(nanos / 1000).longValue() * 1000L;
    }

}
