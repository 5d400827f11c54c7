/*
 * Builds and caches one shared context for each ZooKeeper quorum and root znode. Each context
 * holds a started Curator client, a keytab-based Kerberos login, an HBase client and the managers
 * built on this context. A static initializer loads the default and site configuration resources
 * and records the process id, host name, IP and client id shared by all instances. Construction
 * runs in a fixed order: ZooKeeper starts first because the keytab is read from it, the login then
 * wraps HBase client creation, and the cluster-id check needs both before the managers are built.
 * Static helpers derive znode paths, table names and inode prefix lists from configuration and
 * paths.
 */
package com.privevik.ctdfs.core.common;

import com.privevik.ctdfs.common.CtdfsContext;
import com.privevik.ctdfs.core.fs.meta.HBaseClientFactory;
import com.privevik.ctdfs.core.fs.meta.IHBaseClient;
import com.privevik.ctdfs.core.metrics.MetricsContext;
import com.privevik.ctdfs.core.metrics.MetricsPusher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.utils.ZKPaths;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;

public class DFSContext {
    private static final Log LOG = LogFactory.getLog(DFSContext.class);
    /**
     * Static, so it is shared by all contexts; each constructor run replaces it with the login
     * that run made, and getUGI returns the most recent one.
     */
    private static UserGroupInformation ugi;
    private static final int pid;
    private static String hostname;
    private static String ip;
    private static final String clientId;
    private static FileSystem.Statistics statistics;
    private static final Configuration defaultConf;

    static {
        LOG.info("jdk.version=" + System.getProperty("java.version"));
        // Resources are registered before defaultConf is created so that it loads them; in Hadoop
        // a resource added later overrides an earlier one for non-final keys, so the site files
        // override the default files above them and the ctdfs files come last.
        Configuration.addDefaultResource("core-default.xml");
        Configuration.addDefaultResource("hdfs-default.xml");
        Configuration.addDefaultResource("hbase-default.xml");
        Configuration.addDefaultResource("dfs-default.xml");
        Configuration.addDefaultResource("core-site.xml");
        Configuration.addDefaultResource("hdfs-site.xml");
        Configuration.addDefaultResource("hbase-site.xml");
        Configuration.addDefaultResource("dfs-site.xml");
        Configuration.addDefaultResource("ctdfs-default.xml");
        Configuration.addDefaultResource("ctdfs-site.xml");
        defaultConf = new Configuration();

        String processName = ManagementFactory.getRuntimeMXBean().getName();
        // The runtime name has the form pid@host on common JVMs, so the part before "@" is parsed;
        // a non-numeric prefix would throw here and fail class initialization.
        pid = Integer.parseInt(processName.split("@")[0]);
        try {
            // Lookup failures fall back to "unknown" so that loading the class does not fail.
            hostname = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            hostname = "unknown";
        }
        try {
            ip = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException uhe) {
            ip = "unknown";
        }

        // For pid 1234 on host h1 this gives "1234@h1".
        clientId = pid + "@" + hostname;
        LOG.info("Attributes initialized, IP is [" + ip + "], client ID is [" + clientId + "].");
    }

    public static void loadDefaultConfigs() {
    }

    public static Configuration getDefaultConf(){
        return defaultConf;
    }

    public static DFSContext getDefaultContext() throws IOException {
        return getInstance(getDefaultConf());
    }

    public long getStartTime() {
        // JVM start time in milliseconds since the epoch, read from the RuntimeMXBean captured per
        // instance.
        return runtimeMXBean.getStartTime();
    }

    public String getID() {
        return id;
    }

    /**
     * Keyed by getID(conf), so configurations that list the same quorum hosts in any order with
     * the same root znode share one context.
     */
    private static final Map<String, DFSContext> instanceMap = new ConcurrentHashMap<String, DFSContext>();

    /**
     * The unlocked lookup serves the common case, and the check is repeated under the class lock
     * so that only one context, with its ZooKeeper session, login and HBase client, is built per
     * id; a constructor that throws leaves nothing in the map.
     */
    public static DFSContext getInstance(Configuration conf) throws IOException {
        String id = getID(conf);
        if (instanceMap.containsKey(id))
            return instanceMap.get(id);
        else {
            DFSContext context;
            synchronized (DFSContext.class) {
                if (!instanceMap.containsKey(id)) {
                    instanceMap.put(id, new DFSContext(conf));
                }
                context = instanceMap.get(id);
            }
            return context;
        }
    }


