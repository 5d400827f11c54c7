package com.privevik.ctdfs.common;

import com.privevik.ctdfs.common.utils.FileUtils;
import com.privevik.ctdfs.common.utils.StringUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static-only accessor for ZooKeeper server settings, read from the server configuration file in
 * properties format and from its environment shell file. Client connection and retry settings come
 * from Configs.
 */
public final class ZooKeeperContext {
    private static final Log LOG = LogFactory.getLog(ZooKeeperContext.class);
    /**
     * Configuration properties
     */
    private static final Properties PROPS = new Properties();
    /**
     * Timeout in milliseconds as a {@link String} for connecting 
     * ZooKeeper server
     */
    private static final String ZK_CONN_TIMEOUT_MS_KEY =
            "ctdfs.zookeeper.connection.timeout.ms";
    /**
     * Default timeout in millisecond for connecting ZooKeeper server
     */
    private static final int DEFAULT_ZK_CONN_TIMEOUT_MS_VALUE =
            30 * 1000;
    /**
     * Maximum retries as a {@link String} for connecting 
     * ZooKeeper server
     */
    private static final String ZK_RETRIES_MAX_KEY =
            "ctdfs.zookeeper.retries.max";
    /**
     * Default maximum retries for connecting ZooKeeper server
     */
    private static final int DEFAULT_ZK_RETRIES_MAX_VALUE =
            3;
    /**
     * The initial amount of time in millisecond to wait between retries for connecting 
     * ZooKeeper server with exponential back off
     */
    private static final String ZK_RETRY_EBOP_BASE_SLEEP_TIME_MS_KEY =
            "ctdfs.zookeeper.retry.exponential-back-off.sleep-time.base.ms";
    /**
     * Default value for {@link ZooKeeperContext#ZK_RETRY_EBOP_BASE_SLEEP_TIME_MS_KEY}
     */
    private static final int DEFAULT_ZK_RETRY_EBOP_BASE_SLEEP_TIME_MS_VALUE =
            1000;
    /**
     * The maximum amount of time in millisecond to wait between retries for connecting 
     * ZooKeeper server with exponential back off
     */
    private static final String ZK_RETRY_EBOP_MAX_SLEEP_TIME_MS_KEY =
            "ctdfs.zookeeper.retry.exponential-back-off.sleep-time.max.ms";
    /**
     * Default value for {@link ZooKeeperContext#ZK_RETRY_EBOP_MAX_SLEEP_TIME_MS_KEY}
     */
    private static final int DEFAULT_ZK_RETRY_EBOP_MAX_SLEEP_TIME_MS_VALUE =
            1000;
    /**
     * System configuration file path for ZooKeeper server
     */
    private static final String ZK_CFG_PATH_KEY = 
            "ctdfs.zookeeper.conf.file";
    /**
     * ZooKeeper environment configuration file path for ZooKeeper server
     */
    private static final String ZK_ENV_SH_PATH_KEY = 
            "ctdfs.zookeeper.env.conf.file";
    /**
     * Default log directory path for ZooKeeper server
     */
    private static final String DEFAULT_ZK_LOG_DIR_VALUE = 
            "/var/log/zookeeper/";
    /**
     * Export key for parsing environment configuration file
     */
    private static final String EXPORT_KEY = 
            "export";
    /**
     * Default ZooKeeper server memory size: 1024MB
     */
    private static final long DEFAULT_SERVER_MEM_SIZE_VALUE =
            1024L;
    
    public static final String LOG_DIR_KEY = 
            "ctdfs.zookeeper.log.dir";
    public static final String MEM_SIZE_KEY =
            "ctdfs.zookeeper.mem.size";

    static {
        // Loaded once at class initialisation from the path under ctdfs.zookeeper.conf.file. An
        // IOException is logged and PROPS stays empty, so serverPort then returns 2181.
        try (InputStream cfgInputStream = new FileInputStream(cfg())) {
            PROPS.load(cfgInputStream);
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        }
    }
    
    private ZooKeeperContext(){}
    
