/*
 * Implements IHBaseClient on an HConnection that it opens in the constructor and keeps until
 * close. Each data method follows the same path: take a table handle from the connection by name,
 * work on the meta column family with strings converted through Bytes, and release the handle with
 * try-with-resources. Writes and deletes turn auto-flush off and then flush explicitly, so each
 * call sends its single mutation before it returns. A private key helper and a main method that
 * prints Hadoop path URIs sit alongside the client.
 */
package com.privevik.ctdfs.core.fs.meta;

import com.privevik.ctdfs.core.common.DFSConstants;
import com.privevik.ctdfs.core.common.DFSContext;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;
import java.util.NavigableMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseClientImpl implements IHBaseClient {

    private static final Log LOG = LogFactory.getLog(IHBaseClient.class);

    private Configuration conf;
    private HConnection connection = null;
    private String clusterId;
    private String identifier;

    /**
     * Copies the configuration, connects, and fetches the cluster id right away, so an unreachable
     * cluster fails construction with an IOException. The identifier is the ZooKeeper quorum
     * followed by the parent znode, for example "zk1,zk2/hbase".
     */
    public HBaseClientImpl(Configuration conf) throws IOException {
        this.conf = new Configuration(conf);
        connection = HConnectionManager.createConnection(conf);
        try (Admin admin = connection.getAdmin()) {
            clusterId = admin.getClusterStatus().getClusterId();
        }
        identifier = this.conf.get(HConstants.ZOOKEEPER_QUORUM) + this.conf.get(HConstants.ZOOKEEPER_ZNODE_PARENT);
    }

    @Override
    public void setConf(Configuration conf) {
        this.conf = conf;
    }

    @Override
    public Configuration getConf() {
        return conf;
    }

    @Override
    public String getClusterId() {
        return clusterId;
    }

    @Override
    public String toString() {
        return identifier;
    }

    @Override
    public HConnection getConnection() {
        return connection;
    }

    @Override
    public void close() {
        if(connection != null){
            try {
                LOG.info("=====close connection===");
                connection.close();
            } catch (IOException e) {
                LOG.error("closeConnection() failed:" + e.getMessage(), e);
            }
        }
    }

    @Override
    public boolean exists(String tableName,String key) throws IOException {
        try (HTableInterface htable = connection.getTable(tableName)){
            Get get = new Get(Bytes.toBytes(key));
            // Unlike get, this checks the whole meta family, so any cell in the family makes the
            // row count as existing.
            get.addFamily(DFSConstants.META_COLUMN_FAMILY_BYTES);
            get.setMaxVersions(1);
            return htable.exists(get);
        }
    }

    @Override
    public Map<String, String> get(String tableName,final String key) throws IOException {
        try (HTableInterface htable = connection.getTable(tableName)){
            final Get get = new Get(Bytes.toBytes(key));
            get.addFamily(DFSConstants.META_COLUMN_FAMILY_BYTES);
            get.setMaxVersions(1);
            Result result = htable.get(get);
            // Returns null, not an empty map, when the row has no cells in the meta family; only
            // the latest version of each cell is read.
            if (!result.isEmpty()) {
                Map<String, String> dataMap = Maps.newHashMap();
                NavigableMap<byte[], byte[]> nav = result.getFamilyMap(DFSConstants.META_COLUMN_FAMILY_BYTES);
                for( Map.Entry<byte[], byte[]> n:nav.entrySet()){
                    // Bytes.toString decodes UTF-8, which matches the Bytes.toBytes encoding used
                    // by put here.
                    dataMap.put(Bytes.toString(n.getKey()),n.getValue() == null ?null:Bytes.toString(n.getValue()));
                }
                return dataMap;
            }
            return null;
        }
    }

    @Override
    public void checkAndPut(String tableName,String rowStr, Map<String, String> columns, String columnCheck, String valueCheck) throws IOException {
        try (HTableInterface htable = connection.getTable(tableName)){
            byte[] row = Bytes.toBytes(rowStr);
            Put put = new Put(row);
            for (Map.Entry<String, String> data : columns.entrySet()) {
                put.add(DFSConstants.META_COLUMN_FAMILY_BYTES,
                        Bytes.toBytes(data.getKey()),
                        data.getValue() == null ? null : Bytes.toBytes(data.getValue()));
            }
            // Atomic: the put is applied only if the columnCheck cell equals valueCheck, or is
            // absent when valueCheck is null. A failed check throws an IOException with the row
            // key instead of returning false.
            if (!htable.checkAndPut(row,DFSConstants.META_COLUMN_FAMILY_BYTES,
                    columnCheck.getBytes(),valueCheck==null?null:valueCheck.getBytes(), put)) {
                throw new IOException("checkAndPut() failed,row=" + rowStr);
            }
        }
    }

    @Override
    public void put(String tableName, String rowStr, Map<String, String> columns) throws IOException {
        try (HTableInterface htable = connection.getTable(tableName)){
            // With auto-flush off the put is buffered on the handle; the flushCommits below sends
            // it before the handle is closed, so the call returns only after the write has been
            // sent.
            htable.setAutoFlushTo(false);
            Put put = new Put(Bytes.toBytes(rowStr));
            for (Map.Entry<String, String> data : columns.entrySet()) {
                put.add(DFSConstants.META_COLUMN_FAMILY_BYTES,
                        Bytes.toBytes(data.getKey()),
                        data.getValue() == null ? null : Bytes.toBytes(data.getValue()));
            }
            htable.put(put);
            htable.flushCommits();
        }
    }

    @Override
    public void deleteRow(String tableName, String rowKey) throws IOException {
        try (HTableInterface htable = connection.getTable(tableName)){
            // Same buffer-then-flush pattern as put; with no columns given, the Delete removes the
            // whole row.
            htable.setAutoFlushTo(false);
            Delete delete = new Delete(Bytes.toBytes(rowKey));
            htable.delete(delete);
            htable.flushCommits();
        }
    }

    @Override
    public void deleteColumn(String tableName, String rowKey, String column) throws IOException {
        try (HTableInterface htable = connection.getTable(tableName)){
            htable.setAutoFlushTo(false);
            Delete delete = new Delete(Bytes.toBytes(rowKey));
            // Removes every version of this one qualifier in the meta family.
            delete.addColumn(DFSConstants.META_COLUMN_FAMILY_BYTES, column.getBytes());
            htable.delete(delete);
            htable.flushCommits();
        }
    }

    @Override
    public ResultScanner scanByPrefix(String tableName, String rowKeyPrefix) throws IOException {
        try (HTableInterface htable = connection.getTable(tableName)){
            Scan scan = new Scan();
            scan.setStartRow(Bytes.toBytes(rowKeyPrefix));
            // The range runs from the prefix up to, but not including, the prefix plus one fixed
            // character, so it covers keys starting with the prefix in byte order. The caller
            // should close the returned scanner.
            scan.setStopRow(Bytes.toBytes(rowKeyPrefix + "龥"));
            return htable.getScanner(scan);
        }
    }

    /**
     * Builds an end key from a start key. Examples: "abc.*" has no "/" so it becomes "abc{";
     * "a/b/c" is cut at its last "/" to "a/b" and returns "a/b{/"; "/a" leaves a blank prefix and
     * returns ""; "//a" counts as having no "/" once "//" is removed, so it returns "//a{".
     */
    private static String endKey(String startKey){
        // 不含"/"的key：去掉".*"后追加"{"
        if(!startKey.replace("//","").contains("/")){
            startKey = startKey.replace(".*","");
            return startKey + "{";
        // 含"/"的key：截取最后一个"/"之前的部分后追加"{/"
        }else{
            String prefix = startKey.substring(0,startKey.lastIndexOf("/"));
            if(StringUtils.isNotBlank(prefix)) {
                return prefix +"{/";
            }else{
                return "";
            }
        }
    }

    /**
     * Prints the URI and scheme of a path without a scheme and of one with an hdfs scheme; the
     * first reports a null scheme. It then resolves the first path through the default context's
     * configuration and prints the file system URI that this resolution picks.
     */
    public static void main(String[] args) throws IOException {
        DFSContext dfsContext = DFSContext.getDefaultContext();
        Path dir = new Path("/apps/dfs/ahwe");
        Path dir1 = new Path("hdfs://h2/apps/dfs/ahwe");
        System.out.println("dir="+dir.toUri().toString());
        System.out.println("dir1="+dir1.toUri().toString());
        System.out.println("dir.toUri().getScheme()="+dir.toUri().getScheme());
        System.out.println("dir1.toUri().getScheme()="+dir1.toUri().getScheme());

        final FileSystem fileSystem = dir.getFileSystem(dfsContext.getConf());
        System.out.println("fileSystem.getUri()="+fileSystem.getUri());
    }
}
