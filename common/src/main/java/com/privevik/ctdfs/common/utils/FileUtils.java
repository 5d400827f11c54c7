/*
 * Reads a text file line by line as UTF-8 and returns the first line that contains every given
 * keyword as a substring, or null when no line matches or the file cannot be opened.
 */
package com.privevik.ctdfs.common.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 文件工具类
 */
public final class FileUtils {
    /**
     * logger
     */
    private static final Log LOG = LogFactory.getLog(FileUtils.class);

    /**
     * constructor
     */
    private FileUtils(){

    }

    /**
     *
     * 查找文件中第一个包含所有关键字的行
     * @param fileName file
     * @param keywords keywords
     * @return result
     */
    public static String contentSearch(String fileName, String... keywords){

        File file = new File(fileName);
        String substr;
        int num = keywords.length;
        try ( Scanner scan = new Scanner(file, "UTF-8")) {
            while (scan.hasNextLine()) {
                substr = scan.nextLine();
                int i = 0;
                // The loop stops i at the first keyword the line lacks, so i == num only when all
                // of them matched. With no keywords, num is 0 and the first line is returned.
                // Example: keywords a and b match the line xab.
                for (i = 0; i < num; i++) {
                    if (!substr.contains(keywords[i])) {
                        break;
                    }
                }
                if (i == num) {
                    return substr;
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file is logged and treated the same as no match.
            LOG.error(e.getMessage(), e);
            return null;
        }


        return null;
    }
}
