package com.privevik.ctdfs.common.utils;

import com.privevik.ctdfs.common.Configs;

import java.io.IOException;
import java.util.Collection;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * HDFS 工具类
 */
public class HDFSUtils {
    /**
     * constructor
     */
    private HDFSUtils(){

    }

    /**
     * 获取指定路径的大小
     * @param path 路径
     * @return 大小
     */
    public static long size(String path) throws IOException{
        // An instance of its own, not the JVM-wide cached one that other holders share, so it can
        // be closed here.
        final FileSystem hdfs = FileSystem.newInstance(Configs.getConf());
        // getLength() is the logical file size in bytes, without counting replication.
        long size = hdfs.getContentSummary(new Path(path)).getLength();
        org.apache.commons.io.IOUtils.closeQuietly(hdfs);
        return size;
    }

    /**
     * 获取指定路径的大小
     * @param paths 路径
     * @return 大小
     */
    public static long size(Collection<String> paths) throws IOException{
        // Lengths are summed path by path, so overlapping or repeated paths are counted more than
        // once.
        long size = 0L;
        final FileSystem hdfs = FileSystem.newInstance(Configs.getConf());
        for(String path : paths){
            size += hdfs.getContentSummary(new Path(path)).getLength();
        }
        org.apache.commons.io.IOUtils.closeQuietly(hdfs);
        return size;
    }


}
