package com.privevik.ctdfs.core.security;

import com.privevik.ctdfs.core.common.DFSConstants;
import com.privevik.ctdfs.core.common.DFSContext;
import com.privevik.ctdfs.core.common.DFSFileStatus;
import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.ParentNotDirectoryException;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.fs.permission.PermissionStatus;
import org.apache.hadoop.security.AccessControlException;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * Per-visitor entry point. Each instance builds its own status cache and checker. Most checks are
 * gated by dfs.new.permissions.enabled, which defaults to true.
 */
public class DFSSecurity {
    public static final Log LOG = LogFactory.getLog(DFSSecurity.class);
    private final DFSContext dfsContext;
    private final UserGroupInformation visitorUgi;
    private final String visitorShortUserName;
    private final String visitorUserGroup;
    private final boolean isPermissionEnabled;
    private DFSPermissionChecker permissionChecker = null;
    LoadingCache<String, Optional<DFSFileStatus>> fileStatusCache;

    public DFSSecurity(UserGroupInformation visitorUgi, DFSContext dfsContext) throws IOException {
        this.visitorUgi = visitorUgi;
        this.dfsContext = dfsContext;

        // A null UGI or a null group array is rejected before anything is built.
        if(this.visitorUgi == null || this.visitorUgi.getGroupNames() == null){
            LOG.info("the visitor user is not exist!");
            throw new IOException("the visitor user is not exist!");
        }

        LOG.info("groupnames length:[" + this.visitorUgi.getGroupNames().length + "]");
        // The first group becomes the primary group for new entries. It is null when the visitor
        // has no groups.
        this.visitorUserGroup = this.visitorUgi.getGroupNames().length > 0 ? this.visitorUgi.getGroupNames()[0] : null;
        this.visitorShortUserName = this.visitorUgi.getShortUserName();
        this.isPermissionEnabled = dfsContext.getConf().getBoolean(DFSConstants.DFS_PERMISSIONS_ENABLED_KEY, DFSConstants.DFS_PERMISSIONS_ENABLED_DEFAULT);

        LOG.info("visitor ugi              = " + this.visitorUgi);
        LOG.info("visitor user             = " + this.visitorShortUserName);
        LOG.info("visitor group            = " + this.visitorUserGroup);

        // The cache must exist before the checker is built, because the checker keeps this
        // reference.
        initialFsCache(dfsContext.getConf());
        permissionChecker = new DFSPermissionChecker(this.visitorUgi, fileStatusCache, dfsContext);
    }

    public DFSSecurity(UserGroupInformation visitorUgi, Set<String> groupNames, DFSContext dfsContext) throws IOException {
        this.visitorUgi = visitorUgi;
        this.dfsContext = dfsContext;

        if(this.visitorUgi == null || groupNames == null){
            LOG.info("the visitor user is not exist!");
            throw new IOException("the visitor user is not exist!");
        }
        // The chosen group follows the set's iteration order. It is null when the set is empty.
        this.visitorUserGroup = groupNames.isEmpty() ? null : groupNames.iterator().next();
        this.visitorShortUserName = this.visitorUgi.getShortUserName();
        this.isPermissionEnabled = dfsContext.getConf().getBoolean(DFSConstants.DFS_PERMISSIONS_ENABLED_KEY, DFSConstants.DFS_PERMISSIONS_ENABLED_DEFAULT);

        LOG.info("visitor ugi              = " + this.visitorUgi);
        LOG.info("visitor user             = " + this.visitorShortUserName);
        LOG.info("visitor group            = " + this.visitorUserGroup);

        initialFsCache(dfsContext.getConf());
        permissionChecker = new DFSPermissionChecker(this.visitorUgi, groupNames, fileStatusCache, dfsContext);
    }

    private void initialFsCache(Configuration conf) {
        // Defaults are 1000 entries, expiry 300 minutes (5 hours) after last access, and
        // concurrency level 32.
        int cacheSize = conf.getInt(DFSConstants.DFS_FILESTATUS_SIZE, DFSConstants.DFS_FILESTATUS_SIZE_DEFAULT);
        int expiretime = conf.getInt(DFSConstants.DFS_FILESTATUS_EXPIRETIME, DFSConstants.DFS_FILESTATUS_EXPIRETIME_DEFAULT);
        int concurrencylevel = conf.getInt(DFSConstants.DFS_FILESTATUS_CONCURRENCYLEVEL, DFSConstants.DFS_FILESTATUS_CONCURRENCYLEVEL_DEFAULT);
        fileStatusCache = CacheBuilder.newBuilder().expireAfterAccess(expiretime, TimeUnit.MINUTES).
                maximumSize(cacheSize).concurrencyLevel(concurrencylevel).
                build( new CacheLoader<String, Optional<DFSFileStatus>>() {
                    @Override
                    public Optional<DFSFileStatus> load(String key) throws IOException {
                        DFSFileStatus fileStatus = dfsContext.getMetaManager().getDir(new Path(key));
                        // A missing path is cached as absent, because the cache cannot hold null.
                        // Absence is remembered until expiry or uncache.
                        return Optional.fromNullable(fileStatus);
                    }
                });
    }