    private static String getID(Configuration conf) {
        String rootZNode = getRootZNode(conf);
        String zookeeperQuorum = conf.get(CtdfsContext.ZK_QUORUM_KEY, "127.0.0.1");
        Set<String> idStringSet = new TreeSet<String>();
        for (String token : zookeeperQuorum.split(",")) {
            token = token.trim();
            if (token != null && token.length() > 0)
                idStringSet.add(token);
        }
        StringBuilder s = new StringBuilder();
        for (String token : idStringSet) {
            s.append(token + ",");
        }
        // Drops the trailing comma the loop leaves after the last host.
        s.deleteCharAt(s.length() - 1);
        s.append(rootZNode);
        return s.toString();
    }

    private DFSContext(final Configuration conf) throws IOException {
        this.conf = conf;
        this.id = getID(conf);
        final String zookeeperQuorum = conf.get(CtdfsContext.ZK_QUORUM_KEY, "127.0.0.1");
        final int zookeeperSessionTimeout = conf.getInt(DFSConstants.CONF_DFS_ZOOKEEPER_SESSIONTIMEOUT, DFSConstants.DEFAULT_ZOOKEEPER_SESSIONTIMEOUT);
        // Base sleep of 1000 ms with at most 3 retries for ZooKeeper operations.
        ExponentialBackoffRetry retryPolicy =
                new ExponentialBackoffRetry(1000, 3);
        curatorFramework = CuratorFrameworkFactory.builder()
                .connectString(zookeeperQuorum)
                .retryPolicy(retryPolicy)
                .connectionTimeoutMs(60 * 1000).sessionTimeoutMs(zookeeperSessionTimeout).build();
        // Must be started before readDFSUGI, because createKeyTabFile fetches the keytab through
        // this client.
        curatorFramework.start();
        try {
            // Writes the keytab file and logs in from it; the result goes into the static ugi.
            ugi = readDFSUGI(conf);
        } catch (InterruptedException e) {
            throw new IOException("readDFSUGI() failed:" + e.getMessage(), e);
        }
        try {
            // The HBase client is created inside doAs, so it runs as the keytab login.
            ugi.doAs(new PrivilegedExceptionAction<Void>() {
                @Override
                public Void run() throws Exception {
                    // The copy leaves the caller's conf unchanged while dfs-hbase-site.xml is
                    // layered on top for HBase only.
                    Configuration hbaseConf = new Configuration(conf);
                    hbaseConf.addResource("dfs-hbase-site.xml");
                    long start = System.currentTimeMillis();
                    hbaseClient = HBaseClientFactory.create(hbaseConf);
                    LOG.info("HBase client initialized, which cost [" + (System.currentTimeMillis() - start) + "]ms.");
                    return null;
                }
            });
        } catch (InterruptedException e) {
            throw new IOException("DFSContext initialize Failed:" + e.getMessage(), e);
        }
        // Needs both curatorFramework and hbaseClient set; the managers below receive this and are
        // built only after the check passes.
        checkConf();
        this.mountManager = new MountManager(this);
        this.metaManager = new MetaManager(this);
        this.socketLogger = new SocketLogger(this);
        this.metricsContext = new MetricsContext();
        this.metricsPusher = new MetricsPusher(this);
    }

    /**
     * method to validate hbase conf.
     *
     * @throws java.io.IOException
     */
    private void checkConf() throws IOException {
        try {
            // The root znode's data is treated as the expected cluster id: null or one-byte data
            // skips the check, non-UUID text only logs a warning, and a UUID must equal the HBase
            // client's cluster id.
            byte[] data = this.curatorFramework.getData().forPath(getRootZNode());
            if (data != null && data.length > 1) {
                String s = new String(data);
                try {
                    UUID.fromString(s);
                } catch (Exception e) {
                    LOG.warn("HBase ID is not seted: [" + s + "]");
                    return;
                }
                if (s.equals(hbaseClient.getClusterId()) == false) {
                    throw new IOException("Wrong hbase-site.xml,hbase info unmatched["
                            + hbaseClient.toString() + "," + hbaseClient.getClusterId() +
                            "],clusterId must be:" + s);
                }
            }
        } catch (Exception e) {
            // Every failure, including the mismatch above and ZooKeeper errors such as a missing
            // root znode, is rethrown as an IOException with the same message.
            throw new IOException(e.getMessage(), e);
        }
    }

