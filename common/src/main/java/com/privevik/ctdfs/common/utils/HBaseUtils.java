/*
 * Wraps the HBase client API in static one-shot helpers. Most methods open a Connection from the
 * shared Configuration, run one get, scan, put, delete or admin call, and close the table, admin
 * and connection with IOUtils.closeQuietly before returning. Reads match rows by column value, by
 * row key or by row-key prefix; writes cover plain puts, conditional puts and deletes; admin
 * helpers create a pre-split table and count live RegionServers. scanByPrefix breaks the
 * close-before-return pattern and hands its scanner, table and connection to the caller.
 * listAliveRegionServerInfos asks ZKUtils instead of HBase.
 */
package com.privevik.ctdfs.common.utils;

import com.privevik.ctdfs.common.Configs;
import com.privevik.ctdfs.common.HbaseContext;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Vector;
import java.util.function.Consumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.ClusterStatus;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.AbstractClientScanner;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.PrefixFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * HBase相关工具类
 */
public class HBaseUtils {

    /**
     * logger
     */
    private static final Log LOG = LogFactory.getLog(HBaseUtils.class);

    /**
     * configuration
     */
    private static final Configuration CONF = Configs.getConf();

    /**
     * ZooKeeper根路径
     */
    private static final String ZNODE_PARENT = HbaseContext.znodeParent();

    /**
     * RegionServer在ZooKeeper上的路径
     */
    private static final String RS_ZNODE = "rs";


    /**
     * constructor
     */
    private HBaseUtils(){

    }

    /**
     * 获取配置
     * @return 配置
     */
    private static Configuration getConf(){
        // Returns the one Configuration object held in CONF, not a copy. The addResource calls in
        // both search methods therefore change the configuration that every later method here
        // connects with.
        return CONF;
    }

    /**
     * 查询符合条件的记录
     * @param tableName 表名
     * @param family 列簇
     * @param qualifier 列
     * @param key 值
     * @return 结果
     */
    public static List<Result> searchEqual(String tableName, String family, String qualifier, String key)
            throws IOException{

        // Connection and table are declared in try-with-resources, so both close even when the
        // scan throws. The scanner itself is closed explicitly after it has been drained.
        try (Connection connection = ConnectionFactory.createConnection(getConf());
             Table table = connection.getTable(TableName.valueOf(tableName))){
            // Keeps rows whose family:qualifier cell equals key byte for byte. By default
            // SingleColumnValueFilter also passes rows that lack that column, so those rows can
            // appear in the result. Strings become bytes with getBytes(), in the platform default
            // charset.
            Filter filter = new SingleColumnValueFilter(family.getBytes(),
                    qualifier.getBytes(), CompareFilter.CompareOp.EQUAL, new BinaryComparator(key.getBytes()));
            Scan scan = new Scan();
            scan.setFilter(filter);
            ResultScanner scanner = table.getScanner(scan);
            List<Result> results = new Vector<>();
            // ResultScanner is Iterable, so forEach pulls every matching row from the servers into
            // the list before the list is returned.
            scanner.forEach(results::add);
            scanner.close();
            return results;
        }

    }

    /**
     * 列举当前活跃的RegionServer
     * @return info List
     */
    public static List<String> listAliveRegionServerInfos() throws Exception{
        LOG.info("List alive RegionServer information, root ZNode is [" + ZNODE_PARENT + "].");
        // Adds a slash only where the parent lacks one at the start or end. A parent of hbase and
        // a parent of /hbase/ both give /hbase/rs.
        StringBuilder path = new StringBuilder();
        if(!ZNODE_PARENT.startsWith("/")){
            path.append("/");
        }
        path.append(ZNODE_PARENT);
        if(!ZNODE_PARENT.endsWith("/")){
            path.append("/");
        }
        path.append(RS_ZNODE);
        // The list ZKUtils returns is passed back unchanged, and its size is logged as the number
        // of live RegionServers.
        List<String> rss= ZKUtils.list(path.toString());
        LOG.info("Now there are [" + rss.size() + "] HBase RegionServers alive.");
        return rss;
    }

