/*
 * Checks the static settings readers against a shared local cluster and a temporary configuration
 * directory. A class-level setup starts the cluster and writes env and KDC files. It then points
 * the shared Configuration at that directory, so each reader parses text laid out the way it
 * expects. Tests that change a key restore or unset it in a finally block, so later tests see the
 * setup values.
 */
package com.privevik.ctdfs.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.privevik.ctdfs.common.utils.ZKUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.server.namenode.ha.proto.HAZKInfoProtos.ActiveNodeInfo;
import org.apache.hadoop.yarn.proto.YarnServerResourceManagerServiceProtos.ActiveRMInfoProto;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The settings readers, on env files and znodes written here in the layouts they parse.
 */
public class ContextsTest {
    /**
     * The tests change this Configuration in place, so readers that use the same instance see each
     * change on their next call.
     */
    private static final Configuration CONF = Configs.getConf();

    private static void file(File dir, String name, String text) throws Exception {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void znode(String path, byte[] data) throws Exception {
        // Missing parent znodes such as /hadoop-ha/ns1 are created first, so a fresh cluster needs
        // no setup.
        ZKUtils.getCuratorFramework().create().creatingParentsIfNeeded().forPath(path, data);
    }

    @BeforeClass
    public static void writeFiles() throws Exception {
        // The cluster must be running before anything touches ZKUtils, whose client reads the
        // quorum once when the class loads.
        ClusterTests.cluster();
        File dir = Files.createTempDirectory("conf").toFile();
        file(dir, "hadoop-env.sh", "# HDFS\nexport HADOOP_NAMENODE_INIT_HEAPSIZE=\"-Xms4g\"\nexport HADOOP_HEAPSIZE=2048\n");
        file(dir, "hbase-env.sh", "export HBASE_LOG_DIR=/data/log/hbase\nexport HBASE_MASTER_OPTS=\"-Xms1g -Xmx8g\"\n"
                + "export HBASE_REGIONSERVER_OPTS=\"-Xmx512m\"\n");
        file(dir, "zookeeper-env.sh", "export ZOO_LOG_DIR=/data/log/zk\nexport SERVER_JVMFLAGS=-Xmx768m\n");
        file(dir, "kdc.conf", "[kdcdefaults]\n kdc_ports = 88\n kdc_tcp_ports = 88\n");
        // The Hadoop parent is set without a trailing slash and the HBase one with a slash, so
        // both forms of path joining are used.
        CONF.set("ctdfs.hadoop.conf.parent", dir.getPath());
        CONF.set("ctdfs.hbase.conf.parent", dir.getPath() + "/");
        CONF.set("ctdfs.zookeeper.env.conf.file", new File(dir, "zookeeper-env.sh").getPath());
        CONF.set("ctdfs.kerberos.kdc.conf", new File(dir, "kdc.conf").getPath());
    }

    @Test
    public void clusterSettings() throws Exception {
        assertEquals("/ctdfs", CtdfsContext.znodeRoot());
        assertArrayEquals(new String[]{ClusterTests.cluster().getZkQuorum()}, CtdfsContext.zkQuorum());
        assertEquals(500, CtdfsContext.iteratorPageSize());
        assertEquals("org.apache.hadoop.fs.DFSFileSystem", BaseContext.getString("fs.dfs.impl", null));
        assertEquals(ClusterTests.cluster().getZkPort(), ZooKeeperContext.serverPort());
        assertEquals(88, KerberosConfigs.kdcDefaultPort());
        assertEquals("127.0.0.1", KerberosConfigs.kdcAdminServerHost());
        // no decoder for the hidden token: the fallback applies
        assertEquals("admin", AmbariContext.serverUserName());
        assertEquals("admin", AmbariContext.serverUserToken());
    }

    @Test
    public void envFileReaders() throws Exception {
        // "-Xms4g" has the unit g, so 4 * 1024 = 4096; "HADOOP_HEAPSIZE=2048" has no unit and
        // stays 2048 MB.
        assertEquals(4096L, HdfsContext.nnHeapSizeMB());
        assertEquals(2048L, HdfsContext.dnHeapSizeMB());
        assertEquals("/data/log/hbase", HbaseContext.logDir());
        assertEquals(8192L, HbaseContext.masterMaxHeapSizeMB());
        assertEquals(512L, HbaseContext.rsMaxHeapSizeMB());
        assertEquals("/data/log/zk", ZooKeeperContext.logDir());
        assertEquals(768L, ZooKeeperContext.serverMemSizeMB());
        // With no env file to read, the HBase readers are expected to return their defaults.
        CONF.set("ctdfs.hbase.conf.parent", "/nonexistent");
        try {
            assertEquals("/var/log/hbase/", HbaseContext.logDir());
            assertEquals(20480L, HbaseContext.rsMaxHeapSizeMB());
        } finally {
            CONF.set("ctdfs.hbase.conf.parent", new File(CONF.get("ctdfs.hadoop.conf.parent")).getPath());
        }

        // hadoop-env.sh as shipped: the heap size line commented out, with no value
        String parent = CONF.get("ctdfs.hadoop.conf.parent");
        File shipped = Files.createTempDirectory("shipped").toFile();
        // Whether the search skips this commented line or returns it, no digit follows "=", so
        // dnHeapSizeMB falls back to 1024 MB.
        file(shipped, "hadoop-env.sh", "#export HADOOP_HEAPSIZE=\n");
        CONF.set("ctdfs.hadoop.conf.parent", shipped.getPath());
        try {
            assertEquals(1024L, HdfsContext.dnHeapSizeMB());
        } finally {
            CONF.set("ctdfs.hadoop.conf.parent", parent);
        }
    }

    @Test
    public void activeNameNodeFromTheElectorLock() throws Exception {
        CONF.set("dfs.nameservices", "ns1");
        CONF.set("dfs.ha.namenodes.ns1", "nn1,nn2");
        CONF.set("dfs.namenode.http-address.ns1.nn1", "nnhost1:50070");
        CONF.set("dfs.namenode.http-address.ns1.nn2", "nnhost2:50070");
        try {
            // The lock data is a serialized ActiveNodeInfo, and the test relies on its layout
            // fitting the fixed cuts in activeNameNodeHostname. The result is nnhost2 because
            // nn2's configured HTTP address "nnhost2:50070" begins with it.
            znode("/hadoop-ha/ns1/ActiveStandbyElectorLock", ActiveNodeInfo.newBuilder().setNameserviceId("ns1")
                    .setNamenodeId("nn2").setHostname("nnhost2").setPort(8020).setZkfcPort(8019).build().toByteArray());
            assertEquals("nnhost2", HdfsContext.activeNameNodeHostname("ns1"));
            // dfs.nameservices lists only ns1, so the default nameservice resolves to the same
            // lock.
            assertEquals("nnhost2", HdfsContext.defaultActiveNameNodeHostname());
        } finally {
            CONF.unset("dfs.nameservices");
        }
    }

    @Test
    public void activeMasterAndResourceManagerFromTheirZnodes() throws Exception {
        String parent = CONF.get("zookeeper.znode.parent");
        // The parent has no leading slash, yet the expected master path starts with "/".
        CONF.set("zookeeper.znode.parent", "testhbase");
        try {
            assertEquals("/testhbase/master", HbaseContext.masterZNodePath());
            // Only "mhost", set between fixed-length padding, is expected back as the hostname.
            znode("/testhbase/master", ("0123456789012345678901234567890ab" + "mhost" + "0123456789abcd").getBytes(StandardCharsets.UTF_8));
            assertEquals("mhost", HbaseContext.activeMasterHostname());
        } finally {
            CONF.set("zookeeper.znode.parent", parent);
        }

        // The lock names rm2, so the expected host is the one in rm2's webapp address.
        CONF.set("yarn.resourcemanager.ha.rm-ids", "rm1,rm2");
        CONF.set("yarn.resourcemanager.webapp.address.rm2", "rmhost2:8088");
        znode("/yarn-leader-election/yarn-cluster/ActiveStandbyElectorLock",
                ActiveRMInfoProto.newBuilder().setClusterId("yarn-cluster").setRmId("rm2").build().toByteArray());
        assertEquals("rmhost2", YarnContext.activeRMHostname());
    }
}
