/*
 * Extends Hadoop's FileStatus with a file state, a data file name, a start index and a free-form
 * info string. It keeps its own length field that getLen returns, so setLength changes the
 * reported length without touching the superclass. Every constructor funnels into the full one,
 * which passes 0 for block replication and block size. copyFile builds a fresh status for another
 * path and owner while keeping the data fields, and public setters expose permission and ownership
 * changes.
 */
package com.privevik.ctdfs.core.common;

import com.privevik.ctdfs.core.security.DFSSecurity;

import java.io.IOException;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;

public class DFSFileStatus extends FileStatus {
    /**
     * An all-zero, all-null status: not a directory and without a path.
     */
    public DFSFileStatus() {
        this(0, false, 0, 0, null, null, null, null);
    }

    /**
     * Access time 0, with no permission, owner or group.
     */
    public DFSFileStatus(long length, boolean isdir, long modification_time, Path path) {
        this(length, isdir, modification_time, 0, null, null, null, path);
    }

    public DFSFileStatus(long length, boolean isdir, long modification_time, long access_time, FsPermission permission,
                         String owner, String group, Path path) {
        this(length, isdir, modification_time, access_time, permission,
                owner, group, null, path, null, null, 0, null);
        this.length = length;
    }

    public DFSFileStatus(long length,
                         boolean isdir,
                         long modification_time,
                         long access_time,
                         FsPermission permission,
                         String owner,
                         String group,
                         Path symlink,
                         Path path,
                         DFSConstants.FileState fileState,
                         String datafile,
                         long startindex,
                         String fileinfo) {
        // Replication and block size are fixed at 0 here, and toString prints them for files.
        super(length,
                isdir,
                0,
                0,
                modification_time,
                access_time,
                permission,
                owner,
                group,
                symlink,
                path);
        this.fileState = fileState;
        this.dataFileName = datafile;
        this.startIndex = startindex;
        this.exInfo = fileinfo;
        this.length = length;
    }


    /**
     * 拷贝一份文件信息， 根据给定的ugi及新的path
     *
     * @param ugi        用户信息
     * @param targetFile 新的路径
     * @return 格式话后的文件信息
     */
    public DFSFileStatus copyFile(DFSSecurity ugi, Path targetFile) {
        long now = System.currentTimeMillis();
        // Modification and access time are both set to now, the symlink is dropped and the state
        // is reset to NORMAL. Permission, directory flag, length, data file name, start index and
        // extra info carry over from this status.
        return new DFSFileStatus(length, isDirectory(), now, now, getPermission(),
                ugi.getVisitorShortUserName(), ugi.getVisitorGroup(),
                null, targetFile, DFSConstants.FileState.NORMAL, dataFileName, startIndex, exInfo);
    }

    @Override
    public long getLen() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void updatePermision(FsPermission permission) {
        // Goes through FileStatus.setPermission, which Hadoop declares protected; chown likewise
        // uses the protected owner and group setters.
        super.setPermission(permission);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getSimpleName());
        sb.append("{");
        sb.append("path=" + super.getPath());
        sb.append("; isDirectory=" + super.isDirectory());
        if (!isDirectory()) {
            sb.append("; length=" + length);
            sb.append("; replication=" + super.getReplication());
            sb.append("; blocksize=" + super.getBlockSize());
        }
        sb.append("; modification_time=" + super.getModificationTime());
        sb.append("; access_time=" + super.getAccessTime());
        sb.append("; owner=" + super.getOwner());
        sb.append("; group=" + super.getGroup());
        sb.append("; permission=" + super.getPermission());
        sb.append("; isSymlink=" + isSymlink());
        if (isSymlink()) {
            try {
                // getSymlink throws when the status is not a symlink, and the isSymlink guard
                // ensures this runs only for symlinks.
                sb.append("; symlink=" + super.getSymlink());
            } catch (IOException e) {
            }
        }
        // A null state prints as "null".
        sb.append(";fileState=" + (fileState == null ? null : fileState.name()));
        sb.append(";startindex=" + startIndex);
        sb.append(";datafile=" + dataFileName);
        sb.append(";exInfo=" + exInfo);
        sb.append("}");
        return sb.toString();
    }

    public DFSConstants.FileState getFileState() {
        return fileState;
    }

    public void setFileState(DFSConstants.FileState fileState) {
        this.fileState = fileState;
    }

    public String getDataFileName() {
        return dataFileName;
    }

    public String getExInfo() {
        return exInfo;
    }

    public void setExInfo(String exInfo) {
        this.exInfo = exInfo;
    }

    public void setDataFileName(String dataFileName) {
        this.dataFileName = dataFileName;
    }

    public long getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(long startIndex) {
        this.startIndex = startIndex;
    }

    public void chown(String user, String group) {
        setOwner(user);
        setGroup(group);
    }

    private DFSConstants.FileState fileState;
    private String dataFileName;
    private long startIndex;
    private long length;
    private String exInfo;

}
