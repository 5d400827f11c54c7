/*
 * Mounts a dfs name on an empty HDFS directory and checks the mount table and the root directory's
 * meta. It then unmounts and checks that the mount entry, the HDFS directory and the root meta are
 * gone. A second test passes a table of bad arguments to mount and expects an
 * IllegalArgumentException whose message contains the listed text.
 */
package com.privevik.ctdfs.core.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privevik.ctdfs.core.ClusterTests;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.junit.Test;

public class MountManagerTest {

    @Test
    public void mountAndUnmount() throws Exception {
        FileSystem hdfs = ClusterTests.cluster().getFileSystem();
        hdfs.mkdirs(new Path("/dfs/mm"));
        MountManager mountManager = ClusterTests.context().getMountManager();
        mountManager.mount("dfs://mm", "/dfs/mm", "owner1", "group1", new FsPermission((short) 0750));
        String hdfsDir = mountManager.getMountInfo().get("dfs://mm");
        // The mount table keeps the HDFS directory as a full URI, made of the file system URI
        // followed by the given path.
        assertEquals(hdfs.getUri() + "/dfs/mm", hdfsDir);
        DFSFileStatus root = ClusterTests.context().getMetaManager().getDir(new Path("dfs://mm/"));
        assertEquals("owner1", root.getOwner());
        assertEquals(new FsPermission((short) 0750), root.getPermission());

        mountManager.unmount("dfs://mm");
        assertFalse(mountManager.getMountInfo().containsKey("dfs://mm"));
        // Unmounting also deletes the HDFS directory.
        assertFalse(hdfs.exists(new Path("/dfs/mm")));
        assertTrue(ClusterTests.context().getMetaManager().getDir(new Path("dfs://mm/")) == null);
    }

    @Test
    public void invalidMountsAreRefused() throws Exception {
        FileSystem hdfs = ClusterTests.cluster().getFileSystem();
        // /dfs/full gets a child so that it is not empty.
        hdfs.mkdirs(new Path("/dfs/full/child"));
        hdfs.mkdirs(new Path("/dfs/dup"));
        hdfs.create(new Path("/dfs/afile")).close();
        MountManager mountManager = ClusterTests.context().getMountManager();
        mountManager.mount("dfs://dup", "/dfs/dup", "o", "g", new FsPermission((short) 0755));
        hdfs.mkdirs(new Path("/dfs/empty"));
        String[][] cases = {
            {"hdfs://mm2", "/dfs/empty", "scheme is invalid"},
            {"dfs://bad.name", "/dfs/empty", "authority is not accepted"},
            {"dfs://mm2/path", "/dfs/empty", "invalid path"},
            {"dfs://mm2", "/dfs/none", "hdfsDir is not exists"},
            {"dfs://mm2", "/dfs/afile", "not a directory"},
            {"dfs://mm2", "/dfs/full", "not empty"},
            {"dfs://dup", "/dfs/empty", "mountPoint exists"},
            {"dfs://mm3", "/dfs/dup", "mounted to another mountPoint"},
        };
        for (String[] c : cases) {
            try {
                mountManager.mount(c[0], c[1], "o", "g", new FsPermission((short) 0755));
                // fail throws an AssertionError, which the catch below does not handle, so any
                // mount that succeeds fails the test.
                fail(c[0] + " " + c[1]);
            } catch (IllegalArgumentException e) {
                // Passing the message to assertTrue makes a failure show the actual text.
                assertTrue(e.getMessage(), e.getMessage().contains(c[2]));
            }
        }
        try {
            // Unmounting a name that was never mounted is refused with the same exception type.
            mountManager.unmount("dfs://neverthere");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("not exists"));
        }
    }
}