    public void cache(DFSFileStatus dfsFileStatus){
        // The key is the path string, the same form the loader turns back into a Path.
        fileStatusCache.put(dfsFileStatus.getPath().toString(), Optional.of(dfsFileStatus));
    }

    public void uncache(DFSFileStatus dfsFileStatus){
        // The next lookup of this path reloads it from the metadata manager.
        fileStatusCache.invalidate(dfsFileStatus.getPath().toString());
    }

    public String getVisitorShortUserName(){
        return visitorShortUserName;
    }

    public String getVisitorGroup(){
        return visitorUserGroup;
    }

    /**
     * The owner check here runs whether or not dfs.new.permissions.enabled is set.
     */
    public void setPermission(Path src, FsPermission permission) throws AccessControlException, FileNotFoundException,
            IOException, IllegalArgumentException {
        if(!permissionChecker.isSuperUser()){
            checkOwner(src);
        }
        DFSPermissionWrite.setPermission(src, permission, dfsContext);
        // Cached statuses would keep the old permission until they expire.
        fileStatusCache.invalidateAll();
    }

    public void setOwner(Path src, String username, String group) throws AccessControlException, FileNotFoundException,
            IOException, IllegalArgumentException {
        if(!permissionChecker.isSuperUser()){
            checkOwner(src);
            // A non-superuser may only name themselves as owner and may only choose a group they
            // belong to.
            if (username != null && !permissionChecker.getUser().equals(username)) {
                throw new AccessControlException("Non-super user cannot change owner");
            }
            if (group != null && !permissionChecker.containsGroup(group)) {
                throw new AccessControlException("User does not belong to " + group);
            }
        }
        DFSPermissionWrite.setOwner(src, username, group, dfsContext);
        fileStatusCache.invalidateAll();
    }

    PermissionStatus createFsOwnerPermissions(FsPermission permission) {
        // For example, visitor u1 with primary group g1 gives u1:g1 with the given permission.
        return new PermissionStatus(visitorShortUserName, visitorUserGroup, permission);
    }

    /**
     * Check whether current user have permissions to access the path. For more
     * details of the parameters, see
     * {@link DFSPermissionChecker#checkPermission(org.apache.hadoop.fs.Path, boolean, org.apache.hadoop.fs.permission.FsAction, org.apache.hadoop.fs.permission.FsAction, org.apache.hadoop.fs.permission.FsAction, org.apache.hadoop.fs.permission.FsAction)}
     */
    private void checkOwner(Path path)
            throws IllegalArgumentException, IOException {
        // Only traverse on the resolved components plus ownership of the path.
        checkPermission(path, true, null, null, null, null);
    }

    /**
     * Check whether current user have permissions to access the path. For more
     * details of the parameters, see
     * {@link DFSPermissionChecker#checkPermission(org.apache.hadoop.fs.Path, boolean, org.apache.hadoop.fs.permission.FsAction, org.apache.hadoop.fs.permission.FsAction, org.apache.hadoop.fs.permission.FsAction, org.apache.hadoop.fs.permission.FsAction)}
     */
    private void checkPathAccess(Path path, FsAction access)
            throws IllegalArgumentException, IOException {
        checkPermission(path, false, null, null, access, null);
    }

    /**
     * Check whether current user has permission to access the path.
     * For more details of the parameters, see
     * {@link DFSPermissionChecker#checkPermission(org.apache.hadoop.fs.Path, boolean, org.apache.hadoop.fs.permission.FsAction, org.apache.hadoop.fs.permission.FsAction, org.apache.hadoop.fs.permission.FsAction, org.apache.hadoop.fs.permission.FsAction)}
     */
    private void checkAncestorAccess(Path path, FsAction access)
            throws IllegalArgumentException, IOException {
        checkPermission(path, false, access, null, null, null);
    }

