package org.apache.hadoop.fs;

import com.privevik.ctdfs.core.common.Constants;
import com.privevik.ctdfs.core.common.DFSConstants;
import com.privevik.ctdfs.core.common.DFSContext;
import com.privevik.ctdfs.core.common.DFSFileStatus;
import com.privevik.ctdfs.core.common.MountManager;
import com.privevik.ctdfs.core.fs.permission.Umask;
import com.privevik.ctdfs.core.fs.stream.DFSDataInputStream;
import com.privevik.ctdfs.core.fs.stream.DFSDataOutputStream;
import com.privevik.ctdfs.core.fs.stream.ReadHandle;
import com.privevik.ctdfs.core.fs.stream.WriteHandle;
import com.privevik.ctdfs.core.fs.stream.WriteHandlePool;
import com.privevik.ctdfs.core.iterator.FileStatusIterator;
import com.privevik.ctdfs.core.iterator.IClosableIterator;
import com.privevik.ctdfs.core.security.DFSSecurity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileExistsException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.utils.ZKPaths;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.util.Progressable;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.zookeeper.CreateMode;

public class DFSFileSystem extends FileSystem {
    private static final Log LOG = LogFactory.getLog(DFSFileSystem.class);
    /**
     * Becomes true only as the last step of initialize, so an instance whose initialize threw
     * leaves close with nothing to release.
     */
    private boolean inited = false;

    /**
     * True only for the instance that created the client znode for its mount URI; close deletes
     * the znode and frees the mount entry only when this is set.
     */
    private boolean registered = false;

    /**
     * Comes from the shared DFSContext, not from the URI given to initialize, and stays null until
     * initialize runs.
     */
    private String scheme;

    private URI uri;

    private DFSContext dfsContext;

    private FsPermission umask;

    private DFSSecurity dfsSecurity;

    /**
     * Maps mount point strings to physical directory strings, replaced wholesale from the mount
     * manager in initialize; getMountDir and getFilePhysicalDir resolve physical locations through
     * it.
     */
    private Map<String, String> mountPointMap = new HashMap<String, String>();

    /**
     * Backing FileSystem opened on the mount directory under ugi; it holds the data files and
     * answers the status, canonical URI and default queries this class delegates.
     */
    private FileSystem physicalFS;

    /**
     * Static, so the caller captured by the most recent initialize is the visitor for every
     * instance's DFSSecurity created afterwards.
     */
    private static UserGroupInformation visitorUgi;

    /**
     * Static service identity from DFSContext; almost every operation runs inside its doAs, each
     * initialize replaces it, and each instance's relogin timer refreshes it from the keytab.
     */
    private static UserGroupInformation ugi;

    /**
     * Created in initialize on the physical FileSystem; create draws handles from it, the timer
     * cleans it every five minutes, and close shuts it.
     */
    private WriteHandlePool writeHandlePool;

    // Daemon threads: an instance whose initialize failed is never closed, and must not keep the
    // JVM running.
    private Timer timer = new Timer(true);

    /**
     * Daemon timer that periodically renews ugi from the keytab; cancelled in close.
     */
    private final Timer reloginUGITimer = new Timer(true);

    // stores the metric lable values
    private String[] clientMetricsLabelValues = null;

    private static Set<String> initedMountPoint = new HashSet<String>();

    /**
     * Does no setup; the instance is unusable until initialize gives it a context, URI and
     * physical FileSystem.
     */
    public DFSFileSystem() {
        LOG.info("------construct DFSFileSystem()------");
    }

    @Override
    public String getScheme() {
        // Null until initialize has run, because the value is copied from the context there.
        return this.scheme;
    }

    public WriteHandlePool getWriteHandlePool() {
        return this.writeHandlePool;
    }

    @Override
    public String toString() {
        // Reads dfsContext, so calling it before initialize throws NullPointerException.
        return "DFS[" + this.dfsContext.getID() + "]" + "HBase[" + dfsContext.getHbaseClient().toString() + "]";
    }

    @Override
    public void initialize(URI name, Configuration conf) throws IOException {

        // Runs under a class-wide lock because ugi, visitorUgi and initedMountPoint are static and
        // shared by every instance. Each initialize overwrites ugi.
        synchronized (DFSFileSystem.class) {
            // The configuration is set first because later steps, such as startReloginUGITimer,
            // read it back through getConf.
            this.setConf(conf);
            // Every later step, including the static ugi, the mount map and the znode paths,
            // depends on this context.
            this.dfsContext = DFSContext.getInstance(conf);

            // check uri
            DFSContext.chekURI(name, conf);

            // create the ugi instance
            ugi = DFSContext.getUGI();

            // get scheme
            this.scheme = dfsContext.getScheme();

            // create uri
            this.uri = URI.create(name.getScheme() + "://" + name.getAuthority());

            // get visitor user
            DFSFileSystem.visitorUgi = UserGroupInformation.getCurrentUser();

            // get all mounted drivers
            this.mountPointMap = dfsContext.getMountManager().getMountInfo();

            // Maps the full URI to its mount point and physical directory; when no mount matches,
            // initialize stops here before any physical FileSystem, timer or znode exists.
            final String mountDir = getMountDir(new Path(name.toString()));
            if (mountDir == null) {
                throw new IOException("No such mount point:" + uri);
            }
            // create physical FileSystem
            try {
                // FileSystem.get runs inside ugi.doAs so the physical FileSystem is created, and
                // cached by Hadoop, for the service identity rather than for the calling user.
                DFSFileSystem.ugi.doAs(new PrivilegedExceptionAction<Void>() {
                    public Void run() throws Exception {
                        try {
                            physicalFS = FileSystem.get(new URI(mountDir), conf);
                            // The physical FileSystem's statistics object is handed to the
                            // context, so byte counts gathered there are what the context reports.
                            DFSContext.setStatistics(physicalFS.statistics);
                            LOG.info("Initialize DFSFileSystem[" + dfsContext.getID() + "]," + "HBase[" + dfsContext.getHbaseClient().toString() + "," + dfsContext.getHbaseClient().getClusterId() + "]," + "UGI[" + DFSFileSystem.ugi.getUserName() + "]," + "URI[" + uri.toString() + "]," + "mountDir[" + mountDir + "]");
                            return null;
                        } catch (URISyntaxException e) {
                            throw new IOException("invalid mount dir:" + e.getMessage(), e);
                        }
                    }
                });
            } catch (InterruptedException e) {
                // doAs declares InterruptedException; it is wrapped so that initialize only ever
                // throws IOException.
                throw new IOException("DFSFileSystem initialize Failed:" + e.getMessage(), e);
            }

            // create DFS security
            this.dfsSecurity = new DFSSecurity(visitorUgi, this.dfsContext);

            // create umask
            this.umask = Umask.getUMask(conf);
            // Umask.getUMask reads the umask from the configuration; create and the mkdir methods
            // apply it to the default permissions.
            LOG.info("umask=" + this.umask.toString());

            // super.init
            super.initialize(this.uri, conf);

            // create writeHandlePool
            this.writeHandlePool = new WriteHandlePool(physicalFS, conf);
            // Must follow the pool's creation because the scheduled task dereferences
            // writeHandlePool on every run.
            this.cleanWriteHandlePoolTask();

            // Each initialized instance schedules its own relogin task, and every such task renews
            // the same static ugi.
            startReloginUGITimer();

            // The process registers one client znode per mount point; another instance for the
            // same mount, such as one for a second user, only uses it.
            registered = !initedMountPoint.contains(this.uri.toString());
            if (registered) {
                try {
                    // Label values are the fixed "ctdfs", this host's name, the visitor's short
                    // user name and the mount authority.
                    clientMetricsLabelValues = new String[]{"ctdfs", DFSContext.getHostName(),
                            DFSFileSystem.visitorUgi.getShortUserName(), this.uri.getAuthority()};
                    // The znode path is the context's clients node for this authority with the
                    // client id appended as the last component.
                    String clientZNode = ZKPaths.makePath(this.dfsContext.getClientsZNode(uri.getAuthority()), DFSContext.getClientId());
                    LOG.debug("---clientZNode=" + clientZNode);
                    long timestamp = System.currentTimeMillis();
                    // EPHEMERAL means the znode goes away when the ZooKeeper session ends even if
                    // close never runs; creatingParentsIfNeeded builds missing ancestors, and the
                    // data is the creation time in milliseconds as decimal text.
                    dfsContext.getCuratorFramework().create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(clientZNode, Long.toString(timestamp).getBytes());
                    this.dfsContext.getSocketLogger().eventLog("LIB DFSFileSystem[" + DFSContext.getClientId() + "][" + this.getScheme() + "] inited,metricsURL=" + timestamp);
                } catch (Exception e) {
                    // A failure here leaves inited false and the URI out of initedMountPoint, so
                    // close skips cleanup and a later initialize tries to register again.
                    throw new IOException("register client failed:" + e.getMessage(), e);
                }
            }

            // The URI is recorded even when this instance did not register; since it is a set,
            // repeated adds change nothing.
            inited = true;
            initedMountPoint.add(this.uri.toString());
        }
    }

