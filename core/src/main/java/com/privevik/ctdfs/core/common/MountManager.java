package com.privevik.ctdfs.core.common;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;

public class MountManager {
    private static final Log LOG = LogFactory.getLog(MountManager.class);

    /**
     * Row key of the single row in the dir table whose columns hold every mount mapping.
     */
    private static final String MOUNTPOINT_ROWKEY = "0";

    /**
     *hdfsDir is deleting
     */
    public static final String MOUNT_DELETETING_TAG = "DELETING=";

    private Configuration conf;
    private DFSContext dfsContext;

    public MountManager(DFSContext dfsContext) throws IOException {
        this.conf = dfsContext.getConf();
        this.dfsContext = dfsContext;
    }

    /**
     * @param path
     *            HDFS路径或则CTDFS路径
     * @return 返回mount point
     */
    public static String getMountPoint(Path path) {
        return getMountPoint(path.toUri());
    }

    // get mount point uri from uri
    public static String getMountPoint(URI uri) {
        return uri.getScheme() + "://" + uri.getAuthority();
    }

    /**
     *获取mount信息
     * @return 返回mount信息
     * @throws IOException
     */
    public Map<String, String> getMountInfo() throws IOException {
        Map<String, String> map = dfsContext.getHbaseClient().get(dfsContext.getDirHTableName(),
                MOUNTPOINT_ROWKEY);

        Map<String, String> resultMap = Maps.newHashMap();
        // A null row is treated as no mounts, so callers get a new map that is never null,
        // possibly empty.
        if (map != null) {
            for (Entry<String, String> item : map.entrySet()) {
                // mount point是表的列名和列值，其中列值是HDFS路径，正在被删除的不显示
                if (StringUtils.isBlank(item.getValue())
                        || item.getValue().startsWith(MOUNT_DELETETING_TAG))
                    continue;
                resultMap.put(item.getKey(), item.getValue());
            }
        }
        return resultMap;
    }
    /**
     * 用来挂载HDFS目录到CTDFS系统目录里
     * @param mountPoint 访问CTDFS目录的挂载点URL
     * @param hdfsDir 需要挂载的HDFS目录路径
     * @param owner ctdfs目录属主
     * @param group ctdfs目录属组
     * @param fp ctdfs权限
     * @throws IOException
     */
    public void mount(String mountPoint, String hdfsDir, String owner, String group,
                      FsPermission fp) throws IOException {

        // The duplicate checks further down compare against this snapshot, taken before any
        // validation.
        Map<String, String> mountInfoMap = getMountInfo();

        try {
            URI mountPointURI = new URI(mountPoint);
            if (!dfsContext.getScheme().equals(mountPointURI.getScheme()))// virtural URI format.ex: ctdfs://xxxx
                throw new IllegalArgumentException("Inlvalid mountPoint:" + mountPoint
                        + ",scheme is invalid.");
            if (mountPointURI.getAuthority() == null)
                throw new IllegalArgumentException("Inlvalid mountPoint:" + mountPoint
                        + ",authority is null.");
            // The authority is the mount point's name: 1 to 20 letters, digits, underscores or
            // hyphens, so my_data-1 passes while a.b (dot) or name:80 (port colon) fails.
            if (!Pattern.compile("[a-zA-Z0-9_-]{1,20}").matcher(mountPointURI.getAuthority())
                    .matches())
                throw new IllegalArgumentException("Inlvalid mountPoint:" + mountPoint
                        + ",authority is not accepted.");
            // Only a bare mount point is allowed; even a trailing slash gives path "/" and is
            // rejected.
            if ("".equals(mountPointURI.getPath()) == false)
                throw new IllegalArgumentException("Inlvalid mountPoint:" + mountPoint
                        + ",invalid path=" + mountPointURI.getPath());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Inlvalid mountPoint:" + mountPoint
                    + ",exception:" + e.getMessage());
        }

        Path hdfsPath = new Path(hdfsDir);
        FileSystem hdfsFileSystem = hdfsPath.getFileSystem(conf);
        // 支持相对路径，例如：/dfs/test-data，如果是相对路径，需要将前缀添加上。
        if (hdfsPath.toUri().getScheme() == null) {
            hdfsDir = hdfsFileSystem.getUri() + hdfsDir;
            hdfsPath = new Path(hdfsDir);
        }