    public String getLockZNode(Path path) {
        String lockPart = path.toUri().getPath().substring(1); // 去掉开头的"/"
        if (lockPart.indexOf("/") > 0) {
            lockPart = lockPart.substring(0, lockPart.indexOf("/"));
        }
        String lockZNode = ZKPaths.makePath(getRootZNode(), "lock");
        return ZKPaths.makePath(lockZNode, path.toUri().getAuthority() + "_" + lockPart);
    }

    public static UserGroupInformation getUGI() {
        return ugi;
    }

    public Configuration getConf() {
        return conf;
    }

    public CuratorFramework getCuratorFramework() {
        return curatorFramework;
    }

    public SocketLogger getSocketLogger() {
        return socketLogger;
    }

    public IHBaseClient getHbaseClient() {
        return hbaseClient;
    }

    public MetricsContext getMetricsContext() {
        return metricsContext;
    }

    public MetricsPusher getMetricsPusher() {
        return metricsPusher;
    }

    public MetaManager getMetaManager() {
        return metaManager;
    }

    public MountManager getMountManager() {
        return mountManager;
    }

    public static String getRootZNode(Configuration conf) {
        return conf.getTrimmed(CtdfsContext.ZNODE_ROOT_KEY);
    }

    public String getRootZNode() {
        return getRootZNode(conf);
    }

    public String getKeyTabZNode() {
        // Read by createKeyTabFile to obtain the keytab bytes.
        String keytabZNode = ZKPaths.makePath(getRootZNode(), "keytab");
        LOG.info("Got Kerberos principle ZNode, path is [" + keytabZNode + "].");
        return keytabZNode;
    }

    /**
     * Yields root/mounts/mountName/clients; getStatZNode below builds the sibling stat node the
     * same way.
     */
    public String getClientsZNode(String mountName) {
        String mountsZRoot = ZKPaths.makePath(getRootZNode(), "mounts");
        String mountZNode = ZKPaths.makePath(mountsZRoot, mountName);
        return ZKPaths.makePath(mountZNode, "clients");
    }

    public String getStatZNode(String mountName) {
        String mountsZRoot = ZKPaths.makePath(getRootZNode(), "mounts");
        String mountZNode = ZKPaths.makePath(mountsZRoot, mountName);
        return ZKPaths.makePath(mountZNode, "stat");
    }

    public String getScheme() {
        return getScheme(conf);
    }

    public static String getScheme(Configuration conf) {
        return conf.get(DFSConstants.CONF_DFS_SCHEME, DFSConstants.DEFAULT_DFS_SCHEME);
    }

    /**
     * Returns the literal string "null" when the current user cannot be determined.
     */
    public static String getUserName() {
        try {
            return UserGroupInformation.getCurrentUser().getShortUserName();
        } catch (IOException e) {
            return "null";
        }
    }

    public String getSuperUser() {
        return getSuperUser(conf);
    }

    public String getSuperGroup() {
        return getSuperGroup(conf);
    }

    /**
     * With super user u and scheme s this yields "u:s_dir", in HBase namespace:table form; the
     * file table differs only by the "_file" suffix, and the instance versions build the same
     * names from this context's conf.
     */
    public static String getDirHTableName(Configuration conf) {
        return getSuperUser(conf) + ":" +  getScheme(conf) + "_dir";
    }

    public static String getFileHTableName(Configuration conf) {
        return getSuperUser(conf) + ":" +  getScheme(conf) + "_file";
    }

    public static String getSuperUser(Configuration conf) {
        return conf.get(DFSConstants.CONF_DFS_SUPERUSER, DFSConstants.DEFAULT_DFS_SUPERUSER);
    }

