/*
 * Defines the shared base for metadata clients: the constructor opens one HBase Connection, reads
 * the cluster id through a short-lived Admin, and builds a text identifier from the ZooKeeper
 * settings. Subclasses implement the abstract row operations on top of getConnection, so every
 * operation shares that single connection. Callers should call closeConnection once all operations
 * and scanners are finished, because nothing else here closes it.
 */
package com.privevik.ctdfs.core.fs.meta;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.ResultScanner;

public abstract class AbstractHBaseClient {

    private static final Log LOG = LogFactory.getLog(AbstractHBaseClient.class);

    private Configuration conf;
    private Connection connection = null;
    private String clusterId;
    private String identifier;

    /**
     * Opens the connection and reads the cluster id eagerly, so a failure to reach the cluster
     * surfaces as an IOException here rather than on the first read or write; the Admin is closed
     * at once by try-with-resources.
     */
    public AbstractHBaseClient(Configuration conf) throws IOException {
        this.conf = new Configuration(conf);
        connection = ConnectionFactory.createConnection(conf);
        try (Admin admin = connection.getAdmin()) {
            clusterId = admin.getClusterStatus().getClusterId();
        }
        // Example: a quorum of "zk1,zk2" and a parent znode of "/hbase" give the identifier
        // "zk1,zk2/hbase", which toString also returns.
        identifier = this.conf.get(HConstants.ZOOKEEPER_QUORUM) + this.conf.get(HConstants.ZOOKEEPER_ZNODE_PARENT);
    }

    protected String getIdentifier(){
        return identifier;
    }

    /**
     * 获取hbase集群的唯一id
     */
    public String getClusterID(){
        return clusterId;
    }

    public Connection getConnection(){
        return connection;
    }

    /**
     * Logs and swallows an IOException from close, so the call never throws; it does nothing if
     * the connection was never assigned.
     */
    public void closeConnection(){
        if(connection != null){
            try {
                LOG.info("Close connection.");
                connection.close();
            } catch (IOException e) {
                LOG.error("Close connection failed: " + e.getMessage(), e);
            }
        }
    }

    public abstract boolean exists(String tableName,String key) throws IOException;

    public abstract Map<String,String> get(String tableName,String key) throws IOException;

    public abstract void checkAndPut(String tableName,String rowKey,Map<String,String> columns,String columnCheck,String valueCheck) throws IOException;

    public abstract void put(String tableName,String rowKey,Map<String,String> columns) throws IOException;

    public abstract void deleteRow(String tableName,String rowKey) throws IOException;

    public abstract void deleteColumn(String tableName,String rowKey,String column) throws IOException;

    public abstract ResultScanner scanByPrefix(String tableName,String rowKey) throws IOException;

    @Override
    public String toString(){
        return getIdentifier();
    }
}
