/*
 * Gives string-based access to HBase tables through one shared connection, opened in the
 * constructor and released by close(). Each data method opens a table handle from that connection
 * for the single call and closes it through try-with-resources. All reads and writes use only the
 * column family DFSConstants.META_COLUMN_FAMILY_BYTES, turning String keys and values into bytes
 * and back. The cluster id and identifier are fixed at construction, so later calls to setConf do
 * not change them.
 */
package com.privevik.ctdfs.core.trash;

import com.privevik.ctdfs.core.common.DFSConstants;
import com.privevik.ctdfs.core.common.DFSContext;
import com.privevik.ctdfs.core.fs.meta.IHBaseClient;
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

/**
 * HBase客户端实现类－－只包含对hbase的基本操作方法。如需要其他工具方法，请继承该类。
 */
public class HBaseClientImpl implements IHBaseClient {
    /**
     * The logger is registered under the interface class, so entries from this class appear under
     * IHBaseClient's name.
     */
    private final static Log LOG = LogFactory.getLog(IHBaseClient.class);
    private Configuration conf;
    private HConnection connection = null;
    private String clusterId;
    private String identifier;

    public HBaseClientImpl(Configuration conf) throws IOException {
        // The field holds a copy of the configuration, but the connection on the next statement is
        // built from the argument itself.
        this.conf = new Configuration(conf);
        /*
         * 初始化连接HBase
         */
        connection = HConnectionManager.createConnection(conf);

        // The Admin is only needed to read the cluster id once, and try-with-resources closes it
        // before the constructor returns.
        try (Admin admin = connection.getAdmin()) {
            this.clusterId = admin.getClusterStatus().getClusterId();
        }
        // Joins the quorum and znode parent as plain text; if either key is unset,
        // Configuration.get returns null and the text "null" becomes part of the identifier.
        this.identifier = this.conf.get("hbase.zookeeper.quorum") + this.conf.get("zookeeper.znode.parent");
    }

    /**
     * Replaces only the stored reference; the open connection and identifier still reflect the
     * constructor's configuration.
     */
    public void setConf(Configuration conf){
        this.conf = conf;
    }

    public Configuration getConf(){
        return this.conf;
    }

    @Override
    public String getClusterId() {
        return this.clusterId;
    }

    @Override
    public String toString() {
        return this.identifier;
    }

    @Override
    public HConnection getConnection() {
        return connection;
    }

    @Override
    public void close() {
        // Guards the close; an IOException is logged rather than thrown, so close() never fails
        // its caller.
        if (connection != null) {
            try {
                LOG.info("=====close connection===");
                connection.close();
            } catch (IOException e) {
                LOG.error("closeConnection() failed:" + e.getMessage(), e);
            }
        }
    }


    @Override
    public boolean exists(String tableName, String key) throws IOException {
        // Restricting the Get to the one family and one version means a row counts as present only
        // if it has cells in that family.
        try (HTableInterface htable = connection.getTable(tableName)) {
            // get方式查询
            Get get = new Get(Bytes.toBytes(key));
            get.addFamily(DFSConstants.META_COLUMN_FAMILY_BYTES);
            get.setMaxVersions(1);

            return htable.exists(get);
        }

    }

    @Override
    public Map<String, String> get(String tableName, String key) throws IOException {
        try (HTableInterface htable = connection.getTable(tableName)) {
            // get方式查询
            Get get = new Get(Bytes.toBytes(key));
            get.addFamily(DFSConstants.META_COLUMN_FAMILY_BYTES);
            get.setMaxVersions(1);

            Result result = htable.get(get);

            // A missing row returns null, not an empty map, so callers must null-check.
            if (!result.isEmpty()) {
                Map<String, String> dataMap = Maps.newHashMap();
                NavigableMap<byte[], byte[]> nav = result.getFamilyMap(DFSConstants.META_COLUMN_FAMILY_BYTES);
                for (Map.Entry<byte[], byte[]> n : nav.entrySet()) {
                    // Column qualifiers become map keys; the ternary keeps a null value from
                    // reaching Bytes.toString.
                    dataMap.put(Bytes.toString(n.getKey()), n.getValue() == null ? null : Bytes.toString(n.getValue()));
                }

                return dataMap;
            }

            return null;
        }
    }

