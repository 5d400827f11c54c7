/*
 * Derives HBase settings from three sources. The shared configuration supplies ports, ZooKeeper
 * keys and memory fractions. The hbase-env.sh file under the configured HBase conf directory
 * supplies the log directory and heap sizes. The master znode in ZooKeeper supplies the active
 * master host. File lookups go through FileUtils.contentSearch and fall back to fixed defaults
 * when it returns null. activeMasterHostname reads the path built by masterZNodePath through
 * ZKUtils.
 */
package com.privevik.ctdfs.common;

import com.privevik.ctdfs.common.utils.FileUtils;
import com.privevik.ctdfs.common.utils.StringUtils;
import com.privevik.ctdfs.common.utils.ZKUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

public final class HbaseContext {

    private static final Log LOG = LogFactory.getLog(HbaseContext.class);

    private static final Configuration CONF = Configs.getConf();

    private static final String ZNODE_PARENT_KEY = "zookeeper.znode.parent";
    private static final String ZK_QUORUM_KEY = "ctdfs.zookeeper.quorum";
    private static final String ZK_MASTER_ZNODE = "master";

    private static final String ZK_SESSION_TIMEOUT_KEY = "zookeeper.session.timeout";
    private static final int DEFAULT_ZK_SESSION_TIMEOUT_VALUE = 90000;

    public static final String M_INFO_PORT_KEY = "hbase.master.info.port";
    private static final int DEFAULT_M_INFO_PORT_VALUE = 16010;

    public static final String MASTER_PORT_KEY = "hbase.master.port";
    private static final int DEFAULT_MASTER_PORT_VALUE = 16000;

    public static final String RS_INFO_PORT_KEY = "hbase.regionserver.info.port";
    private static final int DEFAULT_RS_INFO_PORT_VALUE = 16030;

    public static final String RS_PORT_KEY = "hbase.regionserver.port";
    private static final int DEFAULT_RS_PORT_VALUE = 16020;

    public static final String REGION_MAX_FILESIZE_KEY = "hbase.hregion.max.filesize";
    private static final long DEFAULT_REGION_MAX_FILESIZE_VALUE = 10L * 1024 * 1024 * 1024; // 10G;

    public static final String LOG_DIR_KEY = "ctdfs.hbase.log.dir";
    private static final String DEFAULT_LOG_DIR_VALUE = "/var/log/hbase/";

    private static final String DEFAULT_ENV_CONF_FILE = "hbase-env.sh";
    private static final String EXPORT_KEY = "export";

    private static final String XMX_KEY = "-Xmx";
    private static final long DEFAULT_M_MAX_HEAP_SIZE_MB_VALUE = 1024L; // 1G
    private static final long DEFAULT_RS_MAX_HEAP_SIZE_MB_VALUE = 20480L; // 20G

    public static final String COMPACTION_MAX_FILES_KEY = "hbase.hstore.compaction.max";
    private static final int DEFAULT_COMPACTION_MAX_FILES_VALUE = 10;

    public static final String SUPER_USER_KEY = "hbase.superuser";
    private static final String DEFAULT_SUPER_USER_VALUE = "hbase";


    public static final String M_HOST_ADDR_KEY = "ctdfs.hbase.master.host.addr";
    public static final String RS_HOST_ADDR_KEY = "ctdfs.hbase.regionserver.host.addr";


    public static final String M_MAX_HEAP_SIZE_KEY = "ctdfs.hbase.master.heap.size.max";
    public static final String RS_MAX_HEAP_SIZE_KEY = "ctdfs.hbase.regionserver.heap.size.max";
    public static final String RS_HEAP_SIZE_KEY = "ctdfs.hbase.regionserver.heap.size";


    // Start index of the master hostname in the master znode content
    private static final int DEFAULT_MASTER_ZNODE_STRING_START_INDEX = 33;
    // Number of trailing characters after the master hostname in the master znode content
    private static final int DEFAULT_MASTER_ZNODE_STRING_SUFFIX_LENGTH = 14;