    /**
     *
     * 查询方法
     * @param tableNameStr 表名
     * @param family 列簇名
     * @param qualifier 列名
     * @param startColumnValue 范围开始值
     * @param endColumnValue 范围结束值
     * @return result
     * @throws IOException IO异常
     */
    public static List<Result> search(final String tableNameStr, final String family, final String qualifier,
                                      String startColumnValue, String endColumnValue) throws IOException{
        LOG.info("Start to search, table name is [" + tableNameStr + "], column family is [" + family +
                "], column name is [" + qualifier + "], range is from [" + startColumnValue + "] to ["
                + endColumnValue + "].");
        final List<Result> result = new ArrayList<>();
        final byte[] familyBytes = family.getBytes();
        final byte[] qualifierBytes = qualifier.getBytes();
        // Comparisons are byte-wise and lexicographic, not numeric. With start 1 and end 5, the
        // value 10 passes because its first byte sorts between them, while 9 fails.
        Filter startFilter = new SingleColumnValueFilter(familyBytes, qualifierBytes,
                CompareFilter.CompareOp.GREATER_OR_EQUAL, new BinaryComparator(startColumnValue.getBytes()));
        Filter endFilter = new SingleColumnValueFilter(familyBytes, qualifierBytes,
                CompareFilter.CompareOp.LESS_OR_EQUAL, new BinaryComparator(endColumnValue.getBytes()));
        // Both filters sit in one FilterList, whose default operator requires every filter to
        // pass. A row is kept only when start <= value <= end, with both ends inclusive.
        FilterList list=new FilterList();
        list.addFilter(startFilter);
        list.addFilter(endFilter);
        Scan scan = new Scan();
        // addColumn limits each returned Result to this one column, which is also the cell the log
        // line below reads.
        scan.addColumn(familyBytes, qualifierBytes);
        scan.setFilter(list);
        Configuration configuration = getConf();
        // Adds the site file named by Configs.HBASE_SITE_CONF_FILENAME to the shared configuration
        // before connecting. The quorum value is logged to show which ZooKeeper ensemble the
        // connection will use.
        configuration.addResource(Configs.HBASE_SITE_CONF_FILENAME);
        LOG.info("Value of configuration [hbase.zookeeper.quorum] is [" +
                configuration.get("hbase.zookeeper.quorum") + "].");
        Connection connection = ConnectionFactory.createConnection(configuration);
        Table table = connection.getTable(TableName.valueOf(tableNameStr));
        ResultScanner scanner = table.getScanner(scan);
        // Each matching row is logged with its cell value decoded as a string and appended to the
        // list in scan order.
        scanner.forEach(new Consumer<Result>() {
            @Override
            public void accept(Result t) {
                LOG.info("Got a result: [" + t.toString() + "], time is [" +
                        Bytes.toString(t.getValue(familyBytes, qualifierBytes)) + "].");
                result.add(t);
            }
        });
        // Resources are closed only after the scanner has been drained; the Results are already in
        // memory, so the returned list stays usable.
        IOUtils.closeQuietly(scanner, table, connection);
        return result;
    }

    /**
     * 查找方法
     * @param tableNameStr 表名
     * @param family 列簇名
     * @param qualifier 列名
     * @param rowStr row key
     * @return result
     * @throws IOException IO异常
     */
    public static Result search(final String tableNameStr, final String family, final String qualifier, String rowStr)
            throws IOException{
        final byte[] familyBytes = family.getBytes();
        final byte[] qualifierBytes = qualifier.getBytes();
        // Fetches a single row by key, limited to one column. A missing row or column yields an
        // empty Result rather than null, which callers can test with isEmpty().
        Get get = new Get(rowStr.getBytes());
        get.addColumn(familyBytes, qualifierBytes);
        Configuration configuration = getConf();
        configuration.addResource(Configs.HBASE_SITE_CONF_FILENAME);
        LOG.info("Value of configuration [hbase.zookeeper.quorum] is [" +
                configuration.get("hbase.zookeeper.quorum") + "].");
        Connection connection = ConnectionFactory.createConnection(configuration);
        Table table = connection.getTable(TableName.valueOf(tableNameStr));
        // The Result is fully read before the table and connection close, so it stays usable after
        // this method returns.
        Result result = table.get(get);
        IOUtils.closeQuietly(table, connection);
        return result;
    }