        if (hdfsFileSystem.exists(hdfsPath) == false)
            throw new IllegalArgumentException("hdfsDir is not exists: " + hdfsDir);

        // check is directory
        if (hdfsFileSystem.isDirectory(hdfsPath) == false)
            throw new IllegalArgumentException("hdfsDir is not a directory: " + hdfsDir);

        // 检查hdfsDir目录不能为空
        FileStatus[] fileStatuss = hdfsFileSystem.listStatus(hdfsPath);
        // A directory that already holds entries is refused; a null listing counts as empty.
        if (fileStatuss != null && fileStatuss.length > 0)
            throw new IllegalArgumentException("hdfsDir is not empty: " + hdfsDir);

        if (mountInfoMap.containsKey(mountPoint))
            throw new IllegalArgumentException("mountPoint exists: " + mountPoint);

        // Each HDFS directory can back at most one visible mount point.
        if (mountInfoMap.containsValue(hdfsDir))
            throw new IllegalArgumentException("hdfsDir is mounted to another mountPoint: "
                    + hdfsDir);

        // put the mount info only if the mount point column is not set yet
        Map<String, String> columns = Maps.newHashMap();
        columns.put(mountPoint, hdfsDir);
        dfsContext.getHbaseClient().checkAndPut(dfsContext.getDirHTableName(),
                MOUNTPOINT_ROWKEY, columns, mountPoint, null);

        // Builds the status record for the mount point itself, carrying fp, owner, group, state
        // NORMAL and hdfsDir, and indexes it only after the column is written.
        DFSFileStatus dfsFileStatus = new DFSFileStatus(0L, true, System.currentTimeMillis(), 0L,
                fp, owner, group, null, new Path(mountPoint), DFSConstants.FileState.NORMAL, hdfsDir, 0L, null);
        dfsContext.getMetaManager().createIndex(dfsFileStatus);
        dfsContext.getMetaManager().addMountInfo(mountPoint, hdfsDir);

        LOG.info("Physical path [" + hdfsDir + "] has been mounted to mount point [" + mountPoint
                + "] successfully.");
    }

    /**
     * 取消挂载已挂载的HDFS目录映射
     * @param mountPoint 需要取消挂载的CTDFS目录路径
     * @throws IOException
     */
    public void unmount(String mountPoint) throws IOException {
        // A mount point whose value is blank or tagged as deleting is reported as not existing, so
        // hdfsDir below is never blank.
        Map<String, String> mountInfoMap = getMountInfo();
        if (mountInfoMap.containsKey(mountPoint) == false)
            throw new IllegalArgumentException("Mount point [" + mountPoint + "] not exists.");

        String hdfsDir = mountInfoMap.get(mountPoint);

        LOG.warn("Step 1 - Deleting CTDFS directories and files for mount point [" + mountPoint
                + "].");
        // delete mount point's metadata first
        dfsContext.getMetaManager().deleteDir(new Path(mountPoint));

        LOG.warn("Step 2 - Deleting mount information of mount point [" + mountPoint + "].");
        // Deletes only this mount point's column; other mappings in the same row stay.
        dfsContext.getHbaseClient().deleteColumn(dfsContext.getDirHTableName(),
                MOUNTPOINT_ROWKEY, mountPoint);

        LOG.warn("Step 3 - Deleting HDFS directories for mount point [" + mountPoint + "].");
        Path hdfsPath = new Path(hdfsDir);
        FileSystem fileSystem=hdfsPath.getFileSystem(dfsContext.getConf());
        // Recursive delete; a false result is only logged, and removeMountInfo below still runs,
        // so the mapping is gone even if the HDFS files remain.
        if(fileSystem.delete(hdfsPath, true))
            LOG.warn("HDFS directory [" + hdfsDir + "] has been deleted successfully.");
        else
            LOG.error("Failed to delete HDFS directory [" + hdfsDir + "].");
        dfsContext.getMetaManager().removeMountInfo(mountPoint);
        LOG.warn("Unmount mount point [" + mountPoint + "] sucessfully.");
    }
}
