/*
 * One process-wide Hadoop Configuration with typed getters, backed by the Hadoop, HBase and
 * project XML files registered as default resources.
 */
package com.privevik.ctdfs.common;

import org.apache.hadoop.conf.Configuration;

public class BaseContext {
    private static final Configuration CONF = new Configuration();

    static {
        // CONF already exists when this block runs, and Hadoop reloads existing Configuration
        // objects when a default resource is added; later files override earlier ones for the same
        // key.
        Configuration.addDefaultResource("core-site.xml");
        Configuration.addDefaultResource("hdfs-site.xml");
        Configuration.addDefaultResource("hbase-site.xml");
        Configuration.addDefaultResource("dfs-default.xml");
        Configuration.addDefaultResource("dfs-site.xml");

        Configuration.addDefaultResource("ctdfs-rest-site.xml");
        Configuration.addDefaultResource("ctdfs-ambari-site.xml");
    }

    private BaseContext() {}

    public static Configuration getConf() {
        return CONF;
    }

    public static String getString(String name, String defaultValue) {
        return CONF.get(name, defaultValue);
    }

    /**
     * Returns the default if the key is absent; a present but non-integer value throws
     * NumberFormatException.
     */
    public static int getInt(String name, int defaultValue) {
        return CONF.getInt(name, defaultValue);
    }

    public static long getLong(String name, long defaultValue) {
        return CONF.getLong(name, defaultValue);
    }
}
