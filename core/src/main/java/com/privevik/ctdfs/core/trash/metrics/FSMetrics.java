/*
 * Collects per-mount storage statistics into Prometheus gauges and reads them back as JSON.
 * metrics() first walks the metadata in HBase to count directories, NORMAL files and their summed
 * length. It then asks the Hadoop file system behind the mount for its file count and byte length.
 * Each result goes into one of five gauges in the context's shared FS registry. Every gauge is
 * keyed by the fixed software label "ctdfs" plus the mount point, so a later run for one mount
 * overwrites the earlier values, while toJSON() only reads them back.
 */
package com.privevik.ctdfs.core.trash.metrics;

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
import org.apache.hadoop.fs.ContentSummary;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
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

    public FSMetrics(DFSContext dfsContext) {
        this.dfsContext = dfsContext;
        // All five gauges register into this one shared registry, and a registry rejects a second
        // collector with the same name, so a second FSMetrics built on the same context would
        // throw here.
        this.fsCollectorRegistry = dfsContext.getMetricsContext().getFSCollectorRegistry();
        dfs_dir_count = Gauge.build().name("dfs_dir_count").labelNames("software","mount").help("dfs's dirs count.").register(fsCollectorRegistry);
        dfs_file_count = Gauge.build().name("dfs_file_count").labelNames("software","mount").help("dfs's files count.").register(fsCollectorRegistry);
        dfs_total_size = Gauge.build().name("dfs_total_size").labelNames("software","mount").help("dfs's total size in bytes.").register(fsCollectorRegistry);
        hdfs_total_size = Gauge.build().name("hdfs_total_size").labelNames("software","mount").help("hdfs's total size in bytes.").register(fsCollectorRegistry);
        hdfs_file_count = Gauge.build().name("hdfs_file_count").labelNames("software","mount").help("hdfs's files count.").register(fsCollectorRegistry);
    }

    /**
     * Each setter writes one gauge child under the labels ("ctdfs", mountPoint), replacing any
     * value set earlier for that mount.
     */
    public void setDFSDirCount(String mountPoint, long count) {
        dfs_dir_count.labels("ctdfs", mountPoint).set(count);
    }

    public void setDFSFileCount(String mountPoint, long count) {
        dfs_file_count.labels("ctdfs", mountPoint).set(count);
    }

    public void setDFSTotalSize(String mountPoint, long size) {
        dfs_total_size.labels("ctdfs", mountPoint).set(size);
    }

    public void setHDFSFileCount(String mountPoint, long count) {
        hdfs_file_count.labels("ctdfs", mountPoint).set(count);
    }

    public void setHDFSTotalSize(String mountPoint, long size) {
        hdfs_total_size.labels("ctdfs", mountPoint).set(size);
    }

    private void statMeta(String mountPoint, DFSContext dfsContext) throws IOException {
        long dfsDirCount=0;
        long dfsFileCount=0;
        long dfsTotalSize=0;
        List<String> dirs = dfsContext.getMetaManager().listChildDirsRecursively(new Path(mountPoint));
        // The directory count is simply the size of the recursive listing, whatever that listing
        // includes.
        dfsDirCount = dirs.size();
        for (String dirStr : dirs) {
            Path dir = new Path(dirStr);
            String childRowKeyPrefix = MetaManager.getChildRowKeyPrefix(dir);
            // Each listed directory gets its own prefix scan over the file table, so the work
            // grows with the number of directories.
            ResultScanner resultScanner = dfsContext.getHbaseClient().scanByPrefix(dfsContext.getFileHTableName(), childRowKeyPrefix);
            Iterator<Result> iterator = resultScanner.iterator();
            while (iterator.hasNext()) {
                Result result = iterator.next();
                String status = new String(result.getColumnLatest(DFSConstants.META_COLUMN_FAMILY_BYTES, Constants.META_STATUS.getBytes()).getValue());
                long length = Long.parseLong(new String(result.getColumnLatest(DFSConstants.META_COLUMN_FAMILY_BYTES, Constants.META_LENGTH.getBytes()).getValue()));
                // Only rows in the NORMAL state count; e.g. rows NORMAL/100, NORMAL/50 and one
                // other state/20 give a file count of 2 and a total size of 150. The length is
                // parsed before this check, so every scanned row needs a numeric length column.
                if (!DFSConstants.FileState.NORMAL.name().equals(status))
                    continue;
                dfsFileCount += 1;
                dfsTotalSize  += length;
            }
            resultScanner.close();
        }
        // The gauges are set only after all scans finish, so an exception midway leaves the
        // previous values in place.
        setDFSDirCount(mountPoint,dfsDirCount);
        setDFSFileCount(mountPoint,dfsFileCount);
        setDFSTotalSize(mountPoint,dfsTotalSize);
    }

    private void statHDFS(String mountPoint, DFSContext dfsContext) throws IOException {
        System.out.println("["+mountPoint+"]"+"  - ["+ dfsContext.getMountManager().getMountInfo().get(mountPoint)+"]");
        // The mount info maps the mount point to its backing path, and the file system is resolved
        // from that path's scheme using the context's configuration.
        Path root = new Path(dfsContext.getMountManager().getMountInfo().get(mountPoint));
        FileSystem fileSystem = root.getFileSystem(dfsContext.getConf());
        // The content summary covers the whole tree under the root: its file count excludes
        // directories and its length is the summed file length in bytes.
        ContentSummary contentSummary = fileSystem.getContentSummary(root);
        long hdfsFileCount = contentSummary.getFileCount();
        long hdfsTotalSize = contentSummary.getLength();
        setHDFSFileCount(mountPoint,hdfsFileCount);
        setHDFSTotalSize(mountPoint,hdfsTotalSize);
    }

    public void metrics(String mountPoint, DFSContext dfsContext) throws IOException {
        long start = System.currentTimeMillis();
        // statHDFS runs only if statMeta returns without throwing.
        statMeta(mountPoint, dfsContext);
        long cost1 = System.currentTimeMillis() - start;
        LOG.info("statMeta[" + mountPoint + "] cost=" + cost1 + "ms");

        statHDFS(mountPoint, dfsContext);
        // Subtracting cost1 leaves only the statHDFS time; e.g. statMeta taking 300 ms and 500 ms
        // in total gives cost2 = 200 ms.
        long cost2 = System.currentTimeMillis() - start - cost1;
        LOG.info("statHDFS[" + mountPoint + "] cost=" + cost2 + "ms");
    }

    /**
     * Reads the current gauge values for one mount; a mount never measured yields 0 for each,
     * because labels() creates a fresh child at zero. Each double value is truncated to long.
     */
    public String toJSON(String mountPoint) {
        Map<String, Long> map = new HashMap<String, Long>();
        map.put("dfs_dir_count", (long) dfs_dir_count.labels("ctdfs", mountPoint).get());
        map.put("dfs_file_count", (long) dfs_file_count.labels("ctdfs", mountPoint).get());
        map.put("dfs_total_size", (long) dfs_total_size.labels("ctdfs", mountPoint).get());
        map.put("hdfs_file_count", (long) hdfs_file_count.labels("ctdfs", mountPoint).get());
        map.put("hdfs_total_size", (long) hdfs_total_size.labels("ctdfs", mountPoint).get());
        return JSON.toJSONString(map);
    }
}
