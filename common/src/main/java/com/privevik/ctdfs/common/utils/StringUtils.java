package com.privevik.ctdfs.common.utils;

/**
 * String helpers
 */
public final class StringUtils {

    /**
     * constructor
     */
    private StringUtils(){

    }

    /**
     * Index of the first decimal digit in the string
     * @param str string
     * @return index, or -1 when the string holds no digit
     */
    public static int firstDigitIndex(String str){
        for (int i = 0; i < str.length(); i++) {
            if (Character.isDigit(str.charAt(i))) {
                return i;
            }
        }
        return -1;
    }
}