    /**
     * 建表
     * @param tableNameStr 表名
     * @param splitkeys 预分区
     * @throws IOException IO异常
     */
    public static void createTable(String tableNameStr, byte[][] splitkeys) throws IOException{
        Connection connection = ConnectionFactory.createConnection(getConf());
        Admin admin = connection.getAdmin();
        TableName tableName = TableName.valueOf(tableNameStr);
        // If the table already exists, the admin and connection are closed and the method returns
        // without changes, so calling it again for the same name only logs a warning.
        if(admin.tableExists(tableName)){
            LOG.warn("Skip create table, it exists:"+tableNameStr);
            IOUtils.closeQuietly(admin, connection);
            return;
        }
        HTableDescriptor tableDescriptor = new HTableDescriptor(tableName);
        // Creates one column family f that keeps one version per cell and uses LZO compression.
        HColumnDescriptor column = new HColumnDescriptor("f");
        column.setMaxVersions(1);
        column.setCompressionType(Compression.Algorithm.LZO);
        tableDescriptor.addFamily(column);
        column.setInMemory(true);
        // Each split key starts a new region, so n split keys pre-split the table into n + 1
        // regions. For example, two keys give three regions.
        admin.createTable(tableDescriptor, splitkeys);
        IOUtils.closeQuietly(admin, connection);
        LOG.info("HBase table created:"+tableNameStr);
    }

    /**
     * scan by row key prefix
     * @param tableName 表名
     * @param rowKeyPrefix row key 前缀
     * @return 结果
     * @throws IOException IO异常
     */
    public static ResultScanner scanByPrefix(String tableName, String rowKeyPrefix) throws IOException{
        final Connection connection = ConnectionFactory.createConnection(getConf());
        final Table table = connection.getTable(TableName.valueOf(tableName));
        final Scan scan = new Scan();
        // The scan starts at the beginning of the table, and the filter keeps only row keys that
        // begin with the prefix. The caller owns the returned scanner and must close it; closing
        // it also closes the table and the connection it reads through.
        scan.setFilter(new PrefixFilter(rowKeyPrefix.getBytes()));
        final ResultScanner scanner=table.getScanner(scan);
        // The anonymous scanner forwards next and renewLease to the real scanner. next returns
        // null once no rows remain.
        return new AbstractClientScanner() {
            @Override
            public Result next() throws IOException {
                return scanner.next();
            }

            @Override
            public boolean renewLease() {
                return scanner.renewLease();
            }

            @Override
            public void close() {
                // Closing the wrapper closes the scanner, the table and the connection in that
                // order, releasing everything opened above.
                IOUtils.closeQuietly(scanner, table, connection);
            }
        };
    }

    /**
     * 删除列的值
     * @param tableName 表名
     * @param rowKey row key
     * @param family 列簇名
     * @param column 列名
     * @throws IOException IO异常
     */
    public static void deleteColumn(String tableName, String rowKey, String family, String column) throws IOException{
        final Connection connection = ConnectionFactory.createConnection(getConf());
        final Table table = connection.getTable(TableName.valueOf(tableName));
        // The row key is encoded with Bytes.toBytes as UTF-8, while family and column use
        // getBytes() in the platform charset.
        final Delete delete = new Delete(Bytes.toBytes(rowKey));
        // addColumn on a Delete removes only the newest version of that cell. If the family keeps
        // older versions, they become visible again.
        delete.addColumn(family.getBytes(), column.getBytes());
        table.delete(delete);
        IOUtils.closeQuietly(table, connection);
    }