    /**
     * Same test as checkPath but throws IOException; a null path passes, and a path without scheme
     * or authority, such as /a/b, is rejected because equals(null) is false.
     */
    public void accept(Path path) throws IOException {
        if (null != path) {
            URI tempURI = path.toUri();
            if (!uri.getScheme().equals(tempURI.getScheme()) || !uri.getAuthority().equals(tempURI.getAuthority())) {
                throw new IOException("Invalid Path:" + path.toUri().toString() + "," + "expected:" + this.uri.toString());
            }
        }
    }

    @Override
    protected void checkPath(Path path) {
        if (null != path) {
            URI tempURI = path.toUri();
            if (!uri.getScheme().equals(tempURI.getScheme()) || !uri.getAuthority().equals(tempURI.getAuthority())) {
                throw new IllegalArgumentException("Invalid Path:" + path.toUri().toString() + "," + "expected:" + this.uri.toString());
            }
        }
    }

    @Override
    public Path getWorkingDirectory() {
        // No working directory is kept, so null comes back here and from
        // getInitialWorkingDirectory, and relative paths cannot be resolved against one.
        return null;
    }

    public Path getInitialWorkingDirectory() {
        return getWorkingDirectory();
    }

    @Override
    public FsStatus getStatus(Path p) throws IOException {
        // Reports capacity and usage of the backing store, not of the metadata namespace.
        return physicalFS.getStatus(p);
    }

    @Override
    protected URI getCanonicalUri() {
        // Canonical URI and canonicalization both come from the physical FileSystem rather than
        // from this class's own URI.
        return physicalFS.getCanonicalUri();
    }

    @Override
    protected URI canonicalizeUri(URI uri) {
        return physicalFS.canonicalizeUri(uri);
    }

    @Override
    public URI getUri() {
        return this.uri;
    }

    public Path resolvePath(Path path) throws IOException {
        // Returns the argument unchanged, with no check of its scheme or of whether it exists.
        return path;
    }

    @Override
    public boolean exists(Path path) throws IOException {
        accept(path);
        // Queries metadata directly, without wrapping the call in ugi.doAs and without a
        // DFSSecurity call.
        return this.dfsContext.getMetaManager().exists(path);
    }

    @Override
    public boolean isDirectory(final Path path) throws IOException {
        accept(path);

        try {
            // True exactly when the meta manager returns a directory status; both
            // InterruptedException and IOException are logged and rewrapped, so callers see an
            // IOException whose cause is the original.
            return DFSFileSystem.ugi.doAs(new PrivilegedExceptionAction<Boolean>() {
                public Boolean run() throws Exception {
                    DFSFileStatus fileStatus = dfsContext.getMetaManager().getDir(path);
                    if (fileStatus == null) return false;
                    else return true;
                }
            });
        } catch (InterruptedException | IOException e) {
            this.dfsContext.getSocketLogger().exceptionLog("isDirectory(" + path.toString() + ") failed:" + e.getMessage(), e);
            throw new IOException("isDirectory() failed:" + e.getMessage(), e);
        }
    }

    public boolean isFile(final Path path) throws IOException {
        accept(path);

        try {
            // Mirrors isDirectory but looks the path up with getFile, so a directory at this path
            // yields false.
            return DFSFileSystem.ugi.doAs(new PrivilegedExceptionAction<Boolean>() {
                public Boolean run() throws Exception {
                    DFSFileStatus fileStatus = dfsContext.getMetaManager().getFile(path);
                    if (fileStatus == null) return false;
                    else return true;
                }
            });
        } catch (InterruptedException | IOException e) {
            this.dfsContext.getSocketLogger().exceptionLog("isFile(" + path.toString() + ") failed:" + e.getMessage(), e);
            throw new IOException("isFile() failed: " + e.getMessage(), e);
        }
    }

    public FileStatus getFileStatus(final Path path) throws IOException {
        accept(path);

        try {
            return DFSFileSystem.ugi.doAs(new PrivilegedExceptionAction<FileStatus>() {
                public FileStatus run() throws Exception {
                    DFSFileStatus fileStatus = dfsContext.getMetaManager().get(path);
                    // The DFSSecurity open check runs only when the path exists; a missing path
                    // yields null rather than FileNotFoundException.
                    if (fileStatus != null) dfsSecurity.open(fileStatus);

                    return fileStatus;
                }
            });
        } catch (InterruptedException | IOException e) {
            this.dfsContext.getSocketLogger().exceptionLog("getFileStatus([" + path.toString() + "]) failed:" + e.getMessage(), e);
            throw new IOException("getFileStatus() failed:" + e.getMessage(), e);
        }
    }