    /**
     * Check whether current user has permission to access the path.
     * For more details of the parameters, see
     * {@link DFSPermissionChecker#checkPermission(org.apache.hadoop.fs.Path, boolean, org.apache.hadoop.fs.permission.FsAction, org.apache.hadoop.fs.permission.FsAction, org.apache.hadoop.fs.permission.FsAction, org.apache.hadoop.fs.permission.FsAction)}
     */
    private void checkTraverse(Path path)
            throws IllegalArgumentException, IOException {
        // Only EXECUTE on each resolved component.
        checkPermission(path, false, null, null, null, null);
    }

    /**
     * Verify if the caller has the required permission. This will result into
     * an exception if the caller is not allowed to access the resource.
     */
    public void checkSuperuserPrivilege()
            throws AccessControlException {
        // When permissions are disabled, every caller passes.
        if (isPermissionEnabled) {
            permissionChecker.checkSuperuserPrivilege();
        }
    }

    private void checkPermission(Path path, boolean doCheckOwner,
                                FsAction ancestorAccess, FsAction parentAccess, FsAction access,
                                FsAction subAccess)
            throws IOException {

        // Superusers skip all path checks.
        if (!permissionChecker.isSuperUser()) {
            permissionChecker.checkPermission(path, doCheckOwner, ancestorAccess, parentAccess, access, subAccess);
        }
    }

    /**
     * Check whether current user have permissions to access the src path.
     * Determine the permission required by the caller base on the input
     * parameters.
     */
    public void create(Path src, boolean createParent)
            throws FileAlreadyExistsException, AccessControlException,
            FileNotFoundException, ParentNotDirectoryException, IOException, IllegalArgumentException {
            if (isPermissionEnabled) {
                // Needs WRITE on the closest existing ancestor, which is the parent when it
                // exists.
                checkAncestorAccess(src, FsAction.WRITE);
            }
    }
    /**
     * Check whether current user have permissions to access the src path.
     * Determine the permission required by the caller base on the input
     * parameters.
     */
    public void listStatus(DFSFileStatus src)
            throws AccessControlException, IOException, IllegalArgumentException  {
        if (isPermissionEnabled) {
            if (src.isDirectory()){
                // A directory needs READ and EXECUTE on itself. A file needs only the traverse
                // check.
                checkPathAccess(src.getPath(), FsAction.READ_EXECUTE);
            } else {
                checkTraverse(src.getPath());
            }
        }
    }

    /**
     * Check if current user can access src path for reading.
     */
    public  void open(DFSFileStatus fileStatus)
            throws AccessControlException, IOException {
        if (isPermissionEnabled && !permissionChecker.isSuperUser()) {
            // READ on the closest ancestor, on the parent if its whole path resolves, and on the
            // file itself.
            permissionChecker.checkPermission(fileStatus,
                    false, FsAction.READ, FsAction.READ, FsAction.READ, null);
        }
    }

    /**
     * Check whether current user have permissions to make dir src
     */
    public void mkdirs(Path dir, boolean createParent)
            throws IOException, IllegalArgumentException {
        if (isPermissionEnabled) {
            checkTraverse(dir);
            // With missing parents, the deepest existing directory must be writable.
            checkAncestorAccess(dir, FsAction.WRITE);
        }
    }

    /**
     * Check if current user has permission to modify src and dst.
     */
    public void rename(Path src, Path dst) throws IOException{
        if (isPermissionEnabled) {
            // src needs WRITE on its parent, and the sticky bit rule applies. dst needs WRITE on
            // its closest existing ancestor.
            checkPermission(src, false, null, FsAction.WRITE, null, null);
            checkPermission(dst, false, FsAction.WRITE, null, null, null);
        }
    }

    /**
     * Check if current have modified access to  src
     * @throws AccessControlException
     */
    public void delete(Path src, boolean recursive, boolean enforcePermission)
            throws AccessControlException, IOException {

        // Runs even when enforcePermission is false, and before any permission check.
        if (!recursive && !dfsContext.getMetaManager().isDirEmpty(src)) {
            // Non-recursive delete fails if src is a directory and is not empty
            throw new IOException(src + " is non empty");
        }

        if (enforcePermission && isPermissionEnabled) {
            // WRITE on the parent, plus ALL on each entry listSubDirs returns when src is a
            // directory.
            checkPermission(src, false, null, FsAction.WRITE, null, FsAction.ALL);
        }
    }
}
