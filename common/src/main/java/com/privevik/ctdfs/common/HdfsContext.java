package com.privevik.ctdfs.common;

import com.privevik.ctdfs.common.utils.FileUtils;
import com.privevik.ctdfs.common.utils.StringUtils;
import com.privevik.ctdfs.common.utils.ZKUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

/**
 * Static-only accessor for HDFS, HA and NameNode settings. Values come from the shared
 * Configuration, from Configs, or from hadoop-env.sh under the configuration parent directory.
 * Each call reads the value again.
 */
public final class HdfsContext {
    private static final Log LOG = LogFactory.getLog(HdfsContext.class);
    
    /**
     * Captured once at class initialisation; every getConf() call returns this same instance.
     */
    private static final Configuration CONF = Configs.getConf();
    
    /**HA path in ZooKeeper key*/
    private static final String HA_ZNODE_PARENT_KEY = 
            "ctdfs.hadoop.ha.znode.parent";
    /**Default HA path in ZooKeeper value*/
    private static final String DEFAULT_HA_ZNODE_PARENT_VALUE = 
            "/hadoop-ha";
    /**Base name of active NameNode lock file in ZooKeeper*/
    private static final String HA_ZNODE_ASL_PATH =
            "ActiveStandbyElectorLock";
    /**Nameservice string IDs key*/
    private static final String NAMESERVICES_KEY =
            "dfs.nameservices";
    /**NameNode IDs keys for every nameservice*/
    private static final String NNS_KEY_PREFIX = 
            "dfs.ha.namenodes.";
    /**HTTP address keys for every NameNode*/
    private static final String NN_HTTP_ADDR_KEY_PREFIX =
            "dfs.namenode.http-address.";
    /**RPC address keys for every NameNode*/
    private static final String NN_RPC_ADDR_KEY_PREFIX = 
            "dfs.namenode.rpc-address.";
    /**DataNode HTTP port key*/
    private static final String DN_HTTP_ADDR_KEY = 
            "dfs.datanode.http.address";
    /**DataNode IPC port key*/
    private static final String DN_IPC_ADDR_KEY = 
            "dfs.datanode.ipc.address";
    /**JournalNode HTTP port address key*/
    private static final String JN_HTTP_ADDR_KEY = 
            "dfs.journalnode.http-address";
    /**Default NameNode RPC port*/
    public static final int DEFAULT_RPC_PORT = 8020;
    /**Default NameNode HTTP port*/
    public static final int DEFAULT_HTTP_PORT = 50070;
    /**Administrators key*/
    public static final String ADMINS_KEY = 
            "dfs.cluster.administrators";
    /**Default administrators value*/
    public static final String DEFAULT_ADMINS_VALUE = 
            "hdfs";
    /**Replication key*/
    public static final String REPLIC_KEY =
            "dfs.replication";
    /**Default replication value*/
    public static final int DEFAULT_REPLIC_VALUE =
            3;
    /**NameNody handler count key*/
    public static final String NN_HANDLER_COUNT_KEY =
            "dfs.namenode.handler.count";
    /**Default NameNode handler count value*/
    public static final int DEFAUTL_NN_HANDLER_COUNT_VALUE =
            100;
    /**Authentication type key*/
    public static final String AUTH_KEY =
            "hadoop.security.authentication";
    /**Default authentication type*/
    public static final String DEFAULT_AUTH_VALUE =
            "kerberos";
    /**NameNode hostname key*/
    public static final String NN_HOSTNAME_KEY =
            "ctdfs.hdfs.namenode.hostname";
    /**DataNode hostname key*/
    public static final String DN_HOSTNAME_KEY =
            "ctdfs.hdfs.datanode.hostname";
    /**NameNode host address key*/
    public static final String NN_HOST_ADDR_KEY =
            "ctdfs.hdfs.namenode.host.addr";
    /**DataNode host address key*/
    public static final String DN_HOST_ADDR_KEY =
            "ctdfs.hdfs.datanode.host.addr";
    /**NameNode directory key*/
    public static final String NN_DIR_KEY =
            "dfs.namenode.name.dir";
    /**DataNode directory key*/
    public static final String DN_DIR_KEY =
            "dfs.datanode.data.dir";
    /**HA key*/
    public static final String HA_KEY =
            "dfs.ha.automatic-failover.enabled ";
    /**Default HA value*/
    public static final boolean DEFAULT_HA_VALUE =
            true;
    /**NameNode heap size key*/
    public static final String NN_HEAP_SIZE_KEY =
            "ctdfs.hdfs.namenode.heap.size";
    /**Default NameNode heap size, in MB*/
    private static final long DEFAULT_NN_HEAP_SIZE_VALUE =
            32L * 1024L;
    /**DataNode heap size key*/
    public static final String DN_HEAP_SIZE_KEY =
            "ctdfs.hdfs.datanode.heap.size";
    /**Default DataNode heap size, in MB*/
    private static final long DEFAULT_DN_HEAP_SIZE_VALUE = 1024L;
    /**Max transfer threads key*/
    public static final String DN_MAX_TRANSFER_THREADS_KEY =
            "dfs.datanode.max.transfer.threads";
    /**Default max transfer threads value*/
    public static final int DEFAULT_DN_MAX_TRANSFER_THREADS_VALUE =
            16 * 1024;
    /**Block size key*/
    public static final String BLK_SIZE_KEY =
            "dfs.blocksize";
    /**Default block size value: 128MB*/
    public static final long DEFAULT_BLK_SIZE_VALUE =
            128L * 1024L * 1024L;
    /**Environment configuration file name*/
    private static final String DEFAULT_ENV_CONF_FILE =
            "hadoop-env.sh";
    /**Export key for parsing environment configuration file*/
    private static final String EXPORT_KEY = 
            "export";
    /**Hadoop configuration files parent directory path key*/
    private static final String CONF_PARENT_KEY = 
            "ctdfs.hadoop.conf.parent";
    /**Default hadoop configuration files parent directory path*/
    private static final String DEFAULT_CONF_PARENT_VALUE = 
            "/etc/hadoop/conf/";
    
