/*
 * Computes per-mount storage gauges and exposes them for pushing or as JSON. It compares the
 * metadata kept in HBase with the files actually present under the path the mount manager maps the
 * mount point to. The five gauges are registered on the shared filesystem registry taken from
 * MetricsContext, and each gauge gets one child per mount-point label. metrics() runs statMeta and
 * then statHDFS, and each of them writes its totals through the setters. toJSON reads those values
 * back, and pushMerics hands the whole registry, covering every mount label set so far, to
 * MetricsPusher.
 */
package com.privevik.ctdfs.core.metrics;

import com.alibaba.fastjson.JSON;
import com.privevik.ctdfs.core.common.Constants;
import com.privevik.ctdfs.core.common.DFSConstants;
import com.privevik.ctdfs.core.common.DFSContext;
import com.privevik.ctdfs.core.common.MetaManager;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Gauge;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;

public class FSMetrics {
    private static final Log LOG = LogFactory.getLog(FSMetrics.class);

    private DFSContext dfsContext;
    private CollectorRegistry fsCollectorRegistry;

    private final Gauge dfs_dir_count;
    private final Gauge dfs_file_count;
    private final Gauge dfs_total_size;
    private final Gauge hdfs_total_size;
    private final Gauge hdfs_file_count;

    /**
     * The gauge names are registered on the registry shared through the context, so a second
     * FSMetrics on the same DFSContext would be rejected by the Prometheus registry as a duplicate
     * registration.
     */
    public FSMetrics(DFSContext dfsContext) {
        this.dfsContext = dfsContext;
        this.fsCollectorRegistry = dfsContext.getMetricsContext().getFSCollectorRegistry();

        dfs_dir_count = Gauge.build().name("dfs_dir_count").labelNames("mount").help("dfs's dirs count.").register(fsCollectorRegistry);
        dfs_file_count = Gauge.build().name("dfs_file_count").labelNames("mount").help("dfs's files count.").register(fsCollectorRegistry);
        dfs_total_size = Gauge.build().name("dfs_total_size").labelNames("mount").help("dfs's total size in bytes.").register(fsCollectorRegistry);

        hdfs_total_size = Gauge.build().name("hdfs_total_size").labelNames("mount").help("hdfs's total size in bytes.").register(fsCollectorRegistry);
        hdfs_file_count = Gauge.build().name("hdfs_file_count").labelNames("mount").help("hdfs's files count.").register(fsCollectorRegistry);
    }

    /**
     * labels(mountPoint) creates the child for a new mount on first use. Gauges store doubles, so
     * the long is exact only up to 2^53.
     */
    public void setDFSDirCount(String mountPoint, long count) {
        dfs_dir_count.labels(mountPoint).set(count);
    }

    public void setDFSFileCount(String mountPoint, long count) {
        dfs_file_count.labels(mountPoint).set(count);
    }

    public void setDFSTotalSize(String mountPoint, long size) {
        dfs_total_size.labels(mountPoint).set(size);
    }

    public void setHDFSFileCount(String mountPoint, long count) {
        hdfs_file_count.labels(mountPoint).set(count);
    }

    public void setHDFSTotalSize(String mountPoint, long size) {
        hdfs_total_size.labels(mountPoint).set(size);
    }

