/*
 * Rewrites the stored permission or owner/group of a path. Each public method hands off to an
 * unprotected counterpart, which loads the current status from the meta manager. It then builds a
 * new DFSFileStatus that copies the other fields, sets the state to NORMAL and passes null as the
 * eighth constructor argument, and stores it with updateIndex. No access checks happen here:
 * DFSSecurity checks ownership and superuser status before calling and clears its status cache
 * afterward.
 */
package com.privevik.ctdfs.core.security;

import com.privevik.ctdfs.core.common.DFSConstants;
import com.privevik.ctdfs.core.common.DFSContext;
import com.privevik.ctdfs.core.common.DFSFileStatus;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;

public class DFSPermissionWrite {
    public static void setPermission(Path src, FsPermission permission, DFSContext dfsContext)
            throws IOException{
        unprotectedSetPermission(src, permission, dfsContext);
    }

    static void unprotectedSetPermission(Path src, FsPermission permissions, DFSContext dfsContext)
            throws IOException {
        // A missing path fails with an IOException before anything is written.
        DFSFileStatus fileStatus = dfsContext.getMetaManager().get(src);
        if(fileStatus == null){
            throw new IOException("The path:" + src +" is not exist!");
        }
        // Every field except the permission is copied from the stored status, so length, times,
        // owner and group stay as they were.
        DFSFileStatus newFileStatus = new DFSFileStatus(fileStatus.getLen(), fileStatus.isDirectory(), fileStatus.getModificationTime(),
                fileStatus.getAccessTime(), permissions, fileStatus.getOwner(), fileStatus.getGroup(), null, fileStatus.getPath(),
                DFSConstants.FileState.NORMAL, fileStatus.getDataFileName(), fileStatus.getStartIndex(), fileStatus.getExInfo());
        // updateIndex receives a whole replacement status rather than a changed field, so every
        // value the new status carries ends up stored.
        dfsContext.getMetaManager().updateIndex(newFileStatus);
    }

    public static void setOwner(Path src, String username, String groupname, DFSContext dfsContext)
            throws IOException{
        unprotectedSetOwner(src, username, groupname, dfsContext);
    }

    static void unprotectedSetOwner(Path src, String username, String groupname, DFSContext dfsContext)
            throws IOException {
        DFSFileStatus fileStatus = dfsContext.getMetaManager().get(src);
        if(fileStatus == null){
            throw new IOException("The path:" + src +" is not exist!");
        }
        DFSFileStatus newFileStatus = null;
        // A null username keeps the stored owner and sets only the group. A null group keeps the
        // stored group and sets only the owner. Otherwise both are replaced.
        if(username == null){
            newFileStatus = new DFSFileStatus(fileStatus.getLen(), fileStatus.isDirectory(), fileStatus.getModificationTime(),
                    fileStatus.getAccessTime(), fileStatus.getPermission(), fileStatus.getOwner(), groupname, null, fileStatus.getPath(),
                    DFSConstants.FileState.NORMAL, fileStatus.getDataFileName(), fileStatus.getStartIndex(), fileStatus.getExInfo());
        }else if( groupname == null){
            newFileStatus = new DFSFileStatus(fileStatus.getLen(), fileStatus.isDirectory(), fileStatus.getModificationTime(),
                    fileStatus.getAccessTime(), fileStatus.getPermission(), username, fileStatus.getGroup(), null, fileStatus.getPath(),
                    DFSConstants.FileState.NORMAL, fileStatus.getDataFileName(), fileStatus.getStartIndex(), fileStatus.getExInfo());
        }else{
            newFileStatus = new DFSFileStatus(fileStatus.getLen(), fileStatus.isDirectory(), fileStatus.getModificationTime(),
                    fileStatus.getAccessTime(), fileStatus.getPermission(), username, groupname, null, fileStatus.getPath(),
                    DFSConstants.FileState.NORMAL, fileStatus.getDataFileName(), fileStatus.getStartIndex(), fileStatus.getExInfo());
        }
        // The rewrite happens once, after the branch has built the replacement status.
        dfsContext.getMetaManager().updateIndex(newFileStatus);
    }
}
