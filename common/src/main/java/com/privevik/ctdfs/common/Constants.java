/*
 * Shared string, charset and delimiter constants; the private constructor prevents instantiation,
 * though the class is not final.
 */
package com.privevik.ctdfs.common;

import java.nio.charset.Charset;

import org.apache.commons.io.Charsets;

public class Constants {
    public static final String DEFAULT_SERVICE_NAME = "CTDFS";

    public static final String DEFAULT_IP_ADDR_STRING = "127.0.0.1";
    public static final String HTTP_SCHEME = "http";

    /**
     * DEFAULT_CHARSET and DEFAULT_CHARSET_STRING name the same encoding, one for APIs that take a
     * Charset and one for APIs that take a name.
     */
    public static final Charset DEFAULT_CHARSET = Charsets.UTF_8;
    public static final String DEFAULT_CHARSET_STRING = "UTF-8";


    public static final String EQUAL_DELIMITER = "=";
    public static final String COLON_DELIMITER = ":";

    public static final String VERTICAL_DELIMITER = "|";


    public static final String PERCENT = "%";
    /**
     * Regex-escaped vertical bar for String.split and other regex APIs, where a bare "|" is
     * alternation and would split between every character.
     */
    public static final String TRANSFER_VERTICAL_DELIMITER = "\\|";

    public static final String UNDERLINE_DELIMITER = "_";
    public static final String DOT_DELIMITER = ".";
    public static final String SLASH_DELIMITER = "/";
    public static final String COMMA_DELIMITER = ",";
    public static final String POUND_DELIMITER = "#";


    /**
     * Carriage return plus line feed; LINUX_LINEFEEDS_DELIMITER is the bare line feed.
     */
    public static final String LINEFEEDS_DELIMITER = "\r\n";
    public static final String LINUX_LINEFEEDS_DELIMITER = "\n";


    private Constants() {
        // Disable explicit object creation
    }
}
