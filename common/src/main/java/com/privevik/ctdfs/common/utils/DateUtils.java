package com.privevik.ctdfs.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date and time helpers
 */
public final class DateUtils {

    /**
     * constructor
     */
    private DateUtils(){

    }

    /**
     * The current time as yyyyMMddHHmmss
     * @return formatted time
     */
    public static String getYYYMMDDHHMISS(){
        return toString(System.currentTimeMillis(), "yyyyMMddHHmmss");
    }

    /**
     * Format a time in milliseconds
     * @param millis time in milliseconds
     * @param pattern SimpleDateFormat pattern
     * @return formatted time
     */
    public static String toString(long millis, String pattern){
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }
}