    public static String getSuperGroup(Configuration conf) {
        return conf.get(DFSConstants.CONF_DFS_SUPERGROUP, DFSConstants.DEFAULT_DFS_SUPERGROUP);
    }

    public String getDirHTableName() {
        return getSuperUser() + ":" + getScheme() + "_dir";
    }

    public String getFileHTableName() {
        return getSuperUser() + ":" + getScheme() + "_file";
    }

    public static FileSystem.Statistics getStatistics() {
        return statistics;
    }

    /**
     * Static, so the statistics set here are shared by every context in the process.
     */
    public static void setStatistics(FileSystem.Statistics statistics) {
        DFSContext.statistics = statistics;
    }

    public static int getPID() {
        return pid;
    }

    public static String getHostName() {
        return hostname;
    }

    public static String getClientId() {
        return clientId;
    }

    public static String getIP() {
        return ip;
    }

    public static List<String> getINodes(Path path) {
        String mountPoint = MountManager.getMountPoint(path);
        List<String> inodeList = new ArrayList<>();
        String[] tokens = path.toUri().getRawPath().split("/");
        if (tokens.length == 0)
            inodeList.add(mountPoint + "/");
        for (int i = 0; i < tokens.length; i++) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(mountPoint);
            for (int j = 0; j <= i; j++)
                stringBuilder.append(tokens[j] + "/");
            inodeList.add(stringBuilder.toString());
        }
        return inodeList;
    }

    public static String getCtdfsDefaultPhysicalFs(Configuration conf) {
        return conf.get(DFSConstants.DFS_DEFAULT_PHYSICAL_FS, DFSConstants.DFS_DEFAULT_PHYSICAL_FS_VALUE);
    }

    public String getCtdfsDefaultPhysicalFs() {
        return getCtdfsDefaultPhysicalFs(conf);
    }

    private String getPrincipal(Configuration conf) throws IOException, InterruptedException {
        // "_HOST" in the template is replaced by the canonical host name. If that principal is not
        // among the super user's keytab principals, one of them is picked at random, and an empty
        // list raises an IOException.
        String principalTemplate = conf.get(DFSConstants.DFS_USER_KEYTAB_PRINCIPAL, getScheme() + DFSConstants.DFS_USER_KEYTAB_PRINCIPAL_SUFFIX);
        String principal = principalTemplate.replace("_HOST", getHostName());
        LOG.info("Current host principle :[" + principal + "].");
        List<String> principalList = klist(getKeyTabFileName());
        LOG.info("klist method return principleList size :[" + principalList.size() + "]");
        if (principalList.isEmpty()) {
            throw new IOException("No principal of " + getSuperUser() + " in the keytab");
        }
        if (!principalList.contains(principal)) {
            principal = principalList.get(new Random().nextInt(principalList.size()));
        }
        return principal;
    }

    private UserGroupInformation readDFSUGI(Configuration conf) throws IOException, InterruptedException {
        // The keytab file is rewritten from ZooKeeper before each login, which then reads it.
        createKeyTabFile(conf);
        String principal = getPrincipal(conf);
        LOG.info("Principle is [" + principal + "].");

        return UserGroupInformation.loginUserFromKeytabAndReturnUGI(principal, getKeyTabFileName());
    }

    public List<String> klist(String fileName) throws IOException, InterruptedException {
        List<String> resultList = new ArrayList<String>();
        Process process = Runtime.getRuntime().exec("/usr/bin/klist -kt " + fileName);
        // The error stream is drained on its own thread so that a full stderr pipe cannot stall
        // the child while stdout is read here.
        new Thread(new ErrorStreamHandler(process.getErrorStream()), ErrorStreamHandler.class.getSimpleName()).start();
        InputStream in = process.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line = null;
        // These three reads skip klist's header lines; on each later line the last space-separated
        // token is taken as the principal, and only those starting with the super user name are
        // kept.
        reader.readLine();
        reader.readLine();
        reader.readLine();
        while ((line = reader.readLine()) != null) {
            if (line.trim().length() == 0) continue;
            String[] tokens = line.trim().split(" ");
            String principal = tokens[tokens.length - 1];
            LOG.info("Principle is [" + principal + "].");
            if (principal != null && principal.startsWith(getSuperUser())) {
                resultList.add(principal);
            }
        }
        reader.close();
        // Output is read to the end before waiting; a nonzero exit discards what was collected and
        // returns an empty list, which getPrincipal turns into an IOException.
        if (process.waitFor() != 0) {
            return new ArrayList<String>();
        }
        return resultList;
    }

    public static String getKeyTabFileName() {
        // The OS user name and the pid are part of the name, so separate users and processes get
        // distinct keytab files.
        return DFSConstants.KEY_TAB_FILENAME_PREFIX + System.getProperty("user.name") + "." + getPID();
    }

    public synchronized void createKeyTabFile(Configuration conf) throws IOException, InterruptedException {
        // Any earlier file is removed first because Files.createFile fails when the name already
        // exists; such a failure surfaces as the IOException below. synchronized keeps two callers
        // on one context from interleaving the delete and the create.
        if (new File(getKeyTabFileName()).exists()) {
            new File(getKeyTabFileName()).delete();
        }

        OutputStream out = null;
        try {
            // Readable by this user alone, and made new, so no file or link left under that name by
            // another user is written through.
            out = Files.newOutputStream(Files.createFile(Paths.get(getKeyTabFileName()),
                    PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))));
            byte[] keytabBytes = getCuratorFramework().getData().forPath(getKeyTabZNode());
            out.write(keytabBytes);
        } catch (Exception e) {
            throw new IOException("get keytab failed:" + e.getMessage(), e);
        } finally {
            if (out != null)
                out.close();
        }
    }

    /**
     * Collects all stderr lines, joined without separators, and logs them once as an error; a null
     * stream makes run a no-op.
     */
    private static class ErrorStreamHandler implements Runnable {
        private BufferedReader reader;

        public ErrorStreamHandler(InputStream is) {
            if (is == null) {
                return;
            }
            reader = new BufferedReader(new InputStreamReader(is));
        }

        @Override
        public void run() {
            if (reader == null)
                return;
            try {
                StringBuilder builder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                if (builder.length() > 0) {
                    LOG.error("Error occurred: \n" + builder.toString());
                }
            } catch (Throwable ex) {
                LOG.error("Unexpected exception", ex);
            } finally {
                try {
                    if (reader != null)
                        reader.close();
                } catch (Throwable e) {
                }
            }
        }
    }

    private CuratorFramework curatorFramework = null;
    private SocketLogger socketLogger;
    private Configuration conf;
    private IHBaseClient hbaseClient;
    private MetaManager metaManager;
    private MountManager mountManager;
    private MetricsContext metricsContext;
    private MetricsPusher metricsPusher;
    private String id;
    /**
     * Per-instance bean read by getStartTime.
     */
    private RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();

    private static String fixName(String name) {
        // convert old-style to URI-style
        if (name.equals("local")) {
            LOG.warn("\"local\" is a deprecated filesystem name."
                    + " Use \"file:///\" instead.");
            name = "file:///";
        } else if (name.indexOf('/') == -1) {
            LOG.warn("\"" + name + "\" is a deprecated filesystem name."
                    + " Use \"hdfs://" + name + "/\" instead.");
            name = "hdfs://" + name;
        }
        if (name.startsWith("file:")) {
            name = "dfs.scheme://";
        } else if (name.startsWith("hdfs:")) {
            name = "dfs.scheme:" + name.substring(5);
        }
        return name;
    }

    /**
     * Requires an authority, used as the mount point, and rejects any query part; the scheme and
     * path are not checked.
     */
    public static void chekURI(URI uri, Configuration conf) throws IOException {
        String mountPoint = uri.getAuthority();
        if (mountPoint == null) {
            throw new IOException("Invalid URI:" + uri + ",mountPoint is null,expceting dfs://<mountPoint>/<path>");
        }
        if (uri.getQuery() != null) {
            throw new IOException("Invalid URI:" + uri + ",query part is not supported");
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {

        Path path = new Path("mixfs://dlc/a/b/c");
        // Prints 4 for this path, as traced in getINodes.
        System.out.println(getINodes(path).size());
    }
}
