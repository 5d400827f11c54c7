/*
 * The HDFS block size key with its default of 134217728 bytes, i.e. 128 × 1024 × 1024 (128 MiB).
 */
package com.privevik.ctdfs.common;

public class HDFSConstants {
    static final String BLOCK_SIZE_BYTES_KEY = "dfs.blocksize";
    static final int DEFAULT_BLOCK_SIZE_BYTES_VALUE = 134217728;

    private HDFSConstants() {
    }
}