    @Override
    public FileChecksum getFileChecksum(Path f) {
        // Null tells Hadoop callers that no checksum is available for files here.
        return null;
    }

    @Override
    public DFSDataInputStream open(final Path path, final int bufferSize) throws IOException {
        accept(path);

        try {
            return DFSFileSystem.ugi.doAs(new PrivilegedExceptionAction<DFSDataInputStream>() {
                public DFSDataInputStream run() throws Exception {
                    // A missing file raises FileNotFoundException, which the catch below wraps in
                    // a plain IOException, so callers find it only as the cause.
                    DFSFileStatus fileStatus = dfsContext.getMetaManager().getFile(path);
                    if (fileStatus == null) {
                        throw new FileNotFoundException(path.toString());
                    }

                    // The read permission check happens before any physical stream is opened.
                    dfsSecurity.open(fileStatus);

                    // create ReadHandle
                    ReadHandle readHandle = new ReadHandle(fileStatus.getPath().toString(), fileStatus.getDataFileName(), physicalFS.open(new Path(fileStatus.getDataFileName())));

                    // create DFSDataInputStream
                    return new DFSDataInputStream(readHandle, fileStatus.getStartIndex(), fileStatus.getLen(), bufferSize);
                }
            });
        } catch (InterruptedException | IOException e) {
            this.dfsContext.getSocketLogger().exceptionLog("open(" + path.toString() + ") failed:" + e.getMessage(), e);
            throw new IOException("open() failed: " + e.getMessage(), e);
        }
    }

    @Override
    public FileSystem[] getChildFileSystems() {
        // No child filesystems are reported, although a physical FileSystem sits underneath.
        return null;
    }

    /**
     * Get Physical Directory path of a mount point.
     *
     * @param path
     * @return the physical directory ending with "/", or null if the mount point is unknown.
     */
    private String getMountDir(Path path) {
        String mountPoint = MountManager.getMountPoint(path);
        String mountDir = this.mountPointMap.get(mountPoint);
        if (mountDir != null) {
            mountDir = mountDir.endsWith("/") ? mountDir : mountDir + "/";
        }
        LOG.info("Physical directory for mount point is [" + mountDir + "].");
        return mountDir;
    }

    /**
     * Returns the physical directory that mirrors the file's parent; callers pass new Path(dir,
     * "tmp") so that the parent is the directory itself.
     */
    Path getFilePhysicalDir(final Path file) {
        Path parent = file.getParent();
        Path path = null;
        if (parent.isRoot()) {
            URI uri = file.getParent().toUri();
            path = new Path(this.mountPointMap.get(uri.getScheme() + "://" + uri.getAuthority()));
        } else {
            // Dropping the leading slash makes the child relative; an absolute child such as
            // /icps3/data would replace the mount directory's path instead of extending it.
            String pathChild = parent.toUri().getPath().substring(1);
            LOG.info("Child path is [" + pathChild + "].");
            path = new Path(getMountDir(file), pathChild);
        }
        LOG.info("Return physical directory path [" + path.toString() + "].");
        return path;
    }

    /**
     * Creates a file with extra info and overwrite off; unlike create(Path, boolean), there is no
     * existence check here.
     */
    public DFSDataOutputStream create(Path file, String exFileInfo) throws IOException {
        return create(file, exFileInfo, false);
    }

    public DFSDataOutputStream create(final Path file, final String exFileInfo, final boolean overwrite) throws IOException {
        // Only the last name component is checked against the allowed characters; parent
        // components are not.
        if (!Constants.FILE_NAME_PATTERN.matcher(file.getName()).matches()) {
            throw new IOException("Invalid fileName:" + file.getName() + "," + "supported charactors:[.~-_0-9a-zA-Z]");
        }
        accept(file);

        try {
            return DFSFileSystem.ugi.doAs(new PrivilegedExceptionAction<DFSDataOutputStream>() {
                public DFSDataOutputStream run() throws Exception {
                    // check exists of parent
                    Path parent = file.getParent();
                    // A missing parent is built by mkdirs, which takes the ZooKeeper lock and
                    // creates each missing ancestor, and is then reread, failing if it is still
                    // absent.
                    DFSFileStatus parentFileStatus = dfsContext.getMetaManager().get(parent);
                    if (parentFileStatus == null) {
                        mkdirs(parent);
                        parentFileStatus = dfsContext.getMetaManager().getDir(parent);
                        if (parentFileStatus == null) {
                            throw new IOException("autoly create parent dirs failed:" + parent.toString());
                        }
                    }

                    // A regular file cannot hold children, so creation stops before any security
                    // check or handle is taken.
                    if (parentFileStatus.isFile()) {
                        throw new IOException(parent.toString() + " is not a directory");
                    }

                    // cache parentStatus
                    dfsSecurity.cache(parentFileStatus);

                    // check create
                    dfsSecurity.create(file, true);

                    // create physical meta
                    Path physicalDir = getFilePhysicalDir(file);
                    // The pool supplies a handle for the physical directory, and
                    // physicalOut.getPos() becomes the file's start index, so its bytes are found
                    // by offset within the handle's physical file.
                    WriteHandle writeHandle = writeHandlePool.getWriteHandle(physicalDir);
                    FSDataOutputStream physicalOut = writeHandle.getOutputStream();
                    LOG.info("Create file status, physical directory is [" + physicalDir.toString() + "], physical file path is [" + writeHandle.getPhysicalFilePath().toString() + "].");
                    // The status begins with length 0, state PROCESSING, the default file
                    // permission masked by umask, and the visitor as owner and group; it is passed
                    // to the stream rather than indexed here.
                    DFSFileStatus fileStatus = new DFSFileStatus(0, false, System.currentTimeMillis(), 0, FsPermission.getFileDefault().applyUMask(umask), dfsSecurity.getVisitorShortUserName(), dfsSecurity.getVisitorGroup(), null, file, DFSConstants.FileState.PROCESSING, writeHandle.getPhysicalFilePath().toString(), physicalOut.getPos(), exFileInfo);
                    if (overwrite) {
                        // With overwrite, the old metadata entry is removed only after the handle
                        // and new status are ready, right before the stream is returned.
                        dfsContext.getMetaManager().deleteFile(file);
                    }
                    return new DFSDataOutputStream(fileStatus, writeHandle, physicalFS.statistics, dfsContext);
                }
            });
        } catch (InterruptedException | IOException e) {
            this.dfsContext.getSocketLogger().exceptionLog("create(" + file.toString() + ") failed:" + e.getMessage(), e);
            throw new IOException("create() failed: " + e.getMessage(), e);
        }
    }

    @Override
    public DFSDataOutputStream create(Path file) throws IOException {
        // Delegates with empty extra info and overwrite off, so an existing file is not rejected
        // here.
        return create(file, "");
    }