    private static final String HFILE_BLK_CACHE_SIZE_KEY = "hfile.block.cache.size";
    private static final float DEFAULT_BUFFER_PERCENTAGE_VALUE = 0.4f;  // Default of hbase;
    private static final String RS_GLB_MEM_SIZE_KEY = "hbase.regionserver.global.memstore.size";
    public static final String RS_WBUFFER_PERCENTAGE_KEY = "ctdfs.hbase.regionserver.buffer.write.percentage";
    public static final String RS_RBUFFER_PERCENTAGE_KEY = "ctdfs.hbase.regionserver.buffer.read.percentage";


    private static final String CONF_PARENT_KEY = "ctdfs.hbase.conf.parent";
    private static final String DEFAULT_CONF_PARENT_VALUE = "/etc/hbase/conf/";

    private HbaseContext() {
        // Disable explicit object creation
    }

    private static Configuration getConf() {
        return CONF;
    }


    private static String confParentPath() {
        return getConf().getTrimmed(CONF_PARENT_KEY, DEFAULT_CONF_PARENT_VALUE);
    }

    public static String hbaseSiteConfPath() {
        String parent = confParentPath();
        // Inserts a slash only when the parent lacks one, so "/etc/hbase/conf" and
        // "/etc/hbase/conf/" both give "/etc/hbase/conf/hbase-site.xml".
        return parent + (parent.endsWith(Constants.SLASH_DELIMITER) ? "" : Constants.SLASH_DELIMITER) + Configs.HBASE_SITE_CONF_FILENAME;
    }

    public static float rsGlobalMemSize() {
        // HBase reads this as a fraction of the region server heap; the 0.4 default is shared with
        // hfileBlkCacheSize.
        return getConf().getFloat(RS_GLB_MEM_SIZE_KEY, DEFAULT_BUFFER_PERCENTAGE_VALUE);
    }


    public static float hfileBlkCacheSize() {
        return getConf().getFloat(HFILE_BLK_CACHE_SIZE_KEY, DEFAULT_BUFFER_PERCENTAGE_VALUE);
    }


    public static String activeMasterHostname() throws Exception {
        // Decodes the znode bytes with the platform default charset and keeps the text between the
        // fixed prefix and suffix lengths; for example, 60 characters of content give
        // substring(33, 46), a 13-character hostname. Content shorter than 47 characters makes
        // substring throw StringIndexOutOfBoundsException.
        String znodeContent = new String(ZKUtils.get(masterZNodePath()));

        String hostname = znodeContent.substring(DEFAULT_MASTER_ZNODE_STRING_START_INDEX,
            znodeContent.length() - DEFAULT_MASTER_ZNODE_STRING_SUFFIX_LENGTH);

        LOG.info("Active Master hostname is [" + hostname + "].");
        return hostname;
    }


    public static String superUser() {
        return getConf().getTrimmed(SUPER_USER_KEY, DEFAULT_SUPER_USER_VALUE);
    }


    public static int compactionMaxFiles() {
        return getConf().getInt(COMPACTION_MAX_FILES_KEY, DEFAULT_COMPACTION_MAX_FILES_VALUE);
    }


    private static String envConfFile() {
        String parent = confParentPath();
        return parent + (parent.endsWith(Constants.SLASH_DELIMITER) ? "" : Constants.SLASH_DELIMITER) + DEFAULT_ENV_CONF_FILE;
    }


    public static String logDir() {
        // Builds the variable name HBASE_LOG_DIR from its parts and asks contentSearch for it
        // together with "export".
        final String key = "HBASE" + Constants.UNDERLINE_DELIMITER + "LOG" + Constants.UNDERLINE_DELIMITER + "DIR";

        String conf = FileUtils.contentSearch(envConfFile(), EXPORT_KEY, key);

        if (null == conf) {
            return DEFAULT_LOG_DIR_VALUE;
        } else {
            // Takes the trimmed text between the first and second '='; for example, "export
            // HBASE_LOG_DIR=/data/hbase/logs" gives "/data/hbase/logs", and a match with no '='
            // throws ArrayIndexOutOfBoundsException.
            return conf.split(Constants.EQUAL_DELIMITER)[1].trim();
        }
    }


    public static long rsMaxHeapSizeMB() {
        return getMaxHeapSizeMB("HBASE_REGIONSERVER_OPTS", DEFAULT_RS_MAX_HEAP_SIZE_MB_VALUE);
    }


