/*
 * Holds one process-wide Hadoop Configuration and registers the resource files that feed it. The
 * static block adds the Hadoop site files and the CTDFS default files as default resources, then
 * adds the HDP site file to CONF alone. Other context classes obtain CONF through getConf and may
 * add more resources to this same instance. The package-private getters wrap it for callers in
 * this package and return trimmed strings or parsed numbers, using the given defaults.
 */
package com.privevik.ctdfs.common;

import org.apache.hadoop.conf.Configuration;

/**
 * Shared Hadoop configuration with the CTDFS default resources registered.
 */
public final class Configs {
    /**
     * Created before the static block runs, because static initializers execute in textual order;
     * Hadoop reloads registered configurations whenever a default resource is added, so the
     * registrations below still reach this instance.
     */
    private static final Configuration CONF = new Configuration();

    private static final String HDP_DEFAULT_CONF_FILENAME = "ctdfs-hdp-default.xml";
    private static final String HDP_SITE_CONF_FILENAME = "ctdfs-hdp-site.xml";
    public static final String CORE_SITE_CONF_FILENAME = "core-site.xml";
    public static final String HDFS_SITE_CONF_FILENAME = "hdfs-site.xml";
    public static final String HBASE_SITE_CONF_FILENAME = "hbase-site.xml";
    public static final String YARN_SITE_CONF_FILENAME = "yarn-site.xml";
    public static final String MR_SITE_CONF_FILENAME = "mapred-site.xml";

    private static final String DFS_DEFAULT_CONF_FILENAME = "dfs-default.xml";

    public static final String DFS_SITE_CONF_FILENAME = "dfs-site.xml";

    private static final String CTDFS_DEFAULT_CONF_FILENAME = "ctdfs-default.xml";

    public static final String CTDFS_SITE_CONF_FILE = "ctdfs-site.xml";

    private static final String METRICS_DEFAULT_CONF_FILENAME = "ctdfs-metrics-default.xml";
    public static final String METRICS_SITE_CONF_FILE = "ctdfs-metrics-site.xml";

    private static final String REST_DEFAULT_CONF_FILENAME = "ctdfs-rest-default.xml";
    public static final String REST_SITE_CONF_FILENAME = "ctdfs-rest-site.xml";

    private static final String NI_DEFAULT_CONF_FILENAME = "ctdfs-ni-default.xml";
    public static final String NI_SITE_CONF_FILE = "ctdfs-ni-site.xml";

    static {
        // Default resources apply to every Configuration in the process that loads defaults, and
        // they load in the order added; a later file overrides earlier ones for non-final keys, so
        // ctdfs-default.xml, added last, wins over the Hadoop and service defaults before it.
        Configuration.addDefaultResource(CORE_SITE_CONF_FILENAME);
        Configuration.addDefaultResource(HDFS_SITE_CONF_FILENAME);

        Configuration.addDefaultResource(MR_SITE_CONF_FILENAME);
        Configuration.addDefaultResource(YARN_SITE_CONF_FILENAME);

        Configuration.addDefaultResource(HBASE_SITE_CONF_FILENAME);

        // NI
        Configuration.addDefaultResource(NI_DEFAULT_CONF_FILENAME);

        // REST
        Configuration.addDefaultResource(REST_DEFAULT_CONF_FILENAME);

        // Metrics
        Configuration.addDefaultResource(METRICS_DEFAULT_CONF_FILENAME);

        // HDP
        Configuration.addDefaultResource(HDP_DEFAULT_CONF_FILENAME);

        Configuration.addDefaultResource(DFS_DEFAULT_CONF_FILENAME);

        Configuration.addDefaultResource(CTDFS_DEFAULT_CONF_FILENAME);

        // Added only to CONF and loaded after all default resources, so its entries override the
        // defaults for this instance.
        CONF.addResource(HDP_SITE_CONF_FILENAME);
    }

    private Configs() {
        // Disable explicit object creation
    }

    public static Configuration getConf() {
        return CONF;
    }


    static String get(final String key) {
        // getTrimmed returns null for an unset key, so callers of this overload must handle a
        // missing value.
        return getConf().getTrimmed(key);
    }


    static String get(final String key, final String defaultValue) {
        return getConf().getTrimmed(key, defaultValue);
    }


    static int getInt(final String key, final int defaultValue) {
        // The default applies only when the key is absent; a stored value that is not an integer
        // makes getInt throw NumberFormatException.
        return getConf().getInt(key, defaultValue);
    }


    static boolean getBoolean(final String key, final boolean defaultValue) {
        return getConf().getBoolean(key, defaultValue);
    }


    static long getLong(final String key, final long defaultValue) {
        return getConf().getLong(key, defaultValue);
    }
}
