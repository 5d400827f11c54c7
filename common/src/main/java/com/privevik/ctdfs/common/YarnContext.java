package com.privevik.ctdfs.common;

import com.privevik.ctdfs.common.utils.NetUtils;
import com.privevik.ctdfs.common.utils.ZKUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;

/**
 * 
 * <p>Title</p>
 * YARN context<br/>
 * <p>Description</p>
 * Contains all of YARN cluster information<br/>
 */
public final class YarnContext {
    /**
     * Captured once at class initialisation. It is used only for the RM ID list; other values go
     * through Configs.
     */
    private static final Configuration CONF = Configs.getConf();
    
    /**ResourceManager web app address key*/
    private static final String WEBAPP_ADDR_KEY =
            "yarn.resourcemanager.webapp.address";
    /**NodeManager address key*/
    private static final String NM_ADDR_KEY =
            "yarn.nodemanager.address";
    /**Cluster ID key*/
    private static final String CLUSTER_ID_KEY =
            "yarn.resourcemanager.cluster-id";
    /**Default cluster ID value*/
    private static final String DEFAULT_CLUSTER_ID_VALUE =
            "yarn-cluster";
    /**ZK base path key*/
    private static final String ZK_BASE_PATH_KEY =
            "yarn.resourcemanager.ha.automatic-failover.zk-base-path";
    /**Default ZK base path value*/
    private static final String DEFAULT_ZK_BASE_PATH_VALUE =
            "/yarn-leader-election";
    /**IDs of ResourceManagers key*/
    private static final String RM_IDS_KEY =
            "yarn.resourcemanager.ha.rm-ids";
    /**WebApp address key prefix*/
    private static final String RM_WEBAPP_ADDR_KEY_PREFIX =
            "yarn.resourcemanager.webapp.address.";
    /**Active ResourceManager lock file path*/
    private static final String ACTIVE_STANDBY_LOCK_ZNODE =
            "/ActiveStandbyElectorLock";
    /**ResourceManager WebApp default port*/
    public static final int DEFAULT_WEBAPP_PORT =
            8088;
    
    private YarnContext(){}
    
    private static Configuration getConf() {
        return CONF;
    }
    
    /**
     * Acquire yarn-site.xml path
     * @return yarn-site.xml path
     */
    public static String yarnSiteConfPath() {
        // Shares the HDFS configuration parent directory, with the same slash joining rule.
        String parent = HdfsContext.confParentPath();
        return parent + (parent.endsWith("/") ? "" : "/") + 
                Configs.YARN_SITE_CONF_FILENAME;
    }
    
    /**
     * Acquire ResourceManager web app address
     * @return ResourceManager web app address
     */
    private static String webAppAddr() {
        return Configs.get(WEBAPP_ADDR_KEY);
    }
    
    /**
     * Acquire ResourceManager web app host
     * @return ResourceManager web app host
     */
    public static String webAppHost() {
        // Text before the first colon, e.g. "host1:8088" gives "host1". Without a colon, the whole
        // value is returned.
        return webAppAddr().split(":")[0];
    }
    
    /**
     * Acquire ResourceManager web app port
     * @return ResourceManager web app port
     */
    public static int webAppPort() {
        // Text after the first colon; a value without a colon throws
        // ArrayIndexOutOfBoundsException.
        return Integer.parseInt(webAppAddr().split(":")[1]);
    }
    
    /**
     * Acquire ResourceManagers web app addresses
     * @return ResourceManagers web app addresses
     */
    public static Map<String, String> rmWebApps() {
        Collection<String> rmIDs = getConf().getTrimmedStringCollection(RM_IDS_KEY);
        Map<String, String> rms = Collections.synchronizedMap(new HashMap<String, String>());
        for (String rmID : rmIDs) {
            rms.put(rmID, 
                    Configs.get(RM_WEBAPP_ADDR_KEY_PREFIX + rmID, Constants.DEFAULT_IP_ADDR_STRING));
        }
        return rms;
    }
    
    /**
     * Acquire active ResourceManager hostname
     * @return active ResourceManager hostname
     * @throws Exception
     */
    public static String activeRMHostname() throws Exception {
        // The znode content is split at the cluster ID, used as a regular expression. After its
        // first occurrence come the RM ID's field tag and length bytes, then the RM ID. The
        // content must contain the cluster ID, or index 1 throws. An RM ID not in rmWebApps
        // resolves to loopback.
        String info = new String(ZKUtils.get(activeLockZNodePath()));
        String rmID = info.split(clusterID())[1].substring(2);
        return NetUtils.host(rmWebApps().getOrDefault(rmID, Constants.DEFAULT_IP_ADDR_STRING));
    }
    
    /**
     * Acquire cluster ID
     * @return cluster ID
     */
    private static String clusterID() {
        return Configs.get(CLUSTER_ID_KEY, DEFAULT_CLUSTER_ID_VALUE);
    }
    
    /**
     * Acquire zookeeper base path on this application used
     * @return Zookeeper base path on this application used
     */
    private static String zkBasePath() {
        return Configs.get(ZK_BASE_PATH_KEY, DEFAULT_ZK_BASE_PATH_VALUE);
    }
    
    /**
     * Acquire active ResourceManager lock file path in Zookeeper
     * @return active ResourceManager lock file path in Zookeeper
     */
    private static String activeLockZNodePath() {
        // With the defaults this builds
        // "/yarn-leader-election/yarn-cluster/ActiveStandbyElectorLock". For each part, one
        // leading slash is added if missing and one trailing slash removed.
        StringBuilder path = new StringBuilder();
        if (!zkBasePath().startsWith("/")) {
            path.append("/");
        }
        path.append(zkBasePath());
        if (zkBasePath().endsWith("/")) {
            path.deleteCharAt(path.length() - 1);
        }
        if (!clusterID().startsWith("/")) {
            path.append("/");
        }
        path.append(clusterID());
        if (clusterID().endsWith("/")) {
            path.deleteCharAt(path.length() - 1);
        }
        path.append(ACTIVE_STANDBY_LOCK_ZNODE);
        return path.toString();
    }
    
    /**
     * NodeManager port
     * @return NodeManager port
     */
    public static int nmPort() {
        // Expects "host:port" and parses the part after the first colon, as in webAppPort.
        return Integer.parseInt(Configs.get(NM_ADDR_KEY).split(":")[1]);
    }
}
