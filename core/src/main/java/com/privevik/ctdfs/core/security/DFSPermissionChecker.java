/*
 * Decides whether the visiting user may act on a path using owner/group/other permission bits,
 * with the user's short name, group set and superuser flag fixed at construction. Both
 * path-checking overloads turn the path into keys with DFSContext.getINodes and resolve each key
 * through the shared status cache. They then run their checks in a fixed order: execute on every
 * resolved entry, the sticky bit, the ancestor, the parent, the target, the target's sub-entries
 * and ownership. The first failing check throws AccessControlException. The cache-pool overload
 * applies a looser rule, described at that method.
 */
package com.privevik.ctdfs.core.security;

import com.privevik.ctdfs.core.common.DFSContext;
import com.privevik.ctdfs.core.common.DFSFileStatus;
import com.google.common.base.Optional;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.server.namenode.CachePool;
import org.apache.hadoop.security.AccessControlException;
import org.apache.hadoop.security.UserGroupInformation;

public class DFSPermissionChecker{
    static final Log LOG = LogFactory.getLog(DFSPermissionChecker.class);

    private final DFSContext dfsContext;
    private final UserGroupInformation ugi;
    private final String user;
    /** A set with group names */
    private final Set<String> groups;
    private final boolean isSuper;
    /**
     * Maps each key from DFSContext.getINodes to an Optional status. In DFSSecurity the loader
     * reads it with getMetaManager().getDir and returns an empty Optional when that gives null, so
     * an empty value means the entry does not exist and it is skipped.
     */
    private final LoadingCache<String, Optional<DFSFileStatus>> fileStatusCache;

    DFSPermissionChecker(UserGroupInformation visitorUgi, LoadingCache<String, Optional<DFSFileStatus>> fileStatusCache,
                        DFSContext dfsContext) {
        ugi = visitorUgi;
        this.fileStatusCache = fileStatusCache;
        this.dfsContext = dfsContext;
        // Group names are copied into an unmodifiable set, so later changes to the UGI's array do
        // not affect checks.
        HashSet<String> groupSet = new HashSet<>(Arrays.asList(ugi.getGroupNames()));
        groups = Collections.unmodifiableSet(groupSet);
        user = ugi.getShortUserName();
        // A user is a superuser by name match with the configured superuser or by membership in
        // the configured superuser group; either is enough.
        isSuper = user.equals(dfsContext.getSuperUser()) || groups.contains(dfsContext.getSuperGroup());
    }

    DFSPermissionChecker(UserGroupInformation visitorUgi, Set<String> groupNames,
                        LoadingCache<String, Optional<DFSFileStatus>> fileStatusCache, DFSContext dfsContext) {
        ugi = visitorUgi;
        this.fileStatusCache = fileStatusCache;
        this.dfsContext = dfsContext;
        user = ugi.getShortUserName();
        // Unlike the other constructor, the caller's set is kept as passed rather than copied.
        groups = groupNames;
        isSuper = user.equals(dfsContext.getSuperUser()) || groups.contains(dfsContext.getSuperGroup());
    }

    /**
     * Compose a "permission denied" error message
     */
    private String toAccessControlString(DFSFileStatus fileStatus, FsAction access, FsPermission mode) {
        // Produces, for example, "Permission denied: user=u1, access=WRITE,
        // path="/d/f":own:grp:-rw-r--r--", where the 'd' or '-' comes before the mode's symbolic
        // form.
        StringBuilder sb = new StringBuilder("Permission denied: ")
                .append("user=").append(user).append(", ")
                .append("access=").append(access).append(", ")
                .append("path=\"").append(fileStatus.getPath()).append("\":")
                .append(fileStatus.getOwner()).append(':')
                .append(fileStatus.getGroup()).append(':')
                .append(fileStatus.isDirectory() ? 'd' : '-')
                .append(mode);
        return sb.toString();
    }

