package com.privevik.ctdfs.core.metrics;

import static com.privevik.ctdfs.core.ClusterTests.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.privevik.ctdfs.core.ClusterTests;
import com.privevik.ctdfs.core.common.DFSContext;

import io.prometheus.client.CollectorRegistry;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import org.apache.curator.utils.ZKPaths;
import org.apache.hadoop.fs.FileSystem;
import org.junit.Test;

public class FSMetricsTest {

    @Test
    public void theOtherVersionRegistersInTheContextsRegistry() throws Exception {
        DFSContext context = ClusterTests.context();
        CollectorRegistry registry = context.getMetricsContext().getFSCollectorRegistry();
        registry.clear(); // the gauges share their names with this version's
        try {
            new com.privevik.ctdfs.core.trash.metrics.FSMetrics(context).setDFSFileCount("dfs://stat", 7);
            assertEquals(7.0, registry.getSampleValue("dfs_file_count", new String[]{"software", "mount"},
                    new String[]{"ctdfs", "dfs://stat"}), 0);
        } finally {
            // Cleared again, so the gauges this version registered cannot clash with ones of the
            // same names registered later.
            registry.clear();
        }
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The "\\A" delimiter matches only at the start of input, so next returns the whole
            // body; an empty body gives "".
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }

    /**
     * Binding port 0 picks a free port, which is released at once for the gateway to bind.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void mountStatisticsArePushedToTheListedGateway() throws Exception {
        FileSystem fs = ClusterTests.mount("stat");
        write(fs, "dfs://stat/a/f1", "abc");
        write(fs, "dfs://stat/a/b/f2", "defg");
        write(fs, "dfs://stat/rootfile", "hello");
        fs.close(); // closes the pooled physical files, so HDFS knows their lengths

        DFSContext context = ClusterTests.context();
        FSMetrics metrics = new FSMetrics(context);
        // Expected: directories a and a/b give 2, files f1, f2 and rootfile give 3, and sizes 3 +
        // 4 + 5 give 12. The HDFS figures are expected to be the same numbers.
        metrics.metrics("dfs://stat", context);
        JSONObject json = JSON.parseObject(metrics.toJSON("dfs://stat"));
        assertEquals(2L, json.getLongValue("dfs_dir_count"));
        assertEquals(3L, json.getLongValue("dfs_file_count"));
        assertEquals(12L, json.getLongValue("dfs_total_size"));
        assertEquals(3L, json.getLongValue("hdfs_file_count"));
        assertEquals(12L, json.getLongValue("hdfs_total_size"));

        metrics.pushMerics(); // no gateway listed yet: skipped

        int port = freePort();
        File data = Files.createTempDirectory("pushgateway").toFile();
        // Needs prometheus-pushgateway on the PATH. Its output and errors go to a log file in a
        // temporary directory that is also its working directory.
        Process gateway = new ProcessBuilder("prometheus-pushgateway", "--web.listen-address=127.0.0.1:" + port)
                .directory(data).redirectErrorStream(true).redirectOutput(new File(data, "log")).start();
        try {
            // The znode's data is the gateway's host:port.
            context.getCuratorFramework().create().creatingParentsIfNeeded()
                    .forPath(ZKPaths.makePath(context.getRootZNode(), "pushgateways"), ("127.0.0.1:" + port).getBytes());
            String page = "";
            // Up to 60 rounds half a second apart, each pushing and then fetching, stopping once a
            // dfs_file_count sample appears.
            for (int i = 0; i < 60 && !page.contains("dfs_file_count{"); i++) {
                Thread.sleep(500);
                try {
                    metrics.pushMerics();
                    page = get("http://127.0.0.1:" + port + "/metrics");
                } catch (java.io.IOException notYet) {
                    // the gateway or the pusher's znode cache is still starting
                }
            }
            // The pushed series carry job dfs_fs, an empty instance and the mount label; the
            // values must match the counts computed above.
            assertTrue(page, page.contains("dfs_file_count{instance=\"\",job=\"dfs_fs\",mount=\"dfs://stat\"} 3"));
            assertTrue(page, page.contains("dfs_total_size{instance=\"\",job=\"dfs_fs\",mount=\"dfs://stat\"} 12"));
        } finally {
            // Stops the gateway and deletes the znode, so later tests find no gateway listed.
            gateway.destroy();
            context.getCuratorFramework().delete().forPath(ZKPaths.makePath(context.getRootZNode(), "pushgateways"));
        }
    }
}