    public static long masterMaxHeapSizeMB() {
        return getMaxHeapSizeMB("HBASE_MASTER_OPTS", DEFAULT_M_MAX_HEAP_SIZE_MB_VALUE);
    }


    /**
     * Asks contentSearch for an export entry with the given OPTS variable and -Xmx, then turns the
     * first run of digits after -Xmx into megabytes. For example, "-Xmx16g -XX:+UseG1GC" leaves
     * "16g -XX:+UseG1GC", the digits "16" and then 'g', so the result is 16 * 1024 = 16384.
     * "-Xmx4096m" gives 4096, and so does a bare "-Xmx4096" at the end of the text.
     */
    private static long getMaxHeapSizeMB(String key, long defaultValue) {
        String conf = FileUtils.contentSearch(envConfFile(), EXPORT_KEY, key, XMX_KEY);

        if (null == conf) {
            return defaultValue;
        }

        // Only the text after the first -Xmx is examined.
        String tmp = conf.split(XMX_KEY)[1].trim();

        // Skips leading non-digit characters such as quotes; text with no digit at all falls back
        // to the default.
        final int start = StringUtils.firstDigitIndex(tmp);
        if (-1 == start) {
            return defaultValue;
        }

        StringBuilder result = new StringBuilder();

        int i = start;
        final int len = tmp.length();
        char c;

        for (; i < len; i++) {
            c = tmp.charAt(i);
            if (Character.isDigit(c)) {
                result.append(c);
            } else {
                break;
            }
        }

        if (result.length() > 0) {
            long size = Long.parseLong(result.toString());

            // The digits ran to the end of the text, so there is no unit letter and the number is
            // returned unchanged.
            if (i >= len) {
                return size;
            }

            // Only a G or g suffix is scaled by 1024; m, M or any other character leaves the
            // number as it is.
            if ('G' != tmp.charAt(i) && 'g' != tmp.charAt(i)) {
                return size;
            }

            return size * 1024L;
        } else {
            return defaultValue;
        }
    }


    public static long regionMaxFileSize() {
        return getConf().getLong(REGION_MAX_FILESIZE_KEY, DEFAULT_REGION_MAX_FILESIZE_VALUE);
    }


    public static int masterInfoPort() {
        return getConf().getInt(M_INFO_PORT_KEY, DEFAULT_M_INFO_PORT_VALUE);
    }


    public static int masterPort() {
        return getConf().getInt(MASTER_PORT_KEY, DEFAULT_MASTER_PORT_VALUE);
    }

    public static int rsInfoPort() {
        return getConf().getInt(RS_INFO_PORT_KEY, DEFAULT_RS_INFO_PORT_VALUE);
    }

    public static int rsPort() {
        return getConf().getInt(RS_PORT_KEY, DEFAULT_RS_PORT_VALUE);
    }

    public static String znodeParent() {
        // Defaults to "ctdfs", with no leading slash; masterZNodePath adds one.
        return getConf().getTrimmed(ZNODE_PARENT_KEY, Constants.DEFAULT_SERVICE_NAME.toLowerCase());
    }

    public static String zkQuorum() {
        // Reads the same key as CtdfsContext.zkQuorum but returns the raw comma-separated string,
        // or null when unset.
        return getConf().getTrimmed(ZK_QUORUM_KEY);
    }

    public static int zkSessionTimeoutMS() {
        return getConf().getInt(ZK_SESSION_TIMEOUT_KEY, DEFAULT_ZK_SESSION_TIMEOUT_VALUE);
    }

    public static String masterZNodePath() {
        String parent = znodeParent();

        StringBuilder path = new StringBuilder();
        // Adds leading and trailing slashes only where missing, so "ctdfs", "/ctdfs" and "/ctdfs/"
        // all give "/ctdfs/master".
        path.append(parent.startsWith(Constants.SLASH_DELIMITER) ? "" : Constants.SLASH_DELIMITER)
            .append(parent)
            .append(parent.endsWith(Constants.SLASH_DELIMITER) ? "" : Constants.SLASH_DELIMITER)
            .append(ZK_MASTER_ZNODE);
        return path.toString();
    }
}