    /**
     * Acquire ZooKeeper server port number
     * @return server port number
     */
    public static int serverPort(){
        // clientPort from the loaded file, else 2181. A non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(
                PROPS.getProperty("clientPort", 
                                  "2181"));
    }
    
    /**
     * Acquire configuration file path of the system
     * @return configuration file path of the system
     */
    private static String cfg() {
        return Configs.get(ZK_CFG_PATH_KEY);
    }
    
    /**
     * Acquire log directory
     * @return log directory
     */
    public static String logDir(){
        String key = "ZOO_LOG_DIR";
        // Returns the text between the first and second "=" of the ZOO_LOG_DIR export line,
        // trimmed; surrounding quotes are kept. Falls back to /var/log/zookeeper/ when no line
        // matches.
        String line = FileUtils.contentSearch(env(), EXPORT_KEY, key);
        if (null == line) {
            return DEFAULT_ZK_LOG_DIR_VALUE;
        } else {
            return line.split("=")[1].trim();
        }
    }
    
    /**
     * Acquire ZooKeeper server memory size, in MB
     * @return ZooKeeper server memory size
     */
    public static long serverMemSizeMB(){
        String key = "SERVER_JVMFLAGS";
        // Takes the first run of digits anywhere on the SERVER_JVMFLAGS line and returns it as MB
        // with no unit conversion, e.g. "export SERVER_JVMFLAGS=-Xmx512m" gives 512. With several
        // sizes on the line, the first one wins. The default is 1024 MB.
        String line = FileUtils.contentSearch(env(), EXPORT_KEY, key);
        if (null == line) {
            return DEFAULT_SERVER_MEM_SIZE_VALUE;
        }
        int start = StringUtils.firstDigitIndex(line);
        // Unlike the HDFS parsers, a digit at index 0 also falls back to the default, along with
        // -1 for no digit.
        if (0 >= start) {
            return DEFAULT_SERVER_MEM_SIZE_VALUE;
        }
        StringBuilder size = new StringBuilder();
        int len = line.length();
        char c;
        for (int i = start; i < len; i++) {
            c = line.charAt(i);
            if (!Character.isDigit(c)) {
                break;
            } else {
                size.append(c);
            }
        }
        if (0 >= size.length()) {
            return DEFAULT_SERVER_MEM_SIZE_VALUE;
        } else {
            return Long.parseLong(size.toString());
        }
    }
    
    /**
     * Acquire environment configuration file path
     * @return environment configuration file path
     */
    private static String env() {
        return Configs.get(ZK_ENV_SH_PATH_KEY);
    }
    
    /**
     * Timeout in milliseconds for connecting ZooKeeper server
     * @return timeout in milliseconds for connecting ZooKeeper server
     */
    public static int zkConnTimeoutMS() {
        // Default is 30 * 1000 = 30000 ms.
        return Configs.getInt(ZK_CONN_TIMEOUT_MS_KEY, DEFAULT_ZK_CONN_TIMEOUT_MS_VALUE);
    }
    
    /**
     * Maximum retries for connecting ZooKeeper server
     * @return maximum retries for connecting ZooKeeper server
     */
    public static int zkMaxRetries() {
        // Default is 3 retries.
        return Configs.getInt(ZK_RETRIES_MAX_KEY, DEFAULT_ZK_RETRIES_MAX_VALUE);
    }
    
    /**
     * The initial amount of time in millisecond to wait between retries for connecting
     * ZooKeeper server with exponential back off
     * @return initial amount of time in millisecond to wait between retries
     * for connecting ZooKeeper server with exponential back off
     */
    public static int zkExponentialBackoffRetryBaseSleepTimeMS() {
        // Default is 1000 ms.
        return Configs.getInt(ZK_RETRY_EBOP_BASE_SLEEP_TIME_MS_KEY, 
                              DEFAULT_ZK_RETRY_EBOP_BASE_SLEEP_TIME_MS_VALUE);
    }
    
    /**
     * The maximum amount of time in millisecond to wait between retries for connecting
     * ZooKeeper server with exponential back off
     * @return maximum amount of time in millisecond to wait between retries
     * for connecting ZooKeeper server with exponential back off
     */
    public static int zkExponentialBackoffRetryMaxSleepTimeMS() {
        // Default is 1000 ms, the same as the base sleep default.
        return Configs.getInt(ZK_RETRY_EBOP_MAX_SLEEP_TIME_MS_KEY, 
                              DEFAULT_ZK_RETRY_EBOP_MAX_SLEEP_TIME_MS_VALUE);
    }
}
