/*
 * Reads core CTDFS settings: default physical file system, scheme, ZooKeeper quorum and znode
 * root, iterator page size and write-handle-pool clean-up interval. CONF is the very instance
 * returned by Configs.getConf, so the static block that adds ctdfs-site.xml changes the shared
 * configuration. Once this class is initialized, values from that file are also visible through
 * Configs and the other context classes. Each accessor reads the configuration again on every
 * call.
 */
package com.privevik.ctdfs.common;

import org.apache.hadoop.conf.Configuration;

public final class CtdfsContext {
    private static final Configuration CONF = Configs.getConf();

    private static final String VERSION_KEY = "ctdfs.version";

    private static final String DEFAULT_PHY_FS_KEY = "ctdfs.default-physical-fs";
    private static final String DEFAULT_PHY_FS_VALUE = "hdfs://ctdfs";


    private static final String ITERATOR_PAGE_MAX_SIZE_KEY = "ctdfs.iterator.page.size";
    private static final int DEFAULT_ITERATOR_PAGE_MAX_SIZE_VALUE = 500;


    public static final String ZK_QUORUM_KEY = "ctdfs.zookeeper.quorum";

    private static final String SCHEME_KEY = "dfs.scheme";


    public static final String CLUSTER_NAME_KEY = "ctdfs.cluser.name";


    public static final String ZNODE_ROOT_KEY = "ctdfs.zookeeper.znode.root";
    public static final String DEFAULT_ZNODE_ROOT_VALUE = "/ctdfs";


    private static final String W_HANDLE_POOL_CLEAN_UP_INTERVAL_MS_KEY = "ctdfs.write-handle-pool.clean-up.interval.ms";
    private static final long DEFAULT_W_HANDLE_POOL_CLEAN_UP_INTERVAL_MS_VALUE = 300000L;

    static {
        // Loaded after the default resources, so ctdfs-site.xml entries take precedence over
        // ctdfs-default.xml; reading Configs.getConf above has already run the Configs static
        // block.
        CONF.addResource(Configs.CTDFS_SITE_CONF_FILE);
    }

    private CtdfsContext() {
        // Disable explicit object creation
    }

    public static Configuration getConf() {
        return CONF;
    }

    public static String version() {
        // No default, so the result is null when ctdfs.version is unset.
        return getConf().getTrimmed(VERSION_KEY);
    }


    public static String defaultPhyFs() {
        return getConf().getTrimmed(DEFAULT_PHY_FS_KEY, DEFAULT_PHY_FS_VALUE);
    }


    public static String scheme() {
        return getConf().getTrimmed(SCHEME_KEY, Constants.DEFAULT_SERVICE_NAME.toLowerCase());
    }

    // The cluster name is the configured scheme
    public static String clusterName() {
        return scheme();
    }

    public static String[] zkQuorum() {
        // Splits the value on commas and trims each entry; an unset key gives an empty array, not
        // null.
        return getConf().getTrimmedStrings(ZK_QUORUM_KEY);
    }


    public static int iteratorPageSize() {
        return getConf().getInt(ITERATOR_PAGE_MAX_SIZE_KEY, DEFAULT_ITERATOR_PAGE_MAX_SIZE_VALUE);
    }


    public static long wHandlePoolCleanUpIntervalMs() {
        // The default of 300000 ms is five minutes.
        return getConf().getLong(W_HANDLE_POOL_CLEAN_UP_INTERVAL_MS_KEY, DEFAULT_W_HANDLE_POOL_CLEAN_UP_INTERVAL_MS_VALUE);
    }


    public static String znodeRoot() {
        return getConf().getTrimmed(ZNODE_ROOT_KEY, DEFAULT_ZNODE_ROOT_VALUE);
    }
}
