/*
 * Tests DRHBaseClient against the test cluster. Table dfs:dr_test with family f is created through
 * the HBase Admin API. The test then checks put, get and exists, a conditional put, a prefix scan,
 * deleting a column and a row, and changing a family's replication scope. Rows go in and come out
 * as string maps built by row.
 */
package com.privevik.ctdfs.core.fs.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privevik.ctdfs.core.ClusterTests;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class DRHBaseClientTest {

    /**
     * Pairs alternating arguments as key and value, e.g. row("mp", "v1", "x", "1") gives {mp=v1,
     * x=1}. An odd count throws on the last key.
     */
    private static Map<String, String> row(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @Test
    public void rowOperationsOnTheMetaFamily() throws Exception {
        // The result is unused; the call makes sure the shared test cluster is running before the
        // default Configuration connects.
        ClusterTests.context();
        String table = "dfs:dr_test";
        try (Connection connection = ConnectionFactory.createConnection(new Configuration()); Admin admin = connection.getAdmin()) {
            HTableDescriptor descriptor = new HTableDescriptor(TableName.valueOf(table));
            descriptor.addFamily(new HColumnDescriptor("f"));
            // Admin.createTable throws if the table already exists in the cluster.
            admin.createTable(descriptor);
        }
        DRHBaseClient client = new DRHBaseClient(new Configuration());
        // Equal cluster ids show that this client and the context's HBase client reach the same
        // cluster.
        assertEquals(ClusterTests.context().getHbaseClient().getClusterId(), client.getClusterID());

        client.put(table, "k1", row("mp", "v1", "x", "1"));
        assertEquals(row("mp", "v1", "x", "1"), client.get(table, "k1"));
        assertTrue(client.exists(table, "k1"));
        client.put(table, "k2", row("x", "2"));
        assertFalse(client.exists(table, "k2")); // existence is judged by the "mp" column
        // A missing row yields null, not an empty map.
        assertNull(client.get(table, "none"));

        // mp is still v1, so the put goes through; only x changes to 3 and mp stays.
        client.checkAndPut(table, "k1", row("x", "3"), "mp", "v1");
        assertEquals("3", client.get(table, "k1").get("x"));
        try {
            // A null expected value requires mp to be absent. mp is present, so the put is refused
            // with an IOException and x keeps 3, as checked next.
            client.checkAndPut(table, "k1", row("x", "4"), "mp", null);
            fail();
        } catch (IOException expected) {
        }
        assertEquals("3", client.get(table, "k1").get("x"));

        List<String> rows = new ArrayList<>();
        // The prefix scan returns k2 even though exists reports false for it, because the scan
        // matches row keys and not the mp column.
        try (ResultScanner scanner = client.scanByPrefix(table, "k")) {
            for (Result result : scanner) {
                rows.add(Bytes.toString(result.getRow()));
            }
        }
        // Sorted so the comparison does not depend on the order of the scan results.
        Collections.sort(rows);
        assertEquals(java.util.Arrays.asList("k1", "k2"), rows);

        // Only mp goes, so get returns the remaining {x=3}.
        client.deleteColumn(table, "k1", "mp");
        assertEquals(row("x", "3"), client.get(table, "k1"));
        client.deleteRow(table, "k1");
        assertNull(client.get(table, "k1"));

        // Sets scope 1 on family f, then reads it back from the table descriptor through the
        // client's own connection.
        client.alterTableReplicationScope(table, "f", 1);
        assertEquals(1, client.getConnection().getAdmin()
                .getTableDescriptor(TableName.valueOf(table)).getFamily(Bytes.toBytes("f")).getScope());
        client.closeConnection();
    }
}
