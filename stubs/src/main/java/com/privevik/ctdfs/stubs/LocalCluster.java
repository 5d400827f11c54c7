package com.privevik.ctdfs.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.zookeeper.MiniZooKeeperCluster;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.NIOServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * Stand-in for the production cluster, for local use and for the tests: starts the real servers of
 * the HBase 1.7.2 mini cluster (ZooKeeper, HDFS and HBase) in-process on loopback, then provisions
 * what an administrator would: the root znode holding the HBase cluster id, a keytab made with
 * ktutil for dfs/&lt;hostname&gt;@LOCAL under &lt;root&gt;/keytab (authentication stays simple, so
 * no KDC is needed), namespace dfs with the meta tables dfs:dfs_dir and dfs:dfs_file (family f),
 * and the empty HDFS directory /dfs/demo to mount. The client configuration it writes
 * (core-site.xml, hbase-site.xml, ctdfs-site.xml, zoo.cfg) points every address at this machine.
 */
public class LocalCluster {
    private static final Log LOG = LogFactory.getLog(LocalCluster.class);

    public static final String ROOT_ZNODE = "/ctdfs";
    public static final String REALM = "LOCAL";
    public static final String MOUNT_DIR = "/dfs/demo";

    private static LocalCluster shared;

    private final HBaseTestingUtility util;
    private final File confDir;
    private final NIOServerCnxnFactory zkFactory;

    private LocalCluster(File confDir) throws Exception {
        this.confDir = confDir;
        // Client files left by an earlier run would point at ports that are gone.
        if (confDir.isDirectory()) {
            for (File f : confDir.listFiles()) {
                f.delete();
            }
        }
        confDir.mkdirs();
        if (System.getProperty("test.build.data.basedirectory") == null) {
            System.setProperty("test.build.data.basedirectory", new File(confDir.getAbsoluteFile().getParentFile(), "data").getPath());
        }
        Configuration conf = HBaseConfiguration.create();
        conf.setBoolean("hbase.filesystem.reorder.blocks", false);
        conf.set("hbase.zookeeper.quorum", "localhost");
        for (String key : new String[]{"hbase.master.ipc.address", "hbase.regionserver.ipc.address",
                "hbase.master.info.bindAddress", "hbase.regionserver.info.bindAddress"}) {
            conf.set(key, "127.0.0.1");
        }
        util = new HBaseTestingUtility(conf);
        // The mini ZooKeeper cluster binds every interface, so the server is started here on loopback.
        zkFactory = new NIOServerCnxnFactory();
        zkFactory.configure(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 100);
        File zkDir = Files.createTempDirectory("local-cluster-zk").toFile();
        zkFactory.startup(new ZooKeeperServer(zkDir, zkDir, 2000));
        util.setZkCluster(new MiniZooKeeperCluster(conf));
        conf.setInt("hbase.zookeeper.property.clientPort", getZkPort());
        util.startMiniCluster(1);
        provision();
        writeClientConf();
        LOG.info("Local cluster started, client configuration in [" + confDir.getAbsolutePath() + "].");
    }

    /**
     * Starts a cluster that writes its client configuration into confDir.
     */
    public static LocalCluster start(File confDir) throws Exception {
        return new LocalCluster(confDir);
    }

    /**
     * One cluster per process, for the tests.
     */
    public static synchronized LocalCluster shared(File confDir) throws Exception {
        if (shared == null) {
            shared = start(confDir);
        }
        return shared;
    }

    public Configuration getConfiguration() {
        return util.getConfiguration();
    }

    public int getZkPort() {
        return zkFactory.getLocalPort();
    }

    public String getZkQuorum() {
        return "localhost:" + getZkPort();
    }

    public FileSystem getFileSystem() throws IOException {
        return util.getDFSCluster().getFileSystem();
    }

    public File getConfDir() {
        return confDir;
    }

    public void shutdown() throws Exception {
        util.shutdownMiniCluster();
        zkFactory.shutdown();
    }

