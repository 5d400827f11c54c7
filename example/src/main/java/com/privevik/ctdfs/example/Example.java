package com.privevik.ctdfs.example;

import com.privevik.ctdfs.core.common.DFSContext;
import com.privevik.ctdfs.core.common.MountManager;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * Mounts dfs://demo on the empty HDFS directory args[0] (default /dfs/demo), then writes a few
 * small files through FileSystem.get, reads them back, lists, renames and deletes, printing each
 * step. The cluster's client configuration directory must be on the classpath.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        Configuration conf = new Configuration();
        String mountPoint = "dfs://demo";
        MountManager mountManager = DFSContext.getInstance(conf).getMountManager();
        // Mounting only when the mount point is absent lets the program run again against the same
        // cluster.
        if (!mountManager.getMountInfo().containsKey(mountPoint)) {
            UserGroupInformation user = UserGroupInformation.getCurrentUser();
            // The mount is owned by the current user's short name and first group, with permission
            // rwxr-xr-x.
            mountManager.mount(mountPoint, args.length > 0 ? args[0] : "/dfs/demo", user.getShortUserName(),
                    user.getGroupNames()[0], new FsPermission((short) 0755));
            System.out.println("mounted " + mountPoint);
        }

        // Hadoop picks the FileSystem implementation for the dfs scheme from the configuration on
        // the classpath.
        FileSystem fs = FileSystem.get(URI.create(mountPoint + "/"), conf);
        Path dir = new Path(mountPoint + "/docs");
        for (int i = 1; i <= 3; i++) {
            Path file = new Path(dir, "note" + i + ".txt");
            // Overwrite is true, so on a rerun the notes are replaced and only their timestamps
            // change.
            try (FSDataOutputStream out = fs.create(file, true)) {
                out.write(("note " + i + " written at " + System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
            }
            System.out.println("wrote " + file);
        }
        for (FileStatus status : fs.listStatus(dir)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (FSDataInputStream in = fs.open(status.getPath())) {
                // Passes false so that copyBytes leaves the stream open, because the
                // try-with-resources block closes it.
                IOUtils.copyBytes(in, bytes, 4096, false);
            }
            System.out.println("read " + status.getPath() + " (" + status.getLen() + " bytes): " + bytes.toString("UTF-8"));
        }
        Path renamed = new Path(dir, "renamed.txt");
        if (fs.exists(renamed)) {
            fs.delete(renamed, false); // left by an earlier run
        }
        fs.rename(new Path(dir, "note1.txt"), renamed);
        System.out.println("renamed note1.txt to " + renamed + ", exists: " + fs.exists(renamed));
        // A non-recursive delete of a single file. Afterwards the listing should show note3.txt
        // and renamed.txt.
        fs.delete(new Path(dir, "note2.txt"), false);
        System.out.print("deleted note2.txt, listing now:");
        for (FileStatus status : fs.listStatus(dir)) {
            System.out.print(" " + status.getPath().getName());
        }
        System.out.println();
        fs.close();
    }
}