    /**
     * Not instantiable; all members are static.
     */
    private HdfsContext(){}
    
    private static Configuration getConf() {
        return CONF;
    }
    
    /**
     * Acquire hadoop configuration files parent directory
     * @return configuration files parent directory
     */
    public static String confParentPath() {
        // Whitespace is trimmed. Falls back to /etc/hadoop/conf/ when the key is unset.
        return getConf().getTrimmed(CONF_PARENT_KEY, DEFAULT_CONF_PARENT_VALUE);
    }
    
    /**
     * Acquire core-site.xml path
     * @return core-site.xml path
     */
    public static String coreSiteConfPath() {
        // A slash is added only when the parent lacks one, e.g. "/etc/hadoop/conf" and
        // "/etc/hadoop/conf/" both give "/etc/hadoop/conf/core-site.xml".
        String parent = confParentPath();
        return parent + (parent.endsWith("/") ? "" : "/") + 
                Configs.CORE_SITE_CONF_FILENAME;
    }
    
    /**
     * Acquire hdfs-site.xml path
     * @return hdfs-site.xml path
     */
    public static String hdfsSiteConfPath() {
        // Same joining rule as coreSiteConfPath.
        String parent = confParentPath();
        return parent + (parent.endsWith("/") ? "" : "/") + 
                Configs.HDFS_SITE_CONF_FILENAME;
    }
    
    /**
     * Acquire mapred-site.xml path
     * @return mapred-site.xml path
     */
    public static String mrSiteConfPath() {
        // Same joining rule as coreSiteConfPath.
        String parent = confParentPath();
        return parent + (parent.endsWith("/") ? "" : "/") + 
                Configs.MR_SITE_CONF_FILENAME;
    }
    
    /**
     * Acquire administrators
     * @return administrators
     */
    public static String admins() {
        return getConf().getTrimmed(ADMINS_KEY, DEFAULT_ADMINS_VALUE);
    }
    
    /**
     * Acquire default replication
     * @return default replication
     */
    public static int replication() {
        return getConf().getInt(REPLIC_KEY, DEFAULT_REPLIC_VALUE);
    }
    
    /**
     * Acquire NameNode handlers count
     * @return NameNode handlers count
     */
    public static int nnHandlerCount() {
        return getConf().getInt(NN_HANDLER_COUNT_KEY, DEFAUTL_NN_HANDLER_COUNT_VALUE);
    }
    
    /**
     * Acquire authentication type
     * @return authentication type
     */
    public static String authentication() {
        return getConf().getTrimmed(AUTH_KEY, DEFAULT_AUTH_VALUE);
    }
    
    /**
     * Acquire NameNode directory
     * @return NameNode directory
     */
    public static String nnDir() {
        // No default: returns null when the key is unset.
        return getConf().getTrimmed(NN_DIR_KEY);
    }
    
    /**
     * Acquire DataNode directory
     * @return DataNode directory
     */
    public static String dnDir() {
        // No default: returns null when the key is unset.
        return getConf().getTrimmed(DN_DIR_KEY);
    }
    