    @Override
    public DFSDataOutputStream create(Path file, boolean overwrite) throws IOException {
        // Checks run before the create call and outside ugi.doAs: overwrite true refuses only
        // directories, while overwrite false refuses any existing entry with
        // FileAlreadyExistsException.
        DFSFileStatus fileStatus = this.dfsContext.getMetaManager().get(file);
        if (overwrite) {
            if ((fileStatus != null) && (fileStatus.isDirectory())) {
                throw new IOException(file.toString() + " is a directory.");
            }
        } else {
            if (fileStatus != null) {
                throw new FileAlreadyExistsException(file.toString());
            }
        }

        return create(file, "", overwrite);
    }

    public boolean rename(final Path source, final Path target) throws IOException {
        // Root is exempt because its name is empty; any other target name must match the allowed
        // characters.
        if ((!target.isRoot()) && (!Constants.FILE_NAME_PATTERN.matcher(target.getName()).matches())) {
            throw new IOException("Invalid fileName[" + target.getName() + "]," + "supported charactors:[.~-_0-9a-zA-Z]");
        }
        accept(source);
        accept(target);

        try {
            return DFSFileSystem.ugi.doAs(new PrivilegedExceptionAction<Boolean>() {
                public Boolean run() throws Exception {
                    // If the target exists it must be a directory and the source moves into it
                    // under its own name; otherwise the target's parent must be a directory and
                    // the target's last component becomes the new name.
                    DFSFileStatus sourceFileStatus = dfsContext.getMetaManager().get(source);
                    DFSFileStatus targetFileStatus = dfsContext.getMetaManager().get(target);
                    Path targetDir = target;
                    String targetName = source.getName();

                    if (sourceFileStatus == null) {
                        throw new IOException("The src:" + source + " is not exist.");
                    }

                    // Example: renaming /a/f to an existing directory /b gives /b/f, while
                    // renaming /a/f to a missing /b/g gives /b/g inside the existing /b.
                    if (targetFileStatus == null) {
                        targetFileStatus = dfsContext.getMetaManager().get(target.getParent());
                        targetDir = target.getParent();
                        targetName = target.getName();
                    }

                    if (targetFileStatus == null) {
                        throw new IOException(target + " dosen't exist.");
                    }

                    if (targetFileStatus.isFile()) {
                        throw new IOException(target + " is a file.");
                    }

                    // rename to the same name
                    if (source.toString().equals((new Path(targetDir, targetName)).toString())) {
                        throw new IOException("rename to the same name.");
                    }

                    // An existing destination is never replaced; the rename fails instead.
                    if (dfsContext.getMetaManager().exists(new Path(targetDir, targetName))) {
                        throw new IOException((new Path(targetDir, targetName)).toString() + " exists.");
                    }

                    // Permission is checked against the final destination path before any metadata
                    // changes.
                    dfsSecurity.rename(source, new Path(targetDir, targetName));

                    // For a file, only metadata moves: a new index at the new path in state NORMAL
                    // is written before the old entry is deleted, and the physical data file stays
                    // where it is.
                    if (sourceFileStatus.isFile()) {
                        Path targetFilePath = new Path(targetDir, targetName);
                        sourceFileStatus.setPath(targetFilePath);
                        sourceFileStatus.setFileState(DFSConstants.FileState.NORMAL);
                        // do rename
                        dfsContext.getMetaManager().createIndex(sourceFileStatus);
                        dfsContext.getMetaManager().deleteFile(source);
                    } else {
                        Path realTargetDir = new Path(targetDir, targetName);

                        // After the metadata rename, each directory listed under the new path gets
                        // its physical directory created if missing, using the same "tmp" child
                        // trick as mkdirInternal.
                        dfsContext.getMetaManager().renameDir(source, realTargetDir);

                        // make sure the physical dirs exist for the renamed directory tree
                        for (String dir : dfsContext.getMetaManager().listChildDirsRecursively(realTargetDir)) {
                            Path physicalDir = getFilePhysicalDir(new Path(dir, "tmp"));
                            if (!physicalFS.exists(physicalDir))
                                physicalFS.mkdirs(physicalDir);
                        }
                    }
                    return true;
                }
            });
        } catch (InterruptedException | IOException e) {
            this.dfsContext.getSocketLogger().exceptionLog("rename(" + source.toString() + ">" + target.toString() + ") failed:" + e.getMessage(), e);
            throw new IOException("rename failed: " + e.getMessage(), e);
        }
    }

    @Override
    public void close() throws IOException {
        // FileSystem.close runs first, which takes this instance out of Hadoop's cache and
        // processes deleteOnExit paths.
        super.close();

        if (inited) {
            // delete all write handle
            writeHandlePool.close();

            // unregister the client znode
            if (registered) {
                try {
                    // The mount entry is removed before the znode delete, so a later initialize
                    // for this mount registers again even if the delete fails.
                    initedMountPoint.remove(this.uri.toString());
                    // Deletes the same path initialize built from the clients node for the
                    // authority and the client id; a failure is only logged.
                    this.dfsContext.getCuratorFramework().delete().forPath(ZKPaths.makePath(this.dfsContext.getClientsZNode(uri.getAuthority()), DFSContext.getClientId()));
                } catch (Exception e) {
                    LOG.warn("delete clientZNode failed:" + e.getMessage(), e);
                }
            }

            // Cancelling both timers stops the relogin and pool cleaning tasks, which would
            // otherwise keep using the closed pool and context.
            reloginUGITimer.cancel();
            timer.cancel();
            LOG.warn("FileSystem:" + this.uri + " is closed");
            this.dfsContext.getSocketLogger().shutdown();
            // Removes the keytab file; a relogin task still running in another instance recreates
            // it on its next run because it checks for the file first.
            if (new File(DFSContext.getKeyTabFileName()).exists())
                new File(DFSContext.getKeyTabFileName()).delete();
        }
    }

    @Override
    public FSDataOutputStream create(Path f, FsPermission permission, EnumSet<CreateFlag> cflags, int bufferSize, short replication, long blockSize, Progressable progress, Options.ChecksumOpt checksumOpt) throws IOException {
        // The permission, replication and block size create variants are refused; new files go
        // through the create overloads above, which derive permissions from the umask.
        throw new IOException("not supported!");
    }

    @Override
    public FSDataOutputStream create(Path f, FsPermission permission, boolean overwrite, int bufferSize, short replication, long blockSize, Progressable progress) throws IOException {
        throw new IOException("not supported!");
    }


    @Override
    public FSDataOutputStream createNonRecursive(Path f, boolean overwrite, int bufferSize, short replication, long blockSize, Progressable progress) throws IOException {
        throw new IOException("not supported!");
    }

    @Override
    public BlockLocation[] getFileBlockLocations(FileStatus file, long start, long len) throws IOException {
        // No block locations are reported for either overload, so locality-aware callers get an
        // IOException.
        throw new IOException("not supported!");
    }

    @Override
    public BlockLocation[] getFileBlockLocations(Path p, long start, long len) throws IOException {
        throw new IOException("not supported!");
    }

