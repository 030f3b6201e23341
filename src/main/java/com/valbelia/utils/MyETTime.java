/*
 * Wall-clock helpers giving epoch milliseconds and a default-format date string.
 */
package com.valbelia.utils;

import java.util.Date;

public class MyETTime {
    public static long now() {
        return System.currentTimeMillis();
    }
    public static String date() { return new Date().toString(); }
}