    /**
     * Is HA cluster, default true
     * @return is HA
     */
    public static boolean isHA() {
        return getConf().getBoolean(HA_KEY, DEFAULT_HA_VALUE);
    }
    
    /**
     * Acquire DataNode max transfer threads value
     * @return DataNode max transfer threads value
     */
    public static int dnMaxTransferThreads() {
        // Default is 16 * 1024 = 16384 threads.
        return getConf().getInt(DN_MAX_TRANSFER_THREADS_KEY, DEFAULT_DN_MAX_TRANSFER_THREADS_VALUE);
    }
    
    /**
     * Acquire HDFS block size
     * @return HDFS block size
     */
    public static long blkSize() {
        // Default is 128L * 1024 * 1024 = 134217728 bytes.
        return getConf().getLong(BLK_SIZE_KEY, DEFAULT_BLK_SIZE_VALUE);
    }
    
    /**
     * Acquire NameNode heap size, in MB
     * @return NameNode heap size, in MB
     */
    public static long nnHeapSizeMB() {
        // Reads the hadoop-env.sh line that contentSearch matches on export, the key and -Xms, and
        // returns the digits after "-Xms" in MB. A g or G right after the digits multiplies by
        // 1024; any other suffix, or none, is taken as MB already. For example, "-Xms4g" gives
        // 4096 and "-Xms2048m" gives 2048. With no usable line or digits, the default 32 * 1024 =
        // 32768 MB is returned.
        String key = "HADOOP_NAMENODE_INIT_HEAPSIZE",
               xmsKey = "-Xms";
        String conf = FileUtils.contentSearch(envConfFile(), EXPORT_KEY, key, xmsKey);
        if (null == conf) {
            return DEFAULT_NN_HEAP_SIZE_VALUE;
        }
        
        // Only the text between the first "-Xms" and any later one is kept.
        String sizeStr = conf.split(xmsKey)[1].trim();
        // -1 means no digit follows, so the default applies. Non-digit characters before the first
        // digit are skipped.
        int start = StringUtils.firstDigitIndex(sizeStr);
        if (-1 == start) {
            return DEFAULT_NN_HEAP_SIZE_VALUE;
        }
        
        StringBuilder size = new StringBuilder();
        int i = start, len = sizeStr.length();
        char c;
        // Collects the unbroken digit run; i is left on the first non-digit, which is then read as
        // the unit.
        for (; i < len; i++) {
            c = sizeStr.charAt(i);
            if (!Character.isDigit(c)) {
                break;
            } else {
                size.append(c);
            }
        }
        if (0 < size.length()) {
            long result = Long.parseLong(size.toString());
            // The digits reach the end of the string, so there is no unit and the value is taken
            // as MB.
            if (i >= len) {
                return result;
            } else if ('g' != sizeStr.charAt(i) && 'G' != sizeStr.charAt(i)) {
                return result;
            } else {
                // Gigabytes to megabytes, e.g. 4 becomes 4096.
                return result * 1024L;
            }
        } else {
            return DEFAULT_NN_HEAP_SIZE_VALUE;
        }
    }
    
    /**
     * Acquire DataNode heap size, in MB
     * @return DataNode heap size, in MB
     */
    public static long dnHeapSizeMB() {
        // Same parsing as nnHeapSizeMB, but the value is read after "=" on the HADOOP_HEAPSIZE
        // export line and the default is 1024 MB. "HADOOP_HEAPSIZE=2g" gives 2048;
        // "HADOOP_HEAPSIZE=1000" gives 1000.
        String key = "HADOOP_HEAPSIZE";
        String conf = FileUtils.contentSearch(envConfFile(), EXPORT_KEY, key);
        if (null == conf) {
            return DEFAULT_DN_HEAP_SIZE_VALUE;
        }
        
        // Only the text between the first "=" and any second one is kept; with none, nothing is.
        String sizeStr = conf.substring(conf.indexOf('=') + 1).split("=")[0].trim();
        int start = StringUtils.firstDigitIndex(sizeStr);
        if (-1 == start) {
            return DEFAULT_DN_HEAP_SIZE_VALUE;
        }
        
        StringBuilder size = new StringBuilder();
        int i = start, len = sizeStr.length();
        char c;
        for (; i < len; i++) {
            c = sizeStr.charAt(i);
            if (!Character.isDigit(c)) {
                break;
            } else {
                size.append(c);
            }
        }
        if (0 < size.length()) {
            long result = Long.parseLong(size.toString());
            if (i >= len) {
                return result;
            } else if ('g' != sizeStr.charAt(i) && 'G' != sizeStr.charAt(i)) {
                return result;
            } else {
                return result * 1024L;
            }
        } else {
            return DEFAULT_DN_HEAP_SIZE_VALUE;
        }
    }
    
