/*
 * Wraps one HBase connection to read, write, delete and prefix-scan rows whose cells all live in
 * the single column family "f", with row keys, qualifiers and values handled as strings. The
 * constructor opens the connection and asks the cluster for its id, so building an instance needs
 * a reachable cluster. Each data method borrows a table from the shared connection and closes it
 * before returning, while the connection itself stays open until closeConnection is called.
 */
package com.privevik.ctdfs.common.trash;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;
import java.util.NavigableMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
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

public class HBaseClient {
  private static Log LOG = LogFactory.getLog(HBaseClient.class);

  private static final String META_COLUMN_FAMILY = "f";

  private static final byte[] META_COLUMN_FAMILY_BYTES = META_COLUMN_FAMILY.getBytes();

  private Configuration conf;

  private HConnection connection = null;

  private String clusterId;

  private String identifier;

  /**
   * Fails with IOException if the connection or the cluster-status call fails. The identifier
   * joins the quorum and znode parent with no separator, for example "zk1,zk2" and "/hbase" give
   * "zk1,zk2/hbase"; an unset key shows as "null".
   */
  public HBaseClient(Configuration conf) throws IOException {
    this.conf = new Configuration(conf);
    connection = HConnectionManager.createConnection(conf);
    try (Admin admin = connection.getAdmin()) {
      clusterId = admin.getClusterStatus().getClusterId();
    }
    identifier = this.conf.get("hbase.zookeeper.quorum") + this.conf.get("zookeeper.znode.parent");
  }

  public String getClusterId() {
    return clusterId;
  }

  @Override public String toString() {
    return identifier;
  }

  public HConnection getConnection() {
    return connection;
  }

  /**
   * Errors on close are logged, not thrown, so shutdown code can call this without a try block.
   */
  public void closeConnection() {
    if (connection != null) {
      try {
        LOG.info("=====close connection===");
        connection.close();
      } catch (IOException e) {
        LOG.error("closeConnection() failed:" + e.getMessage(), e);
      }
    }
  }

  /**
   * Only the newest version in family "f" is considered, so a row holding cells only in other
   * families reports false.
   */
  public boolean exists(String tableName,String key)throws IOException {
    try (HTableInterface htable = connection.getTable(tableName)) {
      Get get = new Get(Bytes.toBytes(key));
      get.addFamily(META_COLUMN_FAMILY_BYTES);
      get.setMaxVersions(1);
      return htable.exists(get);
    }
  }

  /**
   * Returns null, not an empty map, when the row has no cells in "f", so callers must null-check.
   * Each qualifier maps to its newest value.
   */
  public Map<String,String> get(String tableName,String key)throws IOException {
    try (HTableInterface htable = connection.getTable(tableName)) {
      Get get = new Get(Bytes.toBytes(key));
      get.addFamily(META_COLUMN_FAMILY_BYTES);
      get.setMaxVersions(1);
      Result result = htable.get(get);
      if (!result.isEmpty()) {
        Map<String,String> dataMap = Maps.newHashMap();
        NavigableMap<byte[], byte[]> nav = result.getFamilyMap(META_COLUMN_FAMILY_BYTES);

        for (Map.Entry<byte[], byte[]> entry : nav.entrySet()) {
          dataMap.put(new String(entry.getKey()), entry.getValue() == null?null:new String(entry.getValue()));
        }
        return dataMap;
      }

      return null;
    }
  }

  /**
   * Writes all given columns atomically only if columnCheck in "f" currently equals valueCheck; a
   * null valueCheck means the column must be absent, which gives create-if-missing behaviour. A
   * failed check is turned into an IOException rather than a false return.
   */
  public void checkAndPut(String tableName,String rowStr,Map<String,String> columns,String columnCheck,String valueCheck)
      throws IOException {
    try (HTableInterface htable = connection.getTable(tableName)) {
      byte[] row = Bytes.toBytes(rowStr);
      Put put = new Put(row);
      for (Map.Entry<String, String> data : columns.entrySet()) {
        put.add(META_COLUMN_FAMILY_BYTES, Bytes.toBytes(data.getKey()), data.getValue()==null?null:Bytes.toBytes(data.getValue()));
      }
      if (!htable.checkAndPut(row,
          META_COLUMN_FAMILY_BYTES,
          columnCheck.getBytes(),
          valueCheck==null?null:valueCheck.getBytes(),
          put)) {
        throw new IOException("checkAndPut() failed,row=" + rowStr);
      }
    }
  }

  /**
   * Autoflush is turned off and flushCommits called explicitly so the buffered put is sent before
   * the table is closed.
   */
  public void put(String tableName,String rowStr,Map<String,String> columns)
      throws IOException {
    try (HTableInterface htable = connection.getTable(tableName)) {
      htable.setAutoFlushTo(false);
      Put put = new Put(Bytes.toBytes(rowStr));
      for (Map.Entry<String, String> data : columns.entrySet()) {
        put.add(META_COLUMN_FAMILY_BYTES, Bytes.toBytes(data.getKey()), data.getValue()==null?null:Bytes.toBytes(data.getValue()));
      }
      htable.put(put);
      htable.flushCommits();
    }
  }

  /**
   * Removes every cell of the row in every family, not just "f".
   */
  public void deleteRow(String tableName,String rowKey)throws IOException {
    try (HTableInterface htable = connection.getTable(tableName)) {
      htable.setAutoFlushTo(false);

      Delete delete = new Delete(Bytes.toBytes(rowKey));
      htable.delete(delete);
      htable.flushCommits();
    }
  }

  /**
   * Targets the newest version of one qualifier in "f"; older versions of that column are not
   * named by this delete.
   */
  public void deleteColumn(String tableName,String rowKey,String column)throws IOException {
    try (HTableInterface htable = connection.getTable(tableName)) {
      htable.setAutoFlushTo(false);
      Delete delete = new Delete(Bytes.toBytes(rowKey));
      delete.addColumn(META_COLUMN_FAMILY_BYTES, column.getBytes());
      htable.delete(delete);
      htable.flushCommits();
    }
  }

  /**
   * Rows are returned in key order from the prefix up to, but excluding, the prefix followed by
   * the bound character.
   */
  public ResultScanner scanByPrefix(String tableName,String rowKeyPrefix) throws IOException {
    try (HTableInterface htable = connection.getTable(tableName)) {

      Scan scan = new Scan();
      scan.setStartRow(Bytes.toBytes(rowKeyPrefix));
      // high CJK character as an upper bound for rows starting with the prefix
      scan.setStopRow(Bytes.toBytes(rowKeyPrefix+"\u9fa5"));
      return htable.getScanner(scan);
    }
  }

  private static String endKey(String startKey) {
    if (startKey.replace("//","").contains("/")) {
      String key = null;
      String prefix = startKey.substring(0, startKey.lastIndexOf("/"));

      if (StringUtils.isNotBlank(prefix)) {
        key = prefix + "{/";
      } else {
        key = "";
      }
      return key;
    }
    startKey = startKey.replace(".*", "");
    return startKey + "{";
  }
}
