/*
 * Declares the metadata client contract: string-keyed exists, get, put and delete on a named
 * table, a conditional put, a prefix scan, and access to the cluster id and connection. Extending
 * Configurable and Closeable lets callers swap configuration and release the client with
 * try-with-resources.
 */
package com.privevik.ctdfs.core.fs.meta;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ResultScanner;

public interface IHBaseClient extends Configurable, Closeable {

    public String getClusterId();

    public Connection getConnection();

    boolean exists(String tableName,String key) throws IOException;

    Map<String,String> get(String tableName,String key) throws IOException;

    void checkAndPut(String tableName,String rowKey,Map<String,String> columns,String columnCheck,String valueCheck) throws IOException;

    void put(String tableName,String rowKey,Map<String,String> columns) throws IOException;

    void deleteRow(String tableName,String rowKey) throws IOException;

    void deleteColumn(String tableName,String rowKey,String column) throws IOException;

    public ResultScanner scanByPrefix(String tableName,String startKey) throws IOException;

}