    /**
     * Acquire environment configuration file path
     * @return environment configuration file path
     */
    private static String envConfFile() {
        // hadoop-env.sh inside the configuration parent directory, joined with the same slash rule
        // as coreSiteConfPath.
        String parent = confParentPath();
        return parent + (parent.endsWith("/") ? "" : "/") + DEFAULT_ENV_CONF_FILE;
    }
    
    /**
     * Acquire all of the nameservices
     * @return nameservices
     */
    private static Collection<String> nameServices() {
        return getConf().getTrimmedStringCollection(NAMESERVICES_KEY);
    }
    
    /**
     * Acquire default nameservice ID
     * @return default nameservice ID
     */
    public static String defaultNameService() {
        // Takes the first entry of dfs.nameservices in listed order. With none configured, the
        // fallback is "ctdfs".
        Iterator<String> iterator = nameServices().iterator();
        if (iterator.hasNext()) {
            return iterator.next();
        } else {
            return Constants.DEFAULT_SERVICE_NAME.toLowerCase();
        }
    }
    
    /**
     * Acquire default NameNodes HTTP addresses<br>
     * Returns a table, keys are NameNodes IDs, values are HTTP addresses
     * @return default NameNodes HTTP addresses
     */
    public static Map<String, String> defaultNameNodeHttpAddrs() {
        return defaultNameNodeAddrs(NN_HTTP_ADDR_KEY_PREFIX);
    }
    
    /**
     * Acquire default NameNodes RPC addresses<br>
     * Returns a table, keys are NameNodes IDs, values are RPC addresses
     * @return default NameNodes RPC addresses
     */
    public static Map<String, String> defaultNameNodeRpcAddrs() {
        return defaultNameNodeAddrs(NN_RPC_ADDR_KEY_PREFIX);
    }
    
    /**
     * Acquire default NameNodes addresses<br>
     * Returns a table, keys are NameNodes IDs, values are addresses
     * @param prefix Key prefix, maybe NN_HTTP_ADDR_KEY_PREFIX or NN_RPC_ADDR_KEY_PREFIX
     * @return default NameNodes addresses
     */
    private static Map<String, String> defaultNameNodeAddrs(String prefix) {
        Configuration conf = getConf();
        String ns = defaultNameService();
        Collection<String> nnIDs = conf.getTrimmedStringCollection(NNS_KEY_PREFIX + ns);
        // HashMap, so the iteration order of NameNode IDs is unspecified.
        Map<String, String> nns = new HashMap<String, String>();
        for (String nnID : nnIDs) {
            nns.put(nnID, 
                    conf.getTrimmed(prefix + ns + "." + nnID, 
                            Constants.DEFAULT_IP_ADDR_STRING));
        }
        return nns;
    }
    
    /**
     * Acquire NameNodes HTTP addresses of all nameservices<br>
     * Returns a table, keys are nameservices IDs, values are also tables,
     * the 2nd dimension table keys are NameNodes IDs, values are HTTP address.
     * @return NameNodes HTTP addresses of all nameservices
     */
    public static Map<String, Map<String, String>> nnHttpAddrs() {
        return nnAddrs(NN_HTTP_ADDR_KEY_PREFIX);
    }
    
    /**
     * Acquire NameNodes RPC addresses of all nameservices<br>
     * Returns a table, keys are nameservices IDs, values are also tables,
     * the 2nd dimension table keys are NameNodes IDs, values are RPC address.
     * @return NameNodes RPC addresses of all nameservices
     */
    public static Map<String, Map<String, String>> nnRpcAddrs() {
        return nnAddrs(NN_RPC_ADDR_KEY_PREFIX);
    }
    
    /**
     * Acquire NameNodes addresses for all nameservices<br>
     * Returns a table, keys are nameservices IDs, values are also tables,
     * the 2nd dimension table keys are NameNodes IDs, values are addresses.
     * @param prefix Key prefix, maybe NN_HTTP_ADDR_KEY_PREFIX or NN_RPC_ADDR_KEY_PREFIX
     * @return NameNodes addresses for all nameservices
     */
    private static Map<String, Map<String, String>> nnAddrs(String prefix) {
        Configuration conf = getConf();
        // Holds whichever address kind prefix selects, HTTP or RPC.
        Map<String, Map<String, String>> addrs = new HashMap<String, Map<String, String>>();
        // Each nameservice gets its own inner map, which is empty when it has no dfs.ha.namenodes
        // entry. No nameservices gives an empty outer map.
        Collection<String> nameservices = conf.getTrimmedStringCollection(NAMESERVICES_KEY);
        for (String ns : nameservices) {
            Collection<String> nnIDs = conf.getTrimmedStringCollection(NNS_KEY_PREFIX + ns);
            Map<String, String> nns = new HashMap<String, String>();
            for (String nnID : nnIDs) {
                nns.put(nnID, 
                        conf.getTrimmed(prefix + ns + "." + nnID, 
                                Constants.DEFAULT_IP_ADDR_STRING));
            }
            addrs.put(ns, nns);
        }
        return addrs;
    }
    
