package org.apache.hadoop.fs;

import static com.privevik.ctdfs.core.ClusterTests.read;
import static com.privevik.ctdfs.core.ClusterTests.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privevik.ctdfs.core.ClusterTests;
import com.privevik.ctdfs.core.common.DFSConstants;
import com.privevik.ctdfs.core.common.DFSContext;
import com.privevik.ctdfs.core.common.DFSFileStatus;
import com.privevik.ctdfs.core.common.MetaManager;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;

import org.apache.curator.utils.ZKPaths;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.AccessControlException;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.BeforeClass;
import org.junit.Test;

public class DFSFileSystemTest {
    private static DFSFileSystem fs;

    @BeforeClass
    public static void mount() throws Exception {
        fs = (DFSFileSystem) ClusterTests.mount("fst");
    }

    /**
     * The znode for this process's client id under the mount's clients node.
     */
    private static String clientZNode(String mount) throws Exception {
        return ZKPaths.makePath(ClusterTests.context().getClientsZNode(mount), DFSContext.getClientId());
    }

    @Test
    public void connectRegistersTheClientAndCloseRemovesIt() throws Exception {
        FileSystem conn = ClusterTests.mount("conn");
        assertTrue(conn instanceof DFSFileSystem);
        // Opening the mount registers the client, and close removes its znode.
        assertNotNull(ClusterTests.context().getCuratorFramework().checkExists().forPath(clientZNode("conn")));
        conn.close();
        assertNull(ClusterTests.context().getCuratorFramework().checkExists().forPath(clientZNode("conn")));

        // a new instance for the same mount after close works and registers again
        FileSystem again = FileSystem.newInstance(URI.create("dfs://conn/"), new Configuration());
        write(again, "dfs://conn/after-close.txt", "again");
        assertEquals("again", read(again, "dfs://conn/after-close.txt"));
        // A FileSystem opened after the close registers under the same client id again.
        assertNotNull(ClusterTests.context().getCuratorFramework().checkExists().forPath(clientZNode("conn")));
        again.close();
    }

