/*
 * Closes each given Closeable in argument order with commons-io closeQuietly, which skips nulls
 * and swallows IOExceptions, so one failed close never stops the rest.
 */
package com.privevik.ctdfs.common.utils;

import java.io.Closeable;

/**
 * IOUtils
 */
public class IOUtils {

    /**
     * constructor
     */
    private IOUtils(){

    }

    /**
     * quietly close
     * @param closeables 需要关闭的
     */
    public static void closeQuietly(Closeable... closeables){
        for(Closeable closeable : closeables){
            org.apache.commons.io.IOUtils.closeQuietly(closeable);
        }
    }
}