    /**
     * Acquire active NameNode hostname for given nameservice<br>
     * The NameNode ID stored in the active NameNode lock file is matched
     * against the IDs that nnHttpAddrs returns.
     * @param nameservice Given nameservice ID
     * @return active NameNode hostname
     * @throws Exception
     */
    public static String activeNameNodeHostname(String nameservice) throws Exception {
        // The lock znode content is cut by nameservice.length() + 4 leading and 6 trailing
        // characters; for "ns1" the first 7 characters go. Content shorter than both cuts together
        // throws StringIndexOutOfBoundsException.
        String znodeContent = new String(ZKUtils.get(haZNodePath(nameservice))),
               idHost = znodeContent.substring(nameservice.length() + 4, znodeContent.length() - 6);
        LOG.info("Host information with NameNode ID is [" + idHost + "].");
        // The nameservice must be listed in dfs.nameservices; otherwise nns is null and the loop
        // throws NullPointerException.
        Map<String, String> nns = nnHttpAddrs().get(nameservice);
        for (String id : nns.keySet()) {
            // The remaining text must begin with one of the configured NameNode IDs.
            if (!idHost.startsWith(id)) {
                continue;
            }
            // The two characters after the ID are skipped; the rest is taken as the hostname.
            String hostname = idHost.substring(id.length() + 2);
            // Accepted only when this NameNode's configured HTTP address begins with that
            // hostname, e.g. "host1:50070" for "host1".
            if (nns.get(id).startsWith(hostname)) {
                LOG.info("Active NameNode hostname is ["+ hostname + "].");
                return hostname;
            }
        }
        // When no ID matches, falls back to loopback rather than throwing.
        return Constants.DEFAULT_IP_ADDR_STRING;
    }
    
    /**
     * Acquire active NameNode hostname for default nameservice
     * @return active NameNode hostname for default nameservice
     * @throws Exception
     */
    public static String defaultActiveNameNodeHostname() throws Exception {
        return activeNameNodeHostname(defaultNameService());
    }
    
    /**
     * Acquire active NameNode lock file path, i.e. HA node path in ZK
     * @param nameservice Given nameservice
     * @return active NameNode lock file path
     */
    private static String haZNodePath(String nameservice) {
        // Read through Configs. Example: a parent of "hadoop-ha" or "/hadoop-ha/" with nameservice
        // "ns1" gives "/hadoop-ha/ns1/ActiveStandbyElectorLock".
        String parent = Configs.get(HA_ZNODE_PARENT_KEY, DEFAULT_HA_ZNODE_PARENT_VALUE);
        StringBuilder path = new StringBuilder();
        if (!parent.startsWith("/")) {
            path.append("/");
        }
        path.append(parent);
        if (!parent.endsWith("/")) {
            path.append("/");
        }
        return path.append(nameservice).append("/").append(HA_ZNODE_ASL_PATH).toString();
    }
    
    /**
     * Acquire DataNode HTTP port number
     * @return DataNode HTTP port number
     */
    public static int dnHttpPort() {
        return Integer.parseInt(
                Configs.get(DN_HTTP_ADDR_KEY)
                       .split(":")[1]);
    }
    
    /**
     * Acquire DataNode IPC port number
     * @return DataNode IPC port number
     */
    public static int dnIpcPort() {
        // Same "host:port" rule as dnHttpPort.
        return Integer.parseInt(
                Configs.get(DN_IPC_ADDR_KEY)
                       .split(":")[1]);
    }
    
    /**
     * Acquire JournalNode HTTP address
     * @return JournalNode HTTP address
     */
    private static String jnHttpAddr() {
        return Configs.get(JN_HTTP_ADDR_KEY);
    }
    
    /**
     * Acquire JournalNode HTTP port number
     * @return JournalNode HTTP port number
     */
    public static int jnHttpPort() {
        // Same "host:port" rule as dnHttpPort.
        return Integer.parseInt(jnHttpAddr().split(":")[1]);
    }
}
