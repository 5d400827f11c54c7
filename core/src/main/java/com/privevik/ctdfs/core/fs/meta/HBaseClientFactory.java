/*
 * Static factory that builds an HBaseClientImpl and hands it out only as IHBaseClient.
 */
package com.privevik.ctdfs.core.fs.meta;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;

public class HBaseClientFactory {

    private HBaseClientFactory(){

    }

    public static IHBaseClient create(Configuration conf) throws IOException{
        return new HBaseClientImpl(conf);
    }
}