    @Override
    public void checkAndPut(String tableName, String rowStr, Map<String, String> columns, String columnCheck,String valueCheck) throws IOException {
        try (HTableInterface htable = connection.getTable(tableName)) {
            byte[] row = Bytes.toBytes(rowStr);

            Put put = new Put(row);

            // A null value is stored as a null byte array for that column.
            for (Map.Entry<String, String> data : columns.entrySet()) {
                put.add(DFSConstants.META_COLUMN_FAMILY_BYTES, Bytes.toBytes(data.getKey()), data.getValue() == null ? null : Bytes.toBytes(data.getValue()));
            }

            // HBase applies the put only if the check column currently equals valueCheck; a null
            // valueCheck requires the column to be absent. On a mismatch nothing is written and an
            // IOException is thrown.
            if (!htable.checkAndPut(row, DFSConstants.META_COLUMN_FAMILY_BYTES, Bytes.toBytes(columnCheck),valueCheck == null ? null : Bytes.toBytes(valueCheck), put)) {
                throw new IOException("checkAndPut() failed,row=" + rowStr);
            }
        }
    }


    @Override
    public void put(String tableName, String rowStr, Map<String, String> columns) throws IOException {
        try (HTableInterface htable = connection.getTable(tableName)) {
            // Auto-flush is turned off and flushCommits is called explicitly, so the buffered
            // write is sent before the table handle closes.
            htable.setAutoFlushTo(false);
            Put put = new Put(Bytes.toBytes(rowStr));
            for (Map.Entry<String, String> data : columns.entrySet()) {
                put.add(DFSConstants.META_COLUMN_FAMILY_BYTES, Bytes.toBytes(data.getKey()), data.getValue() == null ? null : Bytes.toBytes(data.getValue()));
            }
            htable.put(put);
            htable.flushCommits();

        }
    }

    @Override
    public void deleteRow(String tableName, String rowKey) throws IOException {
        try (HTableInterface htable = connection.getTable(tableName)) {
            htable.setAutoFlushTo(false);
            Delete delete = new Delete(Bytes.toBytes(rowKey));
            htable.delete(delete);
            htable.flushCommits();
        }
    }

    @Override
    public void deleteColumn(String tableName, String rowKey,String column) throws IOException {
        try (HTableInterface htable = connection.getTable(tableName)) {
            htable.setAutoFlushTo(false);
            Delete delete = new Delete(Bytes.toBytes(rowKey));
            // The qualifier is encoded with String.getBytes, which uses the platform default
            // charset, while the other methods use Bytes.toBytes, which is UTF-8.
            delete.addColumn(DFSConstants.META_COLUMN_FAMILY_BYTES,column.getBytes());
            htable.delete(delete);
            htable.flushCommits();
        }
    }

    @Override
    public ResultScanner scanByPrefix(String tableName, String rowKeyPrefix) throws IOException {
        try (HTableInterface htable = connection.getTable(tableName)) {
            Scan scan = new Scan();
            // A row prefix filter sets the scan's start and stop rows, so only rows whose key
            // begins with the prefix are returned.
            scan.setRowPrefixFilter(Bytes.toBytes(rowKeyPrefix));

            return htable.getScanner(scan);
        }
    }

    /**
     * Builds an end key for a path-like start key. With no single slash, "abc" gives "abc{". With
     * a slash, "/a/b" keeps text before the last slash and gives "/a{/". For "/a" the prefix is
     * blank, so the result is "".
     */
    private static String endKey(String startKey) {
        if (!startKey.replace("//", "").contains("/")) {
            startKey = startKey.replace(".*", "");
            return startKey + "{";
        }

        String prefix = startKey.substring(0, startKey.lastIndexOf("/"));
        if (StringUtils.isNotBlank(prefix)) {
            return prefix + "{/";
        }

        return "";
    }


    /**
     * Prints a relative path and a scheme-qualified path. The first has a null scheme, so
     * getFileSystem picks its file system from the configuration's default file system.
     */
    public static void main(String[] args) throws IOException {
        DFSContext dfsContext = DFSContext.getDefaultContext();
        Path dir = new Path("/apps/dfs/ahwe");
        Path dir1=new Path("hdfs://h2/apps/dfs/ahwe");
        System.out.println("dir="+dir.toUri().toString());
        System.out.println("dir1="+dir1.toUri().toString());

        System.out.println("dir.toUri().getScheme()="+dir.toUri().getScheme());
        System.out.println("dir1.toUri().getScheme()="+dir1.toUri().getScheme());

        FileSystem fileSystem= dir.getFileSystem(dfsContext.getConf());
        System.out.println("fileSystem.getUri()="+fileSystem.getUri());
    }

}
