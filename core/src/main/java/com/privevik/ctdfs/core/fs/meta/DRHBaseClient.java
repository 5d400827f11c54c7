/*
 * Concrete metadata client built on the base class's shared Connection. Each operation opens a
 * Table for the named table in try-with-resources, builds a single Get, Put, Delete or Scan
 * against the fixed meta column family, and closes the table before returning. Row keys are
 * converted from Java strings to bytes, and reads turn the family's cells back into a String map.
 * One extra admin method changes a column family's replication scope.
 */
package com.privevik.ctdfs.core.fs.meta;

import com.privevik.ctdfs.core.common.Constants;
import com.privevik.ctdfs.core.common.DFSConstants;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;
import java.util.NavigableMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;

public class DRHBaseClient extends AbstractHBaseClient{
    public DRHBaseClient(Configuration conf) throws IOException {
        super(conf);
    }

    @Override
    public boolean exists(String tableName,String key) throws IOException {
        try (Table htable = getConnection().getTable(TableName.valueOf(tableName))){
            Get get = new Get(Bytes.toBytes(key));
            // Only the META_PROTO qualifier is requested, so a row counts as existing only when
            // that one cell is present; a row holding other meta columns alone returns false.
            get.addColumn(DFSConstants.META_COLUMN_FAMILY_BYTES,Constants.META_PROTO.getBytes());
            get.setMaxVersions(1);
            return htable.exists(get);
        }
    }

    @Override
    public Map<String, String> get(String tableName,final String key) throws IOException {
        try (Table htable = getConnection().getTable(TableName.valueOf(tableName))){
            final Get get = new Get(Bytes.toBytes(key));
            get.addFamily(DFSConstants.META_COLUMN_FAMILY_BYTES);
            get.setMaxVersions(1);
            Result result = htable.get(get);
            // A row with no cells in the meta family yields null rather than an empty map, so
            // callers must test for null; only the newest version of each cell is read.
            if (!result.isEmpty()) {
                Map<String, String> dataMap = Maps.newHashMap();
                NavigableMap<byte[], byte[]> nav = result.getFamilyMap(DFSConstants.META_COLUMN_FAMILY_BYTES);
                for( Map.Entry<byte[], byte[]> n:nav.entrySet()){
                    dataMap.put(new String(n.getKey()),n.getValue() == null ?null:new String(n.getValue()));
                }
                return dataMap;
            }
            return null;
        }
    }

    @Override
    public void checkAndPut(String tableName,String rowStr, Map<String, String> columns, String columnCheck, String valueCheck) throws IOException {
        try (Table htable = getConnection().getTable(TableName.valueOf(tableName))){
            byte[] row = Bytes.toBytes(rowStr);
            Put put = new Put(row);
            // Every entry becomes one cell in the meta family, and all of them are written
            // atomically with the condition below.
            for (Map.Entry<String, String> data : columns.entrySet()) {
                put.addColumn(DFSConstants.META_COLUMN_FAMILY_BYTES,
                        Bytes.toBytes(data.getKey()),
                        data.getValue() == null ? null : data.getValue().getBytes());
            }
            // The put is applied only if the columnCheck cell currently equals valueCheck; a null
            // valueCheck means the cell must be absent. Example: columnCheck "state" with
            // valueCheck null writes only when the row has no "state" cell, and otherwise throws
            // an IOException naming the row. columnCheck must be non-null.
            if (!htable.checkAndPut(row,DFSConstants.META_COLUMN_FAMILY_BYTES,
                    columnCheck.getBytes(),valueCheck==null?null:valueCheck.getBytes(), put)) {
                throw new IOException("checkAndPut() failed,row=" + rowStr);
            }
        }
    }

    @Override
    public void put(String tableName, String rowStr, Map<String, String> columns) throws IOException {
        try (Table htable = getConnection().getTable(TableName.valueOf(tableName))){
            Put put = new Put(Bytes.toBytes(rowStr));
            for (Map.Entry<String, String> data : columns.entrySet()) {
                put.addColumn(DFSConstants.META_COLUMN_FAMILY_BYTES,
                        Bytes.toBytes(data.getKey()),
                        data.getValue() == null ? null : data.getValue().getBytes());
            }
            htable.put(put);
        }
    }

    @Override
    public void deleteRow(String tableName, String rowKey) throws IOException {
        try (Table htable = getConnection().getTable(TableName.valueOf(tableName))){
            // A Delete with no columns added removes every cell of the row in all families.
            Delete delete = new Delete(Bytes.toBytes(rowKey));
            htable.delete(delete);
        }
    }

    @Override
    public void deleteColumn(String tableName, String rowKey, String column) throws IOException {
        try (Table htable = getConnection().getTable(TableName.valueOf(tableName))){
            Delete delete = new Delete(Bytes.toBytes(rowKey));
            // Deletes every version of this qualifier in the meta family and leaves the rest of
            // the row untouched.
            delete.addColumn(DFSConstants.META_COLUMN_FAMILY_BYTES, column.getBytes());
            htable.delete(delete);
        }
    }

    @Override
    public ResultScanner scanByPrefix(String tableName, String rowKeyPrefix) throws IOException {
        try (Table htable = getConnection().getTable(TableName.valueOf(tableName))){
            Scan scan = new Scan();
            scan.setStartRow(Bytes.toBytes(rowKeyPrefix));
            // The scan starts at the prefix itself and stops just before the prefix followed by
            // one fixed character, so it returns keys that begin with the prefix, ordered by
            // bytes. The caller owns the returned scanner and should close it.
            scan.setStopRow(Bytes.toBytes(rowKeyPrefix + "龥"));
            return htable.getScanner(scan);
        }
    }

    /**
     * Reads the table's current descriptor for the family, changes only its scope and writes it
     * back with modifyColumn, so the family's other settings are kept. In HBase, scope 0 keeps
     * edits local and scope 1 marks them for replication to peers.
     */
    public void alterTableReplicationScope(String tableName, String family, int scope) throws IOException {
        try (Admin admin = getConnection().getAdmin()) {
            HColumnDescriptor columnDes = admin.getTableDescriptor(TableName.valueOf(tableName)).getFamily(Bytes.toBytes(family));
            columnDes.setScope(scope);
            admin.modifyColumn(TableName.valueOf(tableName), columnDes);
        }
    }
}
