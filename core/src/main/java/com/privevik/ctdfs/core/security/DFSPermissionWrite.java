package com.privevik.ctdfs.core.security;

import com.privevik.ctdfs.core.common.DFSConstants;
import com.privevik.ctdfs.core.common.DFSContext;
import com.privevik.ctdfs.core.common.DFSFileStatus;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;

/**
 * Rewrites stored metadata without any access check of its own. DFSSecurity performs the checks
 * before calling in.
 */
public class DFSPermissionWrite {
    public static void setPermission(Path src, FsPermission permission, DFSContext dfsContext)
            throws IOException{
        unprotectedSetPermission(src, permission, dfsContext);
    }

    /**
     * Throws IOException if the path has no stored status.
     */
    static void unprotectedSetPermission(Path src, FsPermission permissions, DFSContext dfsContext)
            throws IOException {
        DFSFileStatus myFs = dfsContext.getMetaManager().get(src);
        if(myFs == null){
            throw new IOException("The path:" + src +" is not exist!");
        }
        // All fields are copied except the permission, the argument passed as null, and the state,
        // which is set to NORMAL whatever it was before.
        DFSFileStatus myNewFs = new DFSFileStatus(myFs.getLen(), myFs.isDirectory(), myFs.getModificationTime(),
                myFs.getAccessTime(), permissions, myFs.getOwner(), myFs.getGroup(), null, myFs.getPath(),
                DFSConstants.FileState.NORMAL, myFs.getDataFileName(), myFs.getStartIndex(), myFs.getExInfo());
        dfsContext.getMetaManager().updateIndex(myNewFs);
    }

    public static void setOwner(Path src, String username, String groupname, DFSContext dfsContext)
            throws IOException{
        unprotectedSetOwner(src, username, groupname, dfsContext);
    }

    static void unprotectedSetOwner(Path src, String username, String groupname, DFSContext dfsContext)
            throws IOException {
        DFSFileStatus myFs = dfsContext.getMetaManager().get(src);
        if(myFs == null){
            throw new IOException("The path:" + src +" is not exist!");
        }
        DFSFileStatus myNewFs = null;
        // A null username keeps the current owner and writes groupname as given. Otherwise a null
        // groupname keeps the current group.
        if(username == null){
            myNewFs = new DFSFileStatus(myFs.getLen(), myFs.isDirectory(), myFs.getModificationTime(),
                    myFs.getAccessTime(), myFs.getPermission(), myFs.getOwner(), groupname, null, myFs.getPath(),
                    DFSConstants.FileState.NORMAL, myFs.getDataFileName(), myFs.getStartIndex(), myFs.getExInfo());
        }else if( groupname == null){
            myNewFs = new DFSFileStatus(myFs.getLen(), myFs.isDirectory(), myFs.getModificationTime(),
                    myFs.getAccessTime(), myFs.getPermission(), username, myFs.getGroup(), null, myFs.getPath(),
                    DFSConstants.FileState.NORMAL, myFs.getDataFileName(), myFs.getStartIndex(), myFs.getExInfo());
        }else{
            myNewFs = new DFSFileStatus(myFs.getLen(), myFs.isDirectory(), myFs.getModificationTime(),
                    myFs.getAccessTime(), myFs.getPermission(), username, groupname, null, myFs.getPath(),
                    DFSConstants.FileState.NORMAL, myFs.getDataFileName(), myFs.getStartIndex(), myFs.getExInfo());
        }
        // The new status replaces the stored one. The cached copy in DFSSecurity is not updated
        // here.
        dfsContext.getMetaManager().updateIndex(myNewFs);
    }
}