    /**
     * Variant for a target whose status is already known: only the parent path's keys are
     * resolved, and the given status serves as the target.
     */
    void checkPermission(DFSFileStatus fileStatus, boolean doCheckOwner, FsAction ancestorAccess, FsAction parentAccess,
                         FsAction access, FsAction subAccess) throws IOException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("ACCESS CHECK: " + this
                + ", doCheckOwner=" + doCheckOwner
                + ", ancestorAccess=" + ancestorAccess
                + ", parentAccess=" + parentAccess
                + ", access=" + access
                + ", subAccess=" + subAccess);
        }
        // A null status means there is nothing to check, so the call passes without error.
        if (fileStatus == null) {
            return;
        }

        //if is root path
        if(fileStatus.getPath().isRoot()){
            // For the root only the target access is checked; there are no ancestors to traverse.
            check(fileStatus, access);
            return;
        }
        List<DFSFileStatus> fileStatusList = new ArrayList<>();
        List<String> inodeList = DFSContext.getINodes(fileStatus.getPath().getParent());
        for(String inode : inodeList) {
            try {
                Optional<DFSFileStatus> optional = fileStatusCache.get(inode);
                if(optional.isPresent()) {
                    fileStatusList.add(optional.get());
                }
            } catch (ExecutionException e) {
                throw new AccessControlException("Get path mode failed:" + inode + "," + e.getMessage());
            }
        }
        // The deepest resolved entry of the parent path serves as the ancestor.
        DFSFileStatus ancestor = fileStatusList.get(fileStatusList.size() - 1);
        DFSFileStatus parent = null;
        DFSFileStatus last = fileStatus;

        // The parent is known only when every key of the parent path resolved, i.e. the parent
        // itself exists; otherwise the parent check and the sticky-bit owner test have no parent
        // to use.
        if(inodeList.size() == fileStatusList.size()) {
            parent = ancestor;
        }

        // check if (parentAccess != null) && file exists, then check sb
        checkTraverse(fileStatusList);
        if (parentAccess != null && parentAccess.implies(FsAction.WRITE) && fileStatusList.size() > 1 && last != null) {
            checkStickyBit(parent, last);
        }
        if (ancestorAccess != null && ancestor != null) {
            check(ancestor, ancestorAccess);
        }
        if (parentAccess != null && parent != null) {
            check(parent, parentAccess);
        }
        if (access != null && last != null) {
            check(last, access);
        }
        if (subAccess != null && last != null) {
            checkSubAccess(last, subAccess);
        }
        // Here last is the given status and is never null, so no null guard is needed as in the
        // Path overload.
        if (doCheckOwner) {
            checkOwner(last);
        }
    }

    /**
     * Check whether current user have permissions to access the path.
     * Traverse is always checked.
     *
     * Parent path means the parent directory for the path.
     * Ancestor path means the last (the closest) existing ancestor directory
     * of the path.
     *
     * @param doCheckOwner If true, check if current user is the owner of path.
     * @param ancestorAccess The access required by the ancestor of the path.
     * @param parentAccess The access required by the parent of the path.
     * @param access The access required by the path.
     * @param subAccess If path is a directory,
     * it is the access required of the path and all the sub-directories.
     * If path is not a directory, there is no effect.
     */
    void checkPermission(Path path, boolean doCheckOwner, FsAction ancestorAccess, FsAction parentAccess,
                         FsAction access, FsAction subAccess) throws IOException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("ACCESS CHECK: " + this
                    + ", doCheckOwner=" + doCheckOwner
                    + ", ancestorAccess=" + ancestorAccess
                    + ", parentAccess=" + parentAccess
                    + ", access=" + access
                    + ", subAccess=" + subAccess);
        }
        List<DFSFileStatus> fileStatusList = new ArrayList<>();
        // Keys cover the full path, so when the target exists its own status is the final resolved
        // entry.
        List<String> inodeList = DFSContext.getINodes(path);
        for(String inode : inodeList) {
            try {
                LOG.info("---inode-------" + inode);
                Optional<DFSFileStatus> optional = fileStatusCache.get(inode);
                if(optional.isPresent()) {
                    fileStatusList.add(optional.get());
                }
            } catch (ExecutionException e) {
                throw new AccessControlException("Get path mode failed:" + inode + "," + e.getMessage());
            }
        }
        DFSFileStatus ancestor = null;
        DFSFileStatus parent = null;
        DFSFileStatus last = null;

        // When all keys resolve, the target exists. With three keys all found, last is index 2 and
        // parent and ancestor are both index 1. With three keys but two found, the else branch
        // makes index 1 the ancestor, and also the parent because only one key is missing. With
        // one found, only the ancestor is set.
        if(inodeList.size() == fileStatusList.size()) {
            last = fileStatusList.get(fileStatusList.size() - 1);
            if(inodeList.size() > 1) {
                ancestor = fileStatusList.get(fileStatusList.size() - 2);
                parent = ancestor;
            }
        }else{
            ancestor = fileStatusList.get(fileStatusList.size() - 1);
            if(inodeList.size() == fileStatusList.size() + 1){
                parent = ancestor;
            }
        }

        LOG.info("======current operation user is :[" + user + "].");
        if(groups == null){
            LOG.info("=====the ugi's group equal null, it may result in exception in checkFsPermission method.");
        }
        for(String group : groups){
            LOG.info("======the ugi's groups contain group:[" + group + "].");
        }
        // check if (parentAccess != null) && file exists, then check sb
        checkTraverse(fileStatusList);
        // The sticky bit only matters for operations that need write on the parent, and only when
        // the target exists.
        if (parentAccess != null && parentAccess.implies(FsAction.WRITE) && fileStatusList.size() > 1 && last != null) {
            checkStickyBit(parent, last);
        }
        if (ancestorAccess != null && ancestor != null) {
            check(ancestor, ancestorAccess);
        }
        if (parentAccess != null && parent != null) {
            check(parent, parentAccess);
        }
        if (access != null && last != null) {
            check(last, access);
        }
        if (subAccess != null && last != null) {
            checkSubAccess(last, subAccess);
        }
        // Ownership can only be judged for an existing target, so a missing target skips this
        // check.
        if (doCheckOwner && last != null) {
            checkOwner(last);
        }
    }

    /**
     * @return true if the user is in the group; false otherwise.
     */
    public boolean containsGroup(String group) {
        return groups.contains(group);
    }

    public String getUser(){
        return user;
    }
    /**
     * @return true if the user is the superuser or in the superuser group.
     */
    public boolean isSuperUser() {
        return isSuper;
    }

    public void checkSuperuserPrivilege()
            throws AccessControlException {
        // Callers use this for superuser-only operations; the flag is fixed when the checker is
        // built.
        if (!isSuper) {
            throw new AccessControlException("Access denied for user "
                    + user + ". Superuser privilege is required");
        }
    }

    /**
     * Check that the current user owns the file.
     */
    private void checkOwner(DFSFileStatus fileStatus) throws AccessControlException {
        // A null status fails here, so a required ownership check never passes silently.
        if (fileStatus != null && user.equals(fileStatus.getOwner())) {
            return;
        }
        throw new AccessControlException("Permission denied,only allowed for owner");
    }

    private void checkTraverse(List<DFSFileStatus> fileStatusList) throws AccessControlException {
        for(DFSFileStatus fileStatus : fileStatusList){
            check(fileStatus, FsAction.EXECUTE);
        }
    }

    private List<DFSFileStatus> getChildrenList(DFSFileStatus dir) throws IOException {
        // Only the direct result of listSubDirs is checked; whether it includes deeper levels
        // depends on that call.
        return dfsContext.getMetaManager().listSubDirs(dir.getPath());
    }

    /**
     * Files and null are ignored. The directory itself and each entry returned by listSubDirs must
     * grant the access. Deeper levels are covered only if that call returns them.
     */
    private void checkSubAccess(DFSFileStatus inode, FsAction access) throws IOException {
        if (inode == null || !inode.isDirectory()) {
            return;
        }
        // The directory itself is checked before its listed children, so a denial on it stops
        // before the listing is read.
        check(inode, access);
        List<DFSFileStatus> fileStatusList = getChildrenList(inode);
        for(DFSFileStatus fileStatus : fileStatusList){
            check(fileStatus, access);
        }
    }

    private void check(DFSFileStatus inode, FsAction access) throws AccessControlException {
        // Null entries pass, which lets callers hand in possibly-missing parents or ancestors
        // without guarding.
        if (inode == null) {
            return;
        }
        FsPermission mode = inode.getPermission();
        checkFsPermission(inode, access, mode);
    }

    private void checkFsPermission(DFSFileStatus fileStatus, FsAction access, FsPermission mode) throws AccessControlException {
        LOG.info("checkFsPermission======" + fileStatus.getPath().toString() + "," + access + "," + mode);
        // Exactly one class is chosen, owner first, then group, then other, and only its bits are
        // tested. For example, an owner asking WRITE on mode r--rw-rw- is denied even though group
        // and other grant write.
        if (user.equals(fileStatus.getOwner())) { //user class
            if (mode.getUserAction().implies(access)) {
                return;
            }
        } else if (groups.contains(fileStatus.getGroup())) { //group class
            if (mode.getGroupAction().implies(access)) {
                return;
            }
        } else { //other class
            if (mode.getOtherAction().implies(access)) {
                return;
            }
        }
        throw new AccessControlException(toAccessControlString(fileStatus, access, mode));
    }

    private void checkStickyBit(DFSFileStatus parent, DFSFileStatus inode) throws AccessControlException {
        // Without the sticky bit, parent write permission alone decides, so nothing more is
        // required.
        if (!parent.getPermission().getStickyBit()) {
            return;
        }

        // If this user is the directory owner, return
        if(parent.getOwner().equals(user)) {
            return;
        }

        // if this user is the file owner, return
        if(inode.getOwner().equals(user)) {
            return;
        }

        // With the sticky bit set, only the directory owner or the entry owner may proceed.
        throw new AccessControlException("Permission denied by sticky bit setting:" +
                " user=" + user + ", inode=" + inode);
    }


    /** Check if user have access to a given cache pool */
    public void checkPermission(CachePool pool, FsAction access) throws AccessControlException {
        FsPermission mode = pool.getMode();
        // Superusers pass here directly, whereas checkFsPermission has no bypass and relies on
        // callers skipping it for superusers.
        if (isSuperUser()) {
            // Superuser bypasses the pool's permission bits
            return;
        }

        // Any class that grants the access is enough, unlike checkFsPermission. For example, an
        // owner asking WRITE on mode r--r--rw- passes through the other bits.
        if(user.equals(pool.getOwnerName())
                && mode.getUserAction().implies(access)) {
            return;
        }
        if(groups.contains(pool.getGroupName())
                && mode.getGroupAction().implies(access)) {
            return;
        }
        if(mode.getOtherAction().implies(access)) {
            return;
        }
        throw new AccessControlException(
                "Permission denied while accessing pool " + pool.getPoolName() + ": user " +
                        user + " does not have " + access.toString() +
                        " permissions.");
    }
}