    @Override
    public FSDataOutputStream append(Path f, int bufferSize, Progressable progress) throws IOException {
        // Appending is refused in both overloads; a file's bytes are written only through a stream
        // from create.
        throw new IOException("not supported!");
    }

    @Override
    public FSDataOutputStream append(Path f) throws IOException {
        throw new IOException("not supported!");
    }

    @Override
    public boolean delete(final Path path, final boolean recursive) throws IOException {
        accept(path);

        try {
            return DFSFileSystem.ugi.doAs(new PrivilegedExceptionAction<Boolean>() {
                public Boolean run() throws Exception {
                    // The root is refused before any lookup or permission check.
                    if (path.isRoot()) {
                        throw new IOException("The root dir can't be deleted:" + path.toString());
                    }

                    // A missing path becomes FileNotFoundException, which the catch below wraps in
                    // IOException.
                    DFSFileStatus fileStatus = dfsContext.getMetaManager().get(path);
                    if (fileStatus == null) {
                        throw new FileNotFoundException(path.toString());
                    }

                    // The permission check precedes any deletion and is told whether the delete is
                    // recursive.
                    dfsSecurity.delete(path, recursive, true);

                    if (fileStatus.isDirectory()) {
                        // A directory is removed only when recursive is true; otherwise false
                        // comes back and nothing changes, even for an empty directory.
                        if (recursive) {
                            dfsContext.getMetaManager().deleteDir(fileStatus.getPath());
                            return true;
                        }
                        return false;
                    }

                    // Only the metadata entry is deleted; the physical bytes at the recorded range
                    // are not touched here.
                    dfsContext.getMetaManager().deleteFile(fileStatus.getPath());
                    return true;
                }
            });
        } catch (InterruptedException | IOException e) {
            this.dfsContext.getSocketLogger().exceptionLog("delete(" + path.toString() + ") failed:" + e.getMessage(), e);
            throw new IOException("delete() failed: " + path.toString() + "," + e.getMessage(), e);
        }
    }

    @Override
    public FileStatus[] listStatus(Path path) throws IOException {
        accept(path);

        List<DFSFileStatus> fileStatusList = new ArrayList<DFSFileStatus>();
        fileStatusList.addAll(dfsContext.getMetaManager().listSubDirs(path));
        fileStatusList.addAll(dfsContext.getMetaManager().listSubFiles(path));
        LOG.info("List file statuses finished, there is/are [" + fileStatusList.size() + "] files in directory [" + path.toString() + "].");
        return fileStatusList.toArray(new DFSFileStatus[0]);
    }

    /**
     * List the statuses of the files/directories in the given path.
     *
     * @param f         given path
     * @param recursive whether or not to recursively traverse the given
     *                  directory
     * @return an iterator that traverses the statuses of
     * the files/directories in the given path
     */
    public IClosableIterator<FileStatus> listStatus(Path f, boolean recursive) throws IOException {
        // The iterator is built only from the configuration, the path and the recursion flag;
        // accept is not applied to the path.
        return new FileStatusIterator(this.getConf(), f, recursive);
    }

    public FileStatus[] globStatus(final Path pathPattern) throws IOException {
        accept(pathPattern);

        try {
            return DFSFileSystem.ugi.doAs(new PrivilegedExceptionAction<FileStatus[]>() {
                public FileStatus[] run() throws Exception {
                    // The whole pattern string goes to listAll, which does the matching.
                    List<DFSFileStatus> fileStatusList = dfsContext.getMetaManager().listAll(pathPattern.toString());
                    // null, as FileSystem.globStatus gives, tells FsShell that nothing matched
                    return fileStatusList.isEmpty() ? null : fileStatusList.toArray(new FileStatus[0]);
                }
            });

        } catch (InterruptedException | IOException e) {
            this.dfsContext.getSocketLogger().exceptionLog("globStatus(" + pathPattern.toString() + ") failed:" + e.getMessage(), e);
            throw new IOException("globStatus() failed: " + e.getMessage(), e);
        }
    }

    /**
     * Creates a single directory with the umasked default permission, without the ZooKeeper lock
     * or ancestor creation.
     */
    public boolean mkdir(Path path) throws IOException {
        accept(path);

        try {
            return mkdirInternal(path, FsPermission.getDirDefault().applyUMask(this.umask));
        } catch (InterruptedException | IOException e) {
            this.dfsContext.getSocketLogger().exceptionLog("mkdir(" + path.toString() + ") failed:" + e.getMessage(), e);
            throw new IOException("mkdir() failed: " + e.getMessage(), e);
        }
    }