    /**
     * 删除一条数据
     * @param tableName 表名
     * @param rowKey rowkey
     * @throws IOException IO异常
     */
    public static void deleteRow(String tableName, String rowKey) throws IOException{
        final Connection connection = ConnectionFactory.createConnection(getConf());
        final Table table = connection.getTable(TableName.valueOf(tableName));
        // A Delete with no family or column added removes every cell of the row across all
        // families.
        final Delete delete = new Delete(Bytes.toBytes(rowKey));
        table.delete(delete);
        IOUtils.closeQuietly(table, connection);
    }

    /**
     * 向表中写入数据
     * @param tableName tableName
     * @param rowStr row
     * @param family      要查询的列簇
     * @param columns     数据，必须有数据
     * @throws IOException IO异常
     */
    public static void put(String tableName, String rowStr,
                           String family, Map<String, String> columns) throws IOException {
        final Connection connection = ConnectionFactory.createConnection(getConf());
        final Table table = connection.getTable(TableName.valueOf(tableName));
        final Put put = new Put(Bytes.toBytes(rowStr));
        // Each map entry becomes one cell, family:key = value. Null map values are handed to
        // addColumn as null instead of being encoded. An empty map leaves the Put with no cells,
        // which the HBase client rejects.
        columns.entrySet().forEach(data -> {
            put.addColumn(family.getBytes(), Bytes.toBytes(data.getKey()),
                    data.getValue() == null ? null : Bytes.toBytes(data.getValue()));
        });
        table.put(put);
        IOUtils.closeQuietly(table, connection);
    }

    /**
     *  checkAndPut
     * @param tableName     表名
     * @param rowStr        row
     * @param family        列簇
     * @param columns       写入的数据
     * @param columnCheck   表进行比较的column
     * @param valueCheck    比较的value
     * @throws IOException  IO异常
     */
    public static void checkAndPut(String tableName, String rowStr,
                                   String family, Map<String, String> columns,
                                   String columnCheck, String valueCheck) throws IOException {
        final Connection connection = ConnectionFactory.createConnection(getConf());
        final Table table = connection.getTable(TableName.valueOf(tableName));
        byte[] row =Bytes.toBytes(rowStr);
        final Put put = new Put(row);
        columns.entrySet().forEach(data -> {
            put.addColumn(family.getBytes(), Bytes.toBytes(data.getKey()),
                    data.getValue() == null ? null : Bytes.toBytes(data.getValue()));
        });
        // The server applies the Put atomically, and only if family:columnCheck currently equals
        // valueCheck. A null valueCheck means the put goes through only when that cell is absent.
        // Example: valueCheck v1 against a stored v2 returns false.
        boolean success=table.checkAndPut(row, family.getBytes(),columnCheck.getBytes(),
                valueCheck == null ? null : valueCheck.getBytes(), put);
        // A false result means the check failed and nothing was written. Resources are closed
        // first, then the row key is reported in the IOException.
        if(!success){
            IOUtils.closeQuietly(table, connection);
            throw new IOException("checkAndPut() failed,row="+rowStr);
        }
        IOUtils.closeQuietly(table, connection);
    }

    /**
     * 获取当个列簇中里的所有列 随机读
     * @param tableName 表名
     * @param family    列簇
     * @param key       key
     * @return map类型column及column值
     * @throws IOException IO异常
     */
    public static Map<String, String> get(String tableName,
                                          String family, String key) throws IOException{
        final Connection connection = ConnectionFactory.createConnection(getConf());
        final Table table = connection.getTable(TableName.valueOf(tableName));
        // Reads at most one version of every column in the family. The table and connection are
        // closed before decoding because the Result is already held in memory.
        final Get get = new Get(Bytes.toBytes(key));
        get.addFamily(family.getBytes());
        get.setMaxVersions(1);
        final Result result = table.get(get);
        IOUtils.closeQuietly(table, connection);
        // A row with no cells in the family returns null rather than an empty map, so callers must
        // test for null. Example: cells f:a=1 and f:b=2 give {a=1, b=2}.
        if (!result.isEmpty()) {
            Map<String, String> dataMap = Maps.newHashMap();
            final NavigableMap<byte[], byte[]> nav = result.getFamilyMap(family.getBytes());
            for (Map.Entry<byte[], byte[]> n : nav.entrySet()) {
                // Names and values are decoded as UTF-8, as put() writes them.
                dataMap.put(Bytes.toString(n.getKey()), n.getValue() == null ? null
                        : Bytes.toString(n.getValue()));
            }
            return dataMap;
        }
        return null;
    }