    private void provision() throws Exception {
        String clusterId;
        try (Admin admin = util.getConnection().getAdmin()) {
            clusterId = admin.getClusterStatus().getClusterId();
            admin.createNamespace(NamespaceDescriptor.create("dfs").build());
            for (String table : new String[]{"dfs:dfs_dir", "dfs:dfs_file"}) {
                HTableDescriptor descriptor = new HTableDescriptor(TableName.valueOf(table));
                descriptor.addFamily(new HColumnDescriptor("f"));
                admin.createTable(descriptor);
            }
        }
        getFileSystem().mkdirs(new Path(MOUNT_DIR));

        ZooKeeper zk = new ZooKeeper(getZkQuorum(), 30000, event -> { });
        try {
            zk.create(ROOT_ZNODE, clusterId.getBytes(StandardCharsets.UTF_8), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            zk.create(ROOT_ZNODE + "/keytab", makeKeytab(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } finally {
            zk.close();
        }
    }

    /**
     * A keytab for dfs/&lt;hostname&gt;@LOCAL, the principal the plug-in looks for, made by ktutil.
     */
    private byte[] makeKeytab() throws IOException, InterruptedException {
        String principal = "dfs/" + InetAddress.getLocalHost().getCanonicalHostName() + "@" + REALM;
        File keytab = new File(confDir, "dfs.keytab");
        Process process = new ProcessBuilder("ktutil").redirectErrorStream(true).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(("addent -password -p " + principal + " -k 1 -e aes256-cts-hmac-sha1-96\ndfs\nwkt "
                    + keytab.getAbsolutePath() + "\nquit\n").getBytes(StandardCharsets.UTF_8));
        }
        String output = read(process.getInputStream());
        if (process.waitFor() != 0 || !keytab.isFile()) {
            throw new IOException("ktutil failed: " + output);
        }
        LOG.info("Keytab made for [" + principal + "].");
        return Files.readAllBytes(keytab.toPath());
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private void writeClientConf() throws IOException {
        write("core-site.xml", "fs.defaultFS", getFileSystem().getUri().toString(),
                "fs.dfs.impl", "org.apache.hadoop.fs.DFSFileSystem",
                "hadoop.security.authentication", "simple",
                // A client's physical files must not ask for more replicas than there are datanodes,
                // or an append to them finds no datanode to add to its pipeline.
                "dfs.replication", String.valueOf(getFileSystem().getDefaultReplication(new Path("/"))));
        write("hbase-site.xml", "hbase.zookeeper.quorum", "localhost",
                "hbase.zookeeper.property.clientPort", String.valueOf(getZkPort()),
                "zookeeper.znode.parent", getConfiguration().get("zookeeper.znode.parent", "/hbase"));

        File zooCfg = new File(confDir, "zoo.cfg");
        Files.write(zooCfg.toPath(), ("clientPort=" + getZkPort() + "\n").getBytes(StandardCharsets.UTF_8));
        write("ctdfs-site.xml", "ctdfs.zookeeper.quorum", getZkQuorum(),
                "ctdfs.zookeeper.znode.root", ROOT_ZNODE,
                "ctdfs.zookeeper.conf.file", zooCfg.getAbsolutePath());

        // Warnings for the client tools; the iterator's main logs what it lists at INFO.
        Files.write(new File(confDir, "log4j.properties").toPath(), ("log4j.rootLogger=WARN,console\n"
                + "log4j.logger.com.privevik.ctdfs.core.iterator=INFO\n"
                + "log4j.logger.org.apache.hadoop.conf.Configuration=ERROR\n"
                + "log4j.appender.console=org.apache.log4j.ConsoleAppender\n"
                + "log4j.appender.console.target=System.err\n"
                + "log4j.appender.console.layout=org.apache.log4j.PatternLayout\n"
                + "log4j.appender.console.layout.ConversionPattern=%d{HH:mm:ss} %p %c{1}: %m%n\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes the properties as final, so that default files such as hbase-default.xml, which a
     * client may load after the site files, cannot replace them.
     */
    private void write(String name, String... keyValues) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<configuration>\n");
        for (int i = 0; i < keyValues.length; i += 2) {
            xml.append("  <property><name>").append(keyValues[i]).append("</name><value>").append(keyValues[i + 1])
                    .append("</value><final>true</final></property>\n");
        }
        Files.write(new File(confDir, name).toPath(), xml.append("</configuration>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Starts the cluster, writes the client configuration into args[0] (default
     * target/local-cluster/conf) and runs until stopped.
     */
    public static void main(String[] args) throws Exception {
        final LocalCluster cluster = start(new File(args.length > 0 ? args[0] : "target/local-cluster/conf"));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                cluster.shutdown();
            } catch (Exception e) {
                LOG.warn("Shutdown failed: " + e.getMessage(), e);
            }
        }));
        System.out.println("Local cluster is up. Client configuration: " + cluster.getConfDir().getAbsolutePath()
                + " ; ZooKeeper at " + cluster.getZkQuorum() + " ; HDFS at " + cluster.getFileSystem().getUri()
                + " ; empty directory to mount: " + MOUNT_DIR + ". Stop with Ctrl+C.");
        Thread.currentThread().join();
    }
}