    public boolean mkdir(Path path, FsPermission permission) throws IOException {
        accept(path);

        try {
            // Only InterruptedException is caught here, so an IOException from mkdirInternal
            // reaches the caller unwrapped and is not sent to the socket logger.
            return mkdirInternal(path, permission);
        } catch (InterruptedException e) {
            this.dfsContext.getSocketLogger().exceptionLog("mkdir(" + path.toString() + ") failed:" + e.getMessage(), e);
            throw new IOException("mkdir() failed: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean mkdirs(Path f) throws IOException {
        accept(f);
        // Uses the default directory permission masked by umask, then runs the full locked
        // ancestor creation.
        return mkdirs(f, FsPermission.getDirDefault().applyUMask(this.umask));
    }

    public boolean mkdirs(final Path dir, final FsPermission permission) throws IOException {
        if (!Constants.FILE_NAME_PATTERN.matcher(dir.getName()).matches()) {
            throw new IOException("Invalid dir name," + "supported charactors:[.~-_0-9a-zA-Z]");
        }

        accept(dir);

        // Root is treated as already present, so nothing is locked or created for it.
        if (dir.isRoot()) {
            return true;
        }

        // An existing directory returns true and an existing file throws, both before the lock is
        // taken.
        DFSFileStatus fileStatus = this.dfsContext.getMetaManager().get(dir);
        if (fileStatus != null) {
            if (fileStatus.isFile()) {
                throw new FileAlreadyExistsException(dir.toString());
            }
            return true;
        }

        // The permission check runs before the lock, so a denied request never waits on ZooKeeper.
        dfsSecurity.mkdirs(dir, true);

        // serialize mkdirs through a zookeeper lock
        String lockZNode = this.dfsContext.getLockZNode(dir);
        InterProcessMutex lock = new InterProcessMutex(this.dfsContext.getCuratorFramework(), lockZNode);
        try {
            try {
                // Waits up to 30 seconds; a timeout or an acquire error yields false rather than
                // an exception.
                if (!lock.acquire(30, TimeUnit.SECONDS)) {
                    LOG.warn("lock failed:" + lockZNode);
                    return false;
                }
            } catch (Exception e) {
                LOG.warn("lock failed:" + lockZNode + "," + e.getMessage(), e);
                return false;
            }

            // Each path from DFSContext.getINodes is checked: root is skipped, existing
            // directories are kept, an existing file aborts with FileAlreadyExistsException, and
            // missing ones are created with the given permission.
            List<String> inodes = DFSContext.getINodes(dir);
            for (String inode : inodes) {
                Path ancestor = new Path(inode);
                if (ancestor.isRoot()) {
                    continue;
                }

                DFSFileStatus ancestorFileStatus = this.dfsContext.getMetaManager().get(new Path(inode));
                if (ancestorFileStatus != null) {
                    if (ancestorFileStatus.isFile()) {
                        throw new FileAlreadyExistsException(inode);
                    }
                    continue;
                }

                mkdirInternal(new Path(inode), permission);
            }

            return true;
        } catch (IOException | InterruptedException e) {
            this.dfsContext.getSocketLogger().exceptionLog("mkdirs(" + dir.toString() + ") failed:" + e.getMessage(), e);
            throw new IOException("mkdirs() failed: " + e.getMessage(), e);
        } finally {
            try {
                // Runs on every exit, including the false returns where the lock was never held;
                // Curator then throws from release, and the catch only logs a warning.
                lock.release();
            } catch (Exception e) {
                LOG.warn("release lock failed:" + lockZNode);
            }
        }
    }

    /**
     * Creates the physical directory before the metadata entry, so a directory recorded in
     * metadata already has its physical directory.
     */
    private boolean mkdirInternal(final Path dir, final FsPermission permission) throws InterruptedException, IOException {
        return DFSFileSystem.ugi.doAs(new PrivilegedExceptionAction<Boolean>() {
            public Boolean run() throws Exception {
                // The "tmp" child makes getFilePhysicalDir map the directory itself, e.g. dir /a/b
                // becomes mount directory plus a/b.
                Path physicalDir = getFilePhysicalDir(new Path(dir, "tmp"));
                if (!physicalFS.exists(physicalDir)) {
                    physicalFS.mkdirs(physicalDir);
                }

                DFSFileStatus fileStatus = new DFSFileStatus(0, true, System.currentTimeMillis(), 0, permission, dfsSecurity.getVisitorShortUserName(), dfsSecurity.getVisitorGroup(), null, dir, DFSConstants.FileState.NORMAL, physicalDir.toString(), 0, null);
                try {
                    // FileExistsException means another caller created the entry first; it counts
                    // as success, so both racing creators get true.
                    dfsContext.getMetaManager().createIndex(fileStatus);
                } catch (FileExistsException e) {
                    return true;
                }

                return true;
            }
        });
    }

    public Token<?>[] addDelegationTokens(String renewer, Credentials credentials) throws IOException {
        // No delegation tokens are issued, so null comes back instead of an array.
        return null;
    }

    public boolean copy(final Path source, final Path target) throws IOException {
        if (!Constants.FILE_NAME_PATTERN.matcher(target.getName()).matches()) {
            throw new IOException("Invalid fileName" + target.getName() + "," + "supported charactors:[.~-_0-9a-zA-Z]");
        }
        accept(source);
        accept(target);

        try {
            return DFSFileSystem.ugi.doAs(new PrivilegedExceptionAction<Boolean>() {
                public Boolean run() throws Exception {
                    // The visitor's user and group are captured here to own a copied directory
                    // tree.
                    String user = dfsSecurity.getVisitorShortUserName();
                    String group = dfsSecurity.getVisitorGroup();
                    DFSFileStatus sourceFileStatus = dfsContext.getMetaManager().get(source);
                    DFSFileStatus targetFileStatus = dfsContext.getMetaManager().get(target);
                    Path targetDir = target;
                    String targetName = source.getName();

                    if (sourceFileStatus == null) {
                        throw new IOException("The src:" + source + " is not exist.");
                    }

                    // Target resolution follows rename: an existing target directory receives the
                    // source's name, otherwise the target's parent must exist and the target's
                    // last name is used.
                    if (targetFileStatus == null) {
                        targetFileStatus = dfsContext.getMetaManager().get(target.getParent());
                        targetDir = target.getParent();
                        targetName = target.getName();
                    }

                    if (targetFileStatus == null) {
                        throw new IOException(target + " is not exist.");
                    }

                    if (targetFileStatus.isFile()) {
                        throw new IOException(target + " is a file.");
                    }

                    // Copying onto the source's own path, or into the directory holding it, is
                    // refused by comparing string forms.
                    if (source.toString().equals((new Path(targetDir, targetName)).toString())) {
                        throw new IOException("copy to the same object.");
                    }

                    if (dfsContext.getMetaManager().exists(new Path(targetDir, targetName))) {
                        throw new IOException((new Path(targetDir, targetName)).toString() + " exists.");
                    }
                    if (sourceFileStatus.isFile()) {
                        Path targetFilePath = new Path(targetDir, targetName);
                        // For a file, copyFile builds the new status from the source using
                        // DFSSecurity, and only that new status is indexed; the source stays.
                        DFSFileStatus tempFileStatus = sourceFileStatus.copyFile(dfsSecurity, targetFilePath);
                        dfsContext.getMetaManager().createIndex(tempFileStatus);
                    } else {
                        Path realTargetDir = new Path(targetDir, targetName);
                        // For a directory, copyDir copies metadata under the new root with the
                        // visitor as owner, and physical directories are then created for each
                        // directory listed below it.
                        dfsContext.getMetaManager().copyDir(source, realTargetDir, user, group);

                        for (String dir : dfsContext.getMetaManager().listChildDirsRecursively(realTargetDir)) {
                            Path physicalDir = getFilePhysicalDir(new Path(dir, "tmp"));
                            if (!physicalFS.exists(physicalDir))
                                physicalFS.mkdirs(physicalDir);

                        }
                    }
                    return true;
                }
            });
        } catch (InterruptedException | IOException e) {
            this.dfsContext.getSocketLogger().exceptionLog("copy(" + source.toString() + ">" + target.toString() + ") failed:" + e.getMessage(), e);
            throw new IOException("copy() failed: " + e.getMessage(), e);
        }
    }

    public DFSFileStatus[] listStatusEx(final Path path) throws IOException {
        accept(path);

        try {
            return DFSFileSystem.ugi.doAs(new PrivilegedExceptionAction<DFSFileStatus[]>() {
                public DFSFileStatus[] run() throws Exception {
                    List<DFSFileStatus> statuses = new ArrayList<DFSFileStatus>();
                    DFSFileStatus fileStatus = dfsContext.getMetaManager().get(path);
                    // A missing path yields null, a directory its direct children, and a file a
                    // one-element array holding its own status.
                    if (fileStatus == null) {
                        return null;
                    } else {
                        if (fileStatus.isDirectory()) {
                            statuses = dfsContext.getMetaManager().listChildren(path);
                        } else {
                            statuses.add(fileStatus);
                        }
                    }

                    return statuses.toArray(new DFSFileStatus[0]);
                }
            });
        } catch (InterruptedException | IOException e) {
            this.dfsContext.getSocketLogger().exceptionLog("liststatusEx(" + path.toString() + ") failed:" + e.getMessage(), e);
            throw new IOException("liststatusEx() failed: " + e.getMessage(), e);
        }
    }

    /**
     * With recursive true, directories are replaced by the files beneath them, so only files come
     * back and empty directories add nothing; with false, child directories are included as they
     * are.
     */
    public List<DFSFileStatus> listStatusEx(final Path path, final boolean recursive) throws IOException {
        accept(path);

        try {
            return DFSFileSystem.ugi.doAs(new PrivilegedExceptionAction<List<DFSFileStatus>>() {
                public List<DFSFileStatus> run() throws Exception {
                    List<DFSFileStatus> result = new ArrayList<DFSFileStatus>();

                    DFSFileStatus fileStatus = dfsContext.getMetaManager().get(path);
                    if (fileStatus == null) {
                        return null;
                    } else {
                        if (fileStatus.isDirectory()) {
                            List<DFSFileStatus> children = dfsContext.getMetaManager().listChildren(path);
                            for (DFSFileStatus child : children) {
                                if (recursive && child.isDirectory()) {
                                    dfsFileStatusRecursively(result, child.getPath());
                                } else {
                                    result.add(child);
                                }
                            }
                        } else {
                            result.add(fileStatus);
                        }
                    }

                    return result;
                }
            });
        } catch (InterruptedException | IOException e) {
            this.dfsContext.getSocketLogger().exceptionLog("liststatusEx(" + path.toString() + ") failed:" + e.getMessage(), e);
            throw new IOException("liststatusEx() failed: " + e.getMessage(), e);
        }
    }

    /**
     * Walks depth-first and appends only files to result; it runs inside the caller's doAs and
     * takes no lock.
     */
    protected void dfsFileStatusRecursively(List<DFSFileStatus> result, Path f) throws IOException {
        List<DFSFileStatus> status = this.dfsContext.getMetaManager().listChildren(f);
        for (DFSFileStatus files : status) {
            if (files.isDirectory()) {
                dfsFileStatusRecursively(result, files.getPath());
            } else {
                result.add(files);
            }
        }
    }

    public void copyFromLocalFile(boolean delSrc, boolean overwrite, Path src, Path dst) throws IOException {
        // Both copyFromLocalFile overloads are refused; data enters only through create.
        throw new IOException("copyfromlocalfile() not supported");
    }

    public void copyFromLocalFile(boolean delSrc, boolean overwrite, Path[] srcs, Path dst) throws IOException {
        throw new IOException("copyfromlocalfile() not supported");
    }

    public void copyToLocalFile(boolean delSrc, Path src, Path dst) throws IOException {
        // Reads through this file system's open and writes to the local FileSystem; the source is
        // kept, since false is passed for deleting it whatever delSrc holds.
        FileUtil.copy(this, src, getLocal(getConf()), dst, false, getConf());
    }

    public boolean setReplication(Path src, short replication) throws IOException {
        throw new IOException("setReplication() not supported");
    }

    public Path startLocalOutput(Path fsOutputFile, Path tmpLocalFile) throws IOException {
        throw new IOException("startLocalOutput() not supported");
    }

    public void completeLocalOutput(Path fsOutputFile, Path tmpLocalFile)
            throws IOException {
        throw new IOException("TinyFile: completeLocalOutput not supported");
    }

    public void setOwner(Path p, String username, String groupname)
            throws IOException {
        accept(p);
        // Ownership goes wholly to DFSSecurity.setOwner, and no metadata record is rewritten here.
        this.dfsSecurity.setOwner(p, username, groupname);
    }

    public void setTimes(Path p, long mtime, long atime) throws IOException {
        throw new IOException("setTimes() not supported");
    }

    public void setPermission(Path path, FsPermission permission) throws IOException {
        accept(path);
        // DFSSecurity is called first, then the stored status gets the new permission and is
        // written back with updateIndex; none of this runs inside ugi.doAs.
        this.dfsSecurity.setPermission(path, permission);
        DFSFileStatus fileStatus = this.dfsContext.getMetaManager().get(path);
        fileStatus.setPermission(permission);
        this.dfsContext.getMetaManager().updateIndex(fileStatus);
    }

    @Override
    public FsServerDefaults getServerDefaults(Path f) throws IOException {
        // Server defaults, space used, block size and replication all come from the physical
        // FileSystem.
        return physicalFS.getServerDefaults(f);
    }

    @Override
    public long getUsed() throws IOException {
        return physicalFS.getUsed();
    }

    @Override
    public long getDefaultBlockSize(Path f) {
        return physicalFS.getDefaultBlockSize(f);
    }

    @Override
    public short getDefaultReplication(Path f) {
        return physicalFS.getDefaultReplication(f);
    }

    @Override
    public Path getHomeDirectory() {
        // No home directory is defined, so null comes back.
        return null;
    }

    @Override
    public void setWorkingDirectory(Path newDir) {

    }

    /**
     * Get a filesystem for a URI
     */
    public static FileSystem get(URI uri, Configuration conf) throws IOException {
        // Static methods here hide FileSystem's own get; they are used only when called on
        // DFSFileSystem directly.
        String scheme = uri.getScheme();
        String authority = uri.getAuthority();

        // No scheme and no authority means the default filesystem from the configuration.
        if (scheme == null && authority == null) {
            return get(conf);
        }

        if (scheme != null && authority == null) {
            URI defaultUri = getDefaultUri(conf);
            if (scheme.equals(defaultUri.getScheme()) && defaultUri.getAuthority() != null) {
                return get(defaultUri, conf);
            }
        }

        // Setting fs.<scheme>.impl.disable.cache to true yields a new, uncached instance;
        // otherwise Hadoop's shared CACHE returns the instance for the URI and current user.
        String disableCacheName = String.format("fs.%s.impl.disable.cache", scheme);
        if (conf.getBoolean(disableCacheName, false)) {
            return createFileSystem(uri, conf);
        }

        return CACHE.get(uri, conf);
    }

    /**
     * Get a filesystem for a URI by a certain user
     */
    public static FileSystem get(final URI uri, final Configuration conf, final String user) throws IOException, InterruptedException {
        String ticketCachePath = conf.get(CommonConfigurationKeys.KERBEROS_TICKET_CACHE_PATH);
        // getBestUGI picks the ticket cache when its path is configured, else a user named by the
        // argument; the lookup then runs as that user.
        UserGroupInformation ugi = UserGroupInformation.getBestUGI(ticketCachePath, user);
        return ugi.doAs(new PrivilegedExceptionAction<FileSystem>() {
            @Override
            public FileSystem run() throws IOException {
                return get(uri, conf);
            }
        });
    }

    /**
     * Get the default filesystem for a configuration
     */
    public static FileSystem get(Configuration conf) throws IOException {
        return get(getDefaultUri(conf), conf);
    }

    // Cache service file systems.
    private static volatile boolean FILE_SYSTEMS_LOADED = false;

    /**
     * Maps each scheme to the class of the FileSystem provider that ServiceLoader found; a later
     * provider with the same scheme overwrites an earlier one.
     */
    private static final Map<String, Class<? extends FileSystem>> SERVICE_FILE_SYSTEMS = new HashMap<String, Class<? extends FileSystem>>();

    /*
     * Load all service file systems, by default uses {@link ServiceLoader}
     * mechanism. Loads all file systems available on the JVM.
     *
     */
    private static void loadFileSystems() {
        // The volatile flag lets callers skip the lock once loading is done, and the recheck
        // inside the lock keeps loading to a single pass.
        synchronized (FileSystem.class) {
            if (!FILE_SYSTEMS_LOADED) {
                ServiceLoader<FileSystem> serviceLoader = ServiceLoader.load(FileSystem.class);
                for (FileSystem fs : serviceLoader) {
                    // ServiceLoader builds each provider instance, and here it is used only to
                    // read its scheme and class.
                    SERVICE_FILE_SYSTEMS.put(fs.getScheme(), fs.getClass());
                }
                FILE_SYSTEMS_LOADED = true;
            }
        }
    }

    /**
     * Get the FileSystem class by scheme.
     *
     * @param scheme the scheme of the path for which the FileSystem instance is located
     * @param conf   configuration context
     * @return the FileSystem class of the scheme
     * @throws IOException
     */
    public static Class<? extends FileSystem> getFileSystemClass(String scheme, Configuration conf) throws IOException {
        if (!FILE_SYSTEMS_LOADED) {
            loadFileSystems();
        }

        Class<? extends FileSystem> clazz = null;
        if (conf != null) {
            // A class set under fs.<scheme>.impl takes precedence over a provider found by
            // ServiceLoader.
            clazz = (Class<? extends FileSystem>) conf.getClass("fs." + scheme + ".impl", null);
        }

        if (clazz == null) {
            clazz = SERVICE_FILE_SYSTEMS.get(scheme);
        }

        if (clazz == null) {
            throw new IOException("No FileSystem for scheme: " + scheme);
        }

        return clazz;
    }

    /**
     * Create a filesystem instance by the given uri and configuration.
     *
     * @param uri the uri location for which the FileSystem intance is located, not
     *            null
     * @param conf the configuration context
     * @return the FileSystem implementation
     * @throws IOException
     */
    public static FileSystem createFileSystem(URI uri, Configuration conf) throws IOException {
        Class<? extends FileSystem> clazz = getFileSystemClass(uri.getScheme(), conf);

        if (null == clazz) {
            throw new IOException("No FileSystem for scheme: " + uri.getScheme());
        }

        // The instance is created by reflection with the configuration and initialized here,
        // without going through the cache.
        FileSystem fs = ReflectionUtils.newInstance(clazz, conf);
        fs.initialize(uri, conf);
        return fs;
    }

    private void startReloginUGITimer() {
        // delay and period default to 23 hours
        long delay = getConf().getLong(DFSConstants.KEY_TAB_RELOGIN_DELAY, DFSConstants.DEFAULT_KEY_TAB_RELOGIN_DELAY);
        long period = getConf().getLong(DFSConstants.KEY_TAB_RELOGIN_PERIOD, DFSConstants.DEFAULT_KEY_TAB_RELOGIN_PERIOD);
        // The first run comes after delay and then every period; each run recreates the keytab
        // file if it is missing and renews the static ugi, and a failure is only logged, so later
        // runs still happen.
        this.reloginUGITimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (!(new File(DFSContext.getKeyTabFileName()).exists()))
                        dfsContext.createKeyTabFile(getConf());
                    // Renews the static ugi, so the new login takes effect for every instance in
                    // the JVM.
                    ugi.reloginFromKeytab();
                    LOG.info("RELOGIN KDC for " + DFSContext.getUGI().getUserName());
                } catch (IOException | InterruptedException e) {
                    LOG.error("UGI relogin failed:" + e.getMessage(), e);
                }
            }
        }, delay, period);
    }

    private void cleanWriteHandlePoolTask() {
        // Fixed-rate scheduling of 300000 ms, five minutes, with the first clean one period after
        // initialize.
        this.timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // clean idle writeHandles every 5 minutes
                writeHandlePool.clean();
            }
        }, 300000L, 300000L);
    }

    /**
     * Prints how Path splits dfs URIs into scheme, full URI and authority, then ends the JVM with
     * status 0.
     */
    public static void main(String[] args) throws IOException {
        System.out.println((new Path("dfs://ahwe/ahwe1/ahwe2")).toUri().getScheme());
        System.out.println((new Path("dfs://ahwe/")).toUri().getScheme());
        System.out.println((new Path("dfs://ahwe/")).toUri());
        System.out.println((new Path("dfs://ahwe/")).toUri().getAuthority());
        System.exit(0);

        DFSContext.loadDefaultConfigs();
        Configuration conf = new Configuration();

        DFSContext dfsContext = DFSContext.getDefaultContext();

        System.out.println(dfsContext.getLockZNode((new Path("dfs://billing/icps3/data/upload_cbs/9999/aa"))));
        System.out.println(dfsContext.getLockZNode((new Path("dfs://billing/icps3"))));
        System.out.println(dfsContext.getLockZNode((new Path("dfs://bill/icps2"))));
        System.out.println(dfsContext.getLockZNode((new Path("dfs://billing/"))));
        System.exit(0);

        List<String> inodes = DFSContext.getINodes(new Path("dfs://billing/icps3/data/upload_cbs/9999/aa"));
        for (String inode : inodes) {
            System.out.println(inode);
        }

        System.out.println((new Path("dfs://billing/icps3/data/upload_cbs/9999/aa")).getParent().toUri().getPath());
        System.out.println(new Path(new Path("hdfs://t1/apps/dfs/billing/"), "a/b/c"));
        System.out.println(new Path(new Path("hdfs://t1/apps/dfs/billing"), (new Path("dfs://billing/icps3/data/upload_cbs/9999/aa")).getParent().toUri().getPath().substring(1)));
        System.out.println(new Path("hdfs://dlc//abc/a/").toString());
        System.out.println(new Path("dfs://dlc/abc/a/").toUri().getPath());
        System.out.println(new Path("dfs://dlc/abc/").getName());
        System.out.println(new Path("dfs://dlc/").getName());
        System.out.println(new Path("dfs://dlc/").getParent());
        System.out.println(new Path("dfs://dlc/abc").toString());
        System.out.println(new Path("dfs://dlc/abc/").getParent().toString());
        System.out.println(new Path("dfs://dlc/a").getParent().toString());
        System.out.println(new Path("dfs://dlc/abc/eff/eee").getParent().toString());

    }
}