    /**
     * 获取当个列簇中里的所有列 随机读
     * @param configuration hbase配置
     * @param tableName     表名
     * @param family        列簇
     * @param key           key
     * @return map类型column及column值
     * @throws IOException  IO异常
     */
    public static Map<String, String> get(Configuration configuration,
                                          String tableName, String family, String key) throws IOException {

        // Same steps as the three-argument get, but connects with the caller's configuration
        // instead of the shared one.
        final Connection connection = ConnectionFactory.createConnection(configuration);
        final Table table = connection.getTable(TableName.valueOf(tableName));
        final Get get = new Get(Bytes.toBytes(key));
        get.addFamily(family.getBytes());
        get.setMaxVersions(1);
        final Result result = table.get(get);
        IOUtils.closeQuietly(table, connection);
        // As above, no cells gives null; otherwise each column name maps to its UTF-8-decoded
        // value.
        if (!result.isEmpty()) {
            Map<String, String> dataMap = Maps.newHashMap();
            final NavigableMap<byte[], byte[]> nav = result.getFamilyMap(family.getBytes());
            for (Map.Entry<byte[], byte[]> n : nav.entrySet()) {
                dataMap.put(Bytes.toString(n.getKey()), n.getValue() == null ? null
                        : Bytes.toString(n.getValue()));
            }
            return dataMap;
        }
        return null;
    }

    /**
     * 判断key是否存在
     * @param tableName     表名
     * @param family        列簇
     * @param key           key
     * @return 是否存在
     * @throws IOException  IO异常
     */
    public static boolean exists(String tableName,
                                 String family, String key) throws IOException {
        final Connection connection = ConnectionFactory.createConnection(getConf());
        final Table table = connection.getTable(TableName.valueOf(tableName));
        Get get = new Get(Bytes.toBytes(key));
        get.addFamily(family.getBytes());
        get.setMaxVersions(1);
        // exists asks the server whether the Get would match, without shipping cell data back. It
        // is true when the row has at least one cell in the family.
        final boolean exists = table.exists(get);
        IOUtils.closeQuietly(table, connection);
        return exists;
    }

    /**
     * 计算行数
     * @param tableName     表名
     * @return 行数
     * @throws IOException  IO异常
     */
    public static int countRows(String tableName) throws IOException {
        final Connection connection = ConnectionFactory.createConnection(getConf());
        final Table table = connection.getTable(TableName.valueOf(tableName));
        // An unfiltered Scan transfers every row to the client and counts it there, so the cost
        // grows with table size. The count is kept in an int.
        Scan scan = new Scan();
        ResultScanner rs = table.getScanner(scan);
        int i = 0;
        for (Result r : rs) {
            i++;
        }
        IOUtils.closeQuietly(rs, table, connection);
        return i;
    }

    /**
     * 计算可用RegionServer的数量
     * @return 数量
     * @throws IOException  IO异常
     */
    public static int countAliveRegionServers() throws IOException{
        final Connection connection = ConnectionFactory.createConnection(getConf());
        final Admin admin = connection.getAdmin();
        // getServers lists the RegionServers the cluster status reports as live, and the loop
        // counts them one by one.
        final ClusterStatus clusterStatus = admin.getClusterStatus();
        final Collection<ServerName> serverNames = clusterStatus.getServers();
        int count = 0;
        for(ServerName serverName : serverNames){
            count ++;
        }
        IOUtils.closeQuietly(admin, connection);
        return count;
    }


}