    @Test
    public void unknownMountFails() throws Exception {
        try {
            // The mount name is not configured, so opening it fails with "No such mount point".
            FileSystem.newInstance(URI.create("dfs://nosuchmount/"), new Configuration());
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("No such mount point"));
        }
    }

    @Test
    public void mkdirsCreatesMissingParents() throws Exception {
        // m, a, b and c are all created; mkdir below adds a single level whose parent m exists.
        assertTrue(fs.mkdirs(new Path("dfs://fst/m/a/b/c")));
        assertTrue(fs.isDirectory(new Path("dfs://fst/m/a/b")));
        assertTrue(fs.isDirectory(new Path("dfs://fst/m/a/b/c")));
        assertTrue(fs.mkdir(new Path("dfs://fst/m/single")));
        assertTrue(fs.isDirectory(new Path("dfs://fst/m/single")));
        assertFalse(fs.isDirectory(new Path("dfs://fst/m/none")));
    }

    @Test
    public void badNamesAndPathsFail() throws Exception {
        // A space or a star in a name makes both mkdirs and create fail.
        for (Path bad : new Path[]{new Path("dfs://fst/bad name"), new Path("dfs://fst/bad*")}) {
            try {
                fs.mkdirs(bad);
                fail(bad.toString());
            } catch (IOException expected) {
            }
            try {
                fs.create(bad, "");
                fail(bad.toString());
            } catch (IOException expected) {
            }
        }
        try {
            // A path on another mount is refused with "Invalid Path" rather than being resolved.
            fs.exists(new Path("dfs://other/x"));
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("Invalid Path"));
        }
    }

    @Test
    public void filesShareAPooledPhysicalFile() throws Exception {
        // this client reaches HDFS with the written client configuration alone, as a separate
        // process does, so the physical file gets the replication that configuration gives
        Configuration separate = new Configuration();
        // Disables the FileSystem cache for hdfs, so this instance gets its own HDFS client
        // instead of the cached one.
        separate.setBoolean("fs.hdfs.impl.disable.cache", true);
        DFSFileSystem other = (DFSFileSystem) FileSystem.newInstance(URI.create("dfs://fst/"), separate);
        write(other, "dfs://fst/w/one.txt", "first file");
        write(other, "dfs://fst/w/two.txt", "second");
        DFSFileStatus one = other.listStatusEx(new Path("dfs://fst/w/one.txt"))[0];
        DFSFileStatus two = other.listStatusEx(new Path("dfs://fst/w/two.txt"))[0];
        // Both files share the same physical file. "first file" is 10 bytes, so two.txt starts 10
        // bytes after one.txt.
        assertEquals(one.getDataFileName(), two.getDataFileName());
        assertEquals(one.getStartIndex() + 10, two.getStartIndex());
        assertEquals("first file", read(other, "dfs://fst/w/one.txt"));
        assertEquals("second", read(other, "dfs://fst/w/two.txt"));

        // another client appends to the closed physical file
        other.getWriteHandlePool().close();
        write(fs, "dfs://fst/w/three.txt", "third");
        fs.getWriteHandlePool().close();
        DFSFileStatus three = fs.listStatusEx(new Path("dfs://fst/w/three.txt"))[0];
        assertEquals(one.getDataFileName(), three.getDataFileName());
        // "second" is 6 bytes: if one.txt starts at s, two.txt starts at s+10 and three.txt at
        // s+16.
        assertEquals(two.getStartIndex() + 6, three.getStartIndex());
        // Each client reads a file written through the other.
        assertEquals("third", read(other, "dfs://fst/w/three.txt"));
        assertEquals("second", read(fs, "dfs://fst/w/two.txt"));
        other.close();
    }

    @Test
    public void closedAndFailedStreamsWriteAndIndexNothing() throws Exception {
        FSDataOutputStream out = fs.create(new Path("dfs://fst/c/first.txt"), false);
        out.write("first".getBytes("UTF-8"));
        // close indexes first.txt; after that, the write below must throw instead of going on into
        // the shared physical stream.
        out.close();
        try {
            out.write("late".getBytes("UTF-8"), 0, 4); // the pooled physical stream is not its own
            fail();
        } catch (IOException expected) {
        }

        FSDataOutputStream failing = fs.create(new Path("dfs://fst/c/failed.txt"), false);
        failing.write("lost".getBytes("UTF-8"));
        ((FSDataOutputStream) failing.getWrappedStream()).close(); // the physical stream fails under it
        try {
            // close must fail because the physical stream is already closed, and failed.txt must
            // not be indexed.
            failing.close();
            fail();
        } catch (IOException expected) {
        }
        assertFalse(fs.exists(new Path("dfs://fst/c/failed.txt")));
        assertEquals("first", read(fs, "dfs://fst/c/first.txt"));
    }

    @Test
    public void createWithoutOverwriteRefusesAnExistingPath() throws Exception {
        write(fs, "dfs://fst/o/file.txt", "old");
        try {
            // FileAlreadyExistsException is an IOException subclass, caught here by its exact
            // type.
            fs.create(new Path("dfs://fst/o/file.txt"), false);
            fail();
        } catch (FileAlreadyExistsException expected) {
        }
        try (FSDataOutputStream out = fs.create(new Path("dfs://fst/o/file.txt"), true)) {
            out.write("new content".getBytes("UTF-8"));
        }
        // Only the new content is read back, not a mix with "old".
        assertEquals("new content", read(fs, "dfs://fst/o/file.txt"));
        try {
            // Creating over a directory fails even with overwrite set.
            fs.create(new Path("dfs://fst/o"), true);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("is a directory"));
        }
    }

    @Test
    public void readsSeeksAndPositionalReadsStayInTheFile() throws Exception {
        write(fs, "dfs://fst/r/a.txt", "aaaaaaaa");
        write(fs, "dfs://fst/r/b.txt", "0123456789");
        try (FSDataInputStream in = fs.open(new Path("dfs://fst/r/b.txt"))) {
            byte[] all = new byte[64];
            // 64 bytes are requested but the file's 10 come back, then EOF.
            assertEquals(10, in.read(all));
            assertEquals(-1, in.read());
            in.seek(4);
            assertEquals('4', in.read());
            byte[] two = new byte[2];
            // Reads "78" at logical 7 and leaves the position at 5: the seek to 4 plus one byte
            // read.
            assertEquals(2, in.read(7, two, 0, 2));
            assertArrayEquals("78".getBytes("UTF-8"), two);
            assertEquals(5, in.getPos());
            in.readFully(1, two);
            assertArrayEquals("12".getBytes("UTF-8"), two);
        }
        try (FSDataInputStream in = fs.open(new Path("dfs://fst/r/a.txt"))) {
            ByteBuffer buffer = ByteBuffer.allocate(64); // b.txt follows in the physical file
            // The read stops at a.txt's 8 bytes although b.txt's bytes follow in the physical
            // file.
            assertEquals(8, in.read(buffer));
            assertEquals(8, in.getPos());
            assertEquals(-1, in.read(buffer));
        }
        try {
            // Opening a missing path throws an IOException whose cause is a FileNotFoundException.
            fs.open(new Path("dfs://fst/r/missing.txt"));
            fail();
        } catch (IOException e) {
            assertTrue(e.getCause() instanceof java.io.FileNotFoundException);
        }
    }

    @Test
    public void statusAndListing() throws Exception {
        fs.mkdirs(new Path("dfs://fst/s/sub"));
        write(fs, "dfs://fst/s/f1.txt", "12345");
        write(fs, "dfs://fst/s/sub/f2.txt", "ab");

        FileStatus file = fs.getFileStatus(new Path("dfs://fst/s/f1.txt"));
        assertEquals(5, file.getLen());
        assertFalse(file.isDirectory());
        assertTrue(fs.getFileStatus(new Path("dfs://fst/s/sub")).isDirectory());
        // A missing path yields null rather than an exception.
        assertNull(fs.getFileStatus(new Path("dfs://fst/s/none")));
        assertTrue(fs.exists(new Path("dfs://fst/s/f1.txt")));
        assertFalse(fs.exists(new Path("dfs://fst/s/none")));
        assertTrue(fs.isFile(new Path("dfs://fst/s/f1.txt")));
        assertFalse(fs.isFile(new Path("dfs://fst/s/sub")));

        // The expected order puts the directory sub before the file f1.txt.
        FileStatus[] children = fs.listStatus(new Path("dfs://fst/s"));
        assertEquals(2, children.length);
        assertEquals("sub", children[0].getPath().getName());
        assertEquals("f1.txt", children[1].getPath().getName());
        assertEquals(2, fs.listStatusEx(new Path("dfs://fst/s")).length);
        // listStatusEx gives null for a missing path.
        assertNull(fs.listStatusEx(new Path("dfs://fst/s/none")));

        List<String> recursive = new ArrayList<>();
        // The recursive listing holds files only: f1.txt and f2.txt, without sub.
        for (DFSFileStatus status : fs.listStatusEx(new Path("dfs://fst/s"), true)) {
            recursive.add(status.getPath().getName());
        }
        assertEquals(2, recursive.size());
        assertTrue(recursive.contains("f1.txt") && recursive.contains("f2.txt"));
        // The non-recursive form returns a collection with the same two direct children.
        assertEquals(2, fs.listStatusEx(new Path("dfs://fst/s"), false).size());
    }

    @Test
    public void globMatchesStarPatterns() throws Exception {
        write(fs, "dfs://fst/g/x1.txt", "1");
        write(fs, "dfs://fst/g/x2.txt", "2");
        write(fs, "dfs://fst/g/y.log", "3");
        fs.mkdirs(new Path("dfs://fst/g/xdir"));
        assertEquals(2, fs.globStatus(new Path("dfs://fst/g/x*.txt")).length);
        assertEquals(3, fs.globStatus(new Path("dfs://fst/g/x*")).length);
        assertEquals(1, fs.globStatus(new Path("dfs://fst/*/y.log")).length);
        assertNull(fs.globStatus(new Path("dfs://fst/g/z*")));
        // Matching * under the mount root returns only its children.
        for (FileStatus status : fs.globStatus(new Path("dfs://fst/*"))) {
            assertFalse("the root is not its own child", status.getPath().isRoot());
        }

        // an entry in another state than NORMAL is not matched
        MetaManager meta = ClusterTests.context().getMetaManager();
        // Indexes a copy of x1.txt's entry as x3.txt in state PROCESSING; x* still matching 3
        // shows that entry is skipped.
        DFSFileStatus pending = meta.getFile(new Path("dfs://fst/g/x1.txt"));
        pending.setPath(new Path("dfs://fst/g/x3.txt"));
        pending.setFileState(DFSConstants.FileState.PROCESSING);
        meta.createIndex(pending);
        assertEquals(3, fs.globStatus(new Path("dfs://fst/g/x*")).length);
        // a pattern in a directory's name
        assertEquals(1, meta.listFiles("dfs://fst/g*/x1.txt").size());
    }

    @Test
    public void renameAndCopyFilesAndTrees() throws Exception {
        write(fs, "dfs://fst/rn/a.txt", "moved");
        // After a file rename the source is gone and the target has its content.
        assertTrue(fs.rename(new Path("dfs://fst/rn/a.txt"), new Path("dfs://fst/rn/b.txt")));
        assertFalse(fs.exists(new Path("dfs://fst/rn/a.txt")));
        assertEquals("moved", read(fs, "dfs://fst/rn/b.txt"));

        write(fs, "dfs://fst/rn/tree/sub/leaf.txt", "leaf");
        fs.mkdirs(new Path("dfs://fst/rn/target"));
        // Renaming onto an existing directory moves the tree inside it, as target/tree.
        assertTrue(fs.rename(new Path("dfs://fst/rn/tree"), new Path("dfs://fst/rn/target")));
        assertFalse(fs.exists(new Path("dfs://fst/rn/tree")));
        assertEquals("leaf", read(fs, "dfs://fst/rn/target/tree/sub/leaf.txt"));

        // copy keeps the source.
        assertTrue(fs.copy(new Path("dfs://fst/rn/b.txt"), new Path("dfs://fst/rn/c.txt")));
        assertEquals("moved", read(fs, "dfs://fst/rn/b.txt"));
        assertEquals("moved", read(fs, "dfs://fst/rn/c.txt"));
        // Copying a directory to a path that does not exist yet makes copied a copy of target, so
        // the leaf sits under copied/tree.
        assertTrue(fs.copy(new Path("dfs://fst/rn/target"), new Path("dfs://fst/rn/copied")));
        assertEquals("leaf", read(fs, "dfs://fst/rn/copied/tree/sub/leaf.txt"));
        assertEquals("leaf", read(fs, "dfs://fst/rn/target/tree/sub/leaf.txt"));

        // Each rename must throw: the source is missing, the target file exists, or the target's
        // parent is a file.
        for (Path[] pair : new Path[][]{{new Path("dfs://fst/rn/none"), new Path("dfs://fst/rn/x")},
                {new Path("dfs://fst/rn/b.txt"), new Path("dfs://fst/rn/c.txt")},
                {new Path("dfs://fst/rn/b.txt"), new Path("dfs://fst/rn/c.txt/d")}}) {
            try {
                fs.rename(pair[0], pair[1]);
                fail(pair[1].toString());
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void deleteFilesAndTreesButNotTheRootOrANonEmptyDirectory() throws Exception {
        write(fs, "dfs://fst/d/f.txt", "x");
        write(fs, "dfs://fst/d/tree/sub/g.txt", "y");
        assertTrue(fs.delete(new Path("dfs://fst/d/f.txt"), false));
        assertFalse(fs.exists(new Path("dfs://fst/d/f.txt")));
        try {
            // A non-recursive delete of a non-empty directory throws with "non empty" instead of
            // returning false.
            fs.delete(new Path("dfs://fst/d/tree"), false);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("non empty"));
        }
        assertTrue(fs.delete(new Path("dfs://fst/d/tree"), true));
        assertFalse(fs.exists(new Path("dfs://fst/d/tree/sub/g.txt")));
        assertFalse(fs.exists(new Path("dfs://fst/d/tree")));
        try {
            // The mount root cannot be deleted, even recursively.
            fs.delete(new Path("dfs://fst/"), true);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("root dir can't be deleted"));
        }
        try {
            // A missing path throws with a FileNotFoundException cause instead of returning false.
            fs.delete(new Path("dfs://fst/d/none"), true);
            fail();
        } catch (IOException e) {
            assertTrue(e.getCause() instanceof java.io.FileNotFoundException);
        }
    }

    @Test
    public void permissionsAndUmask() throws Exception {
        Configuration conf = new Configuration();
        // With umask 022 the file gets 0644 (0666 & ~022) and the created parent gets 0755 (0777 &
        // ~022).
        conf.set("dfs.permissions.umask-mode", "022");
        FileSystem open = FileSystem.newInstance(URI.create("dfs://fst/"), conf);
        write(open, "dfs://fst/p/open/shared.txt", "shared");
        assertEquals(new FsPermission((short) 0644), open.getFileStatus(new Path("dfs://fst/p/open/shared.txt")).getPermission());
        assertEquals(new FsPermission((short) 0755), open.getFileStatus(new Path("dfs://fst/p/open")).getPermission());
        open.close();
        write(fs, "dfs://fst/p/private.txt", "secret");
        // 0600 equals 0666 with a 077 umask.
        assertEquals(new FsPermission((short) 0600), fs.getFileStatus(new Path("dfs://fst/p/private.txt")).getPermission());

        fs.setPermission(new Path("dfs://fst/p/private.txt"), new FsPermission((short) 0640));
        assertEquals(new FsPermission((short) 0640), fs.getFileStatus(new Path("dfs://fst/p/private.txt")).getPermission());
        String me = UserGroupInformation.getCurrentUser().getShortUserName();
        String group = UserGroupInformation.getCurrentUser().getGroupNames()[0];
        // Setting the caller's own name and first group works, but giving the file to another user
        // is refused.
        fs.setOwner(new Path("dfs://fst/p/private.txt"), me, group);
        assertEquals(group, fs.getFileStatus(new Path("dfs://fst/p/private.txt")).getGroup());
        try {
            fs.setOwner(new Path("dfs://fst/p/private.txt"), "somebody", null);
            fail();
        } catch (AccessControlException expected) {
        }

        // Acts as user "visitor". shared.txt is 0644 and readable, but private.txt at 0640 cannot
        // be opened. p/open is 0755, so visitor can neither add nor remove entries in it.
        final FileSystem visitor = DFSFileSystem.get(URI.create("dfs://fst/"), new Configuration(), "visitor");
        assertEquals("shared", read(visitor, "dfs://fst/p/open/shared.txt"));
        assertDenied(() -> visitor.open(new Path("dfs://fst/p/private.txt")));
        assertDenied(() -> ((DFSFileSystem) visitor).create(new Path("dfs://fst/p/open/new.txt"), ""));
        assertDenied(() -> visitor.mkdirs(new Path("dfs://fst/p/open/newdir")));
        assertDenied(() -> visitor.delete(new Path("dfs://fst/p/open/shared.txt"), false));
        assertDenied(() -> visitor.rename(new Path("dfs://fst/p/open/shared.txt"), new Path("dfs://fst/p/open/moved.txt")));
        // a writable parent is not enough to remove a tree: the directory itself needs all access
        fs.mkdirs(new Path("dfs://fst/p/drop/kept"), new FsPermission((short) 0777));
        // kept is made 0755 after being created with 0777, so visitor lacks write access on kept
        // itself.
        fs.setPermission(new Path("dfs://fst/p/drop/kept"), new FsPermission((short) 0755));
        assertDenied(() -> visitor.delete(new Path("dfs://fst/p/drop/kept"), true));
        // setPermission returns void, so the lambda returns null to fit PrivilegedExceptionAction.
        assertDenied(() -> {
            visitor.setPermission(new Path("dfs://fst/p/open"), new FsPermission((short) 0777));
            return null;
        });
        // None of the denied calls changed anything.
        assertTrue(fs.exists(new Path("dfs://fst/p/open/shared.txt")));
        assertFalse(fs.exists(new Path("dfs://fst/p/open/newdir")));
        assertTrue(fs.exists(new Path("dfs://fst/p/drop/kept")));

        // a permission taken away holds at once, though the directory was checked before
        fs.mkdirs(new Path("dfs://fst/p/own"));
        fs.mkdirs(new Path("dfs://fst/p/own/a"));
        // own becomes 0555 after a was created; the next mkdirs of b must be denied.
        fs.setPermission(new Path("dfs://fst/p/own"), new FsPermission((short) 0555));
        assertDenied(() -> fs.mkdirs(new Path("dfs://fst/p/own/b")));
    }

    /**
     * Expects the action to throw an IOException with an AccessControlException in its cause
     * chain, the exception itself included. A normal return fails the test, and other exception
     * types propagate. If no match is found, the message shows the outer exception.
     */
    private static void assertDenied(PrivilegedExceptionAction<?> action) throws Exception {
        try {
            action.run();
            fail();
        } catch (IOException e) {
            Throwable cause = e;
            while (cause != null && !(cause instanceof AccessControlException)) {
                cause = cause.getCause();
            }
            assertNotNull(e.toString(), cause);
        }
    }
}
