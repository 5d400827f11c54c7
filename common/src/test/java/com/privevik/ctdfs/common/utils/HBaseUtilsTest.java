/*
 * Runs HBaseUtils's create, put, get, exists, delete, conditional-put, search, scan, count and
 * region-server calls against the local cluster from ClusterTests. The @BeforeClass method creates
 * the table once and seeds four rows in family "f", and the search and count assertions are built
 * on their "time" and "name" values. The other writing tests use their own row keys and delete
 * them when they pass, which keeps the row count at the four seeded rows in any test order.
 */
package com.privevik.ctdfs.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privevik.ctdfs.common.ClusterTests;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HBase helpers against the local cluster, on an LZO table they create.
 */
public class HBaseUtilsTest {
    private static final String TABLE = "hbase_utils_test";

    /**
     * Pairs up alternating key and value arguments, so columns("c1", "v1", "c2", "v2") gives
     * {c1=v1, c2=v2}; an odd count reads past the array and throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, String> columns(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Turns results into sorted row-key strings so assertions don't depend on return order; a
     * ResultScanner fits too, being an Iterable of Result.
     */
    private static List<String> rows(Iterable<Result> results) {
        List<String> rows = new ArrayList<>();
        results.forEach(r -> rows.add(Bytes.toString(r.getRow())));
        Collections.sort(rows);
        return rows;
    }

    @BeforeClass
    public static void createTable() throws Exception {
        ClusterTests.cluster();
        HBaseUtils.createTable(TABLE, new byte[][]{Bytes.toBytes("m")});
        HBaseUtils.createTable(TABLE, null); // exists: left as it is
        // Seed values are times 10, 20, 30, 40 and names x, y, x, z, so the range 15 to 30 matches
        // a2 and b1, name x matches a1 and b1, and prefix "a" matches a1 and a2.
        HBaseUtils.put(TABLE, "a1", "f", columns("time", "10", "name", "x"));
        HBaseUtils.put(TABLE, "a2", "f", columns("time", "20", "name", "y"));
        HBaseUtils.put(TABLE, "b1", "f", columns("time", "30", "name", "x"));
        HBaseUtils.put(TABLE, "z9", "f", columns("time", "40", "name", "z"));
    }

    @Test
    public void putGetExistsAndDeletes() throws Exception {
        HBaseUtils.put(TABLE, "row", "f", columns("c1", "v1", "c2", "v2"));
        assertEquals(columns("c1", "v1", "c2", "v2"), HBaseUtils.get(TABLE, "f", "row"));
        assertEquals(columns("c1", "v1", "c2", "v2"),
                HBaseUtils.get(ClusterTests.cluster().getConfiguration(), TABLE, "f", "row"));
        assertTrue(HBaseUtils.exists(TABLE, "f", "row"));
        HBaseUtils.deleteColumn(TABLE, "row", "f", "c1");
        assertEquals(columns("c2", "v2"), HBaseUtils.get(TABLE, "f", "row"));
        HBaseUtils.deleteRow(TABLE, "row");
        assertFalse(HBaseUtils.exists(TABLE, "f", "row"));
        // Once the row is gone, get returns null, not an empty map.
        assertNull(HBaseUtils.get(TABLE, "f", "row"));
    }

    @Test
    public void checkAndPutAppliesOnlyWhenTheCheckHolds() throws Exception {
        // A null expected value requires "v" to be absent, which holds for the new row "cas".
        HBaseUtils.checkAndPut(TABLE, "cas", "f", columns("v", "1"), "v", null);
        try {
            HBaseUtils.checkAndPut(TABLE, "cas", "f", columns("v", "2"), "v", "0");
            fail("check should refuse");
        } catch (IOException e) {
            assertEquals("checkAndPut() failed,row=cas", e.getMessage());
        }
        HBaseUtils.checkAndPut(TABLE, "cas", "f", columns("v", "2"), "v", "1");
        assertEquals(columns("v", "2"), HBaseUtils.get(TABLE, "f", "cas"));
        // Removed so countRows in the search test still sees only the four seeded rows.
        HBaseUtils.deleteRow(TABLE, "cas");
    }

    @Test
    public void searchesAndScans() throws Exception {
        // Rows with time 20 and 30 come back and those with 10 and 40 do not, so the upper bound
        // 30 is inclusive.
        assertEquals(Arrays.asList("a2", "b1"), rows(HBaseUtils.search(TABLE, "f", "time", "15", "30")));
        assertEquals("20", Bytes.toString(HBaseUtils.search(TABLE, "f", "time", "a2").getValue(
                Bytes.toBytes("f"), Bytes.toBytes("time"))));
        // An unknown row key gives an empty Result rather than null.
        assertTrue(HBaseUtils.search(TABLE, "f", "time", "nope").isEmpty());
        assertEquals(Arrays.asList("a1", "b1"), rows(HBaseUtils.searchEqual(TABLE, "f", "name", "x")));
        try (ResultScanner scanner = HBaseUtils.scanByPrefix(TABLE, "a")) {
            assertEquals(Arrays.asList("a1", "a2"), rows(scanner));
        }
        assertEquals(4, HBaseUtils.countRows(TABLE));
    }

    @Test
    public void regionServers() throws Exception {
        assertEquals(1, HBaseUtils.countAliveRegionServers());
        assertEquals(1, HBaseUtils.listAliveRegionServerInfos().size());
    }
}
