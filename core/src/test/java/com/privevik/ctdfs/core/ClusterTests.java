/*
 * Provides tests with one shared local cluster and a context taken after it. It also mounts a
 * named dfs file system over a new HDFS directory and writes or reads whole files as UTF-8 text.
 * context() calls cluster() first, so the shared cluster exists before a context is obtained.
 */
package com.privevik.ctdfs.core;

import com.privevik.ctdfs.core.common.DFSContext;
import com.privevik.ctdfs.stubs.LocalCluster;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * The tests' shared local cluster, with one mount point per test class on an empty HDFS directory.
 */
public final class ClusterTests {
    private ClusterTests() {
    }

    public static LocalCluster cluster() throws Exception {
        // The relative path resolves against the working directory, so tests must run from the
        // module root.
        return LocalCluster.shared(new File("target/test-classes"));
    }

    public static DFSContext context() throws Exception {
        cluster();
        return DFSContext.getInstance(new Configuration());
    }

    /**
     * Mounts dfs://name on /dfs/name, owned by the current user with mode 755, and returns the
     * file system for it.
     */
    public static FileSystem mount(String name) throws Exception {
        // The HDFS directory is created first, because mount refuses a directory that does not
        // exist, as MountManagerTest shows.
        cluster().getFileSystem().mkdirs(new Path("/dfs/" + name));
        UserGroupInformation me = UserGroupInformation.getCurrentUser();
        // The user's first group becomes the mount group, so the current user needs at least one
        // group.
        context().getMountManager().mount("dfs://" + name, "/dfs/" + name, me.getShortUserName(),
                me.getGroupNames()[0], new FsPermission((short) 0755));
        return FileSystem.get(URI.create("dfs://" + name + "/"), new Configuration());
    }

    public static void write(FileSystem fs, String path, String text) throws IOException {
        // With overwrite set to false, create fails if the file already exists.
        try (org.apache.hadoop.fs.FSDataOutputStream out = fs.create(new Path(path), false)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    public static String read(FileSystem fs, String path) throws IOException {
        try (org.apache.hadoop.fs.FSDataInputStream in = fs.open(new Path(path))) {
            // The whole stream is read into memory, which suits small test files.
            return new String(org.apache.commons.io.IOUtils.toByteArray(in), "UTF-8");
        }
    }
}