    /**
     * Counts the directories found below the mount, plus the NORMAL files and their summed lengths
     * in the mount root and in each of those directories. The gauges are set only after every scan
     * finishes, so an exception leaves the previous values in place.
     */
    private void statMeta(String mountPoint, DFSContext dfsContext) throws IOException {
        long dfsDirCount = 0L;
        long dfsFileCount = 0L;
        long dfsTotalSize = 0L;
        // The returned list must be mutable, because the mount root is appended to it after the
        // directory count is taken.
        List<String> dirs = dfsContext.getMetaManager().listChildDirsRecursively(new Path(mountPoint));
        dfsDirCount = dirs.size();
        // The mount's root is not counted as a directory, but the files in it are.
        dirs.add(mountPoint);
        for (String dirStr : dirs) {
            Path dir = new Path(dirStr);
            String childRowKeyPrefix = MetaManager.getChildRowKeyPrefix(dir);
            // Scans the file table for rows whose key begins with the prefix MetaManager derives
            // for this directory.
            ResultScanner resultScanner = dfsContext.getHbaseClient().scanByPrefix(dfsContext.getFileHTableName(), childRowKeyPrefix);
            Iterator<Result> iterator = resultScanner.iterator();
            while (iterator.hasNext()) {
                Result result = iterator.next();
                String status = new String(result.getColumnLatest(DFSConstants.META_COLUMN_FAMILY_BYTES, Constants.META_STATUS.getBytes()).getValue());
                // The length is parsed before the status check, so every scanned row must carry a
                // decimal length value, even rows that are not counted.
                long length = Long.parseLong(new String(result.getColumnLatest(DFSConstants.META_COLUMN_FAMILY_BYTES, Constants.META_LENGTH.getBytes()).getValue()));
                // Only NORMAL entries are counted. For example, rows (NORMAL, 100), (NORMAL, 50)
                // and (any other state, 30) give a count of 2 and a size of 150.
                if (DFSConstants.FileState.NORMAL.name().equals(status)) {
                    dfsFileCount++;
                    dfsTotalSize += length;
                }
            }
            // Each scanner is closed before the next directory is scanned.
            resultScanner.close();
        }

        setDFSDirCount(mountPoint, dfsDirCount);
        setDFSFileCount(mountPoint, dfsFileCount);
        setDFSTotalSize(mountPoint, dfsTotalSize);
    }

    /**
     * Walks the mapped target path recursively with the Hadoop FileSystem that matches its scheme.
     * It sums the file lengths and the file count, for example files of 10 and 20 bytes give count
     * 2 and size 30.
     */
    private void statHDFS(String mountPoint, DFSContext dfsContext) throws IOException {
        long hdfsFileCount = 0L;
        long hdfsTotalSize = 0L;
        System.out.println("[" + mountPoint + "]  - [" + dfsContext.getMountManager().getMountInfo().get(mountPoint) + "]");
        Path root = new Path(dfsContext.getMountManager().getMountInfo().get(mountPoint));
        FileSystem fileSystem = root.getFileSystem(dfsContext.getConf());
        // listFiles with recursive=true yields files from the whole subtree. The isDirectory check
        // skips any directory entry that still comes through.
        RemoteIterator<LocatedFileStatus> iterator = fileSystem.listFiles(root, true);
        while (iterator.hasNext()) {
            LocatedFileStatus fileStatus = iterator.next();
            if (fileStatus.isDirectory()) {
                continue;
            }
            hdfsTotalSize += fileStatus.getLen();
            hdfsFileCount++;
        }
        setHDFSFileCount(mountPoint, hdfsFileCount);
        setHDFSTotalSize(mountPoint, hdfsTotalSize);
    }

    public void metrics(String mountPoint, DFSContext dfsContext) throws IOException {
        long start = System.currentTimeMillis();
        statMeta(mountPoint, dfsContext);
        long cost1 = (System.currentTimeMillis() - start);
        LOG.info("statMeta[" + mountPoint + "] cost=" + cost1 + "ms");

        statHDFS(mountPoint, dfsContext);
        // Subtracting cost1 from the total elapsed time leaves the time of statHDFS alone. For
        // example, if statMeta takes 300 ms and 800 ms have passed in total, cost2 is 500.
        long cost2 = (System.currentTimeMillis() - start - cost1);
        LOG.info("statHDFS[" + mountPoint + "] cost=" + cost2 + "ms");
    }

    /**
     * The keys match the gauge names. For a mount never set, labels() creates children at 0, so
     * every field reads 0.
     */
    public String toJSON(String mountPoint) {
        Map<String, Long> map = new HashMap<String, Long>();
        map.put("dfs_dir_count", (long) dfs_dir_count.labels(mountPoint).get());
        map.put("dfs_file_count", (long) dfs_file_count.labels(mountPoint).get());
        map.put("dfs_total_size", (long) dfs_total_size.labels(mountPoint).get());
        map.put("hdfs_file_count", (long) hdfs_file_count.labels(mountPoint).get());
        map.put("hdfs_total_size", (long) hdfs_total_size.labels(mountPoint).get());
        return JSON.toJSONString(map);
    }

    public void pushMerics() throws IOException {
        dfsContext.getMetricsPusher().pushFSMetrics(fsCollectorRegistry);
    }
}
