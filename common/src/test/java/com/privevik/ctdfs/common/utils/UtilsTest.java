/*
 * Checks small static helpers: HDFSUtils sizes over files written to the cluster's HDFS, JSON
 * building, host and port parsing and name lookup, keyword search over a local file's lines, and
 * closing several Closeables while ignoring their errors.
 */
package com.privevik.ctdfs.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privevik.ctdfs.common.ClusterTests;
import com.privevik.ctdfs.common.Configs;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.Test;

/**
 * The small helpers; HDFSUtils on the local cluster's HDFS.
 */
public class UtilsTest {

    @Test
    public void hdfsSizeSumsLogicalLengths() throws Exception {
        FileSystem fs = ClusterTests.cluster().getFileSystem();
        for (String name : new String[]{"a", "b"}) {
            try (FSDataOutputStream out = fs.create(new Path("/utils/" + name))) {
                // File a gets 3 bytes and file b gets 5.
                out.write(name.equals("a") ? new byte[3] : new byte[5]);
            }
        }
        FileSystem cached = FileSystem.get(Configs.getConf());
        assertEquals(8L, HDFSUtils.size("/utils"));
        // The list names /utils/a twice and 3 + 5 + 3 = 11, so a repeated path is counted each
        // time it appears.
        assertEquals(11L, HDFSUtils.size(Arrays.asList("/utils/a", "/utils/b", "/utils/a")));
        // the JVM's cached FileSystem, which others hold, is still open
        assertTrue(cached.exists(new Path("/utils/a")));
    }

    @Test
    public void jsonAndAddresses() throws Exception {
        assertEquals("{\"k\":[1,2]}", JSONUtils.buildJSONString(Collections.singletonMap("k", Arrays.asList(1, 2))));
        assertEquals("zk1", NetUtils.host("zk1:2181"));
        assertEquals(2181, NetUtils.port("zk1:2181"));
        assertEquals("127.0.0.1", NetUtils.hostnameToIP("localhost"));
    }

    @Test
    public void contentSearchFindsTheFirstLineWithEveryKeyword() throws Exception {
        File file = File.createTempFile("search", ".txt");
        Files.write(file.toPath(), "alpha beta\nbeta gamma alpha\nalpha beta gamma\n".getBytes(StandardCharsets.UTF_8));
        // "alpha beta" lacks gamma, so the second line is the first with both keywords; with no
        // keywords the first line matches, and an unmatched keyword or a missing file gives null.
        assertEquals("beta gamma alpha", FileUtils.contentSearch(file.getPath(), "gamma", "alpha"));
        assertEquals("alpha beta", FileUtils.contentSearch(file.getPath()));
        assertNull(FileUtils.contentSearch(file.getPath(), "delta"));
        assertNull(FileUtils.contentSearch(file.getPath() + ".missing", "alpha"));
    }

    @Test
    public void closeQuietlyClosesEachAndSwallowsErrors() {
        AtomicInteger closed = new AtomicInteger();
        Closeable failing = () -> {
            closed.incrementAndGet();
            throw new IOException("close failed");
        };
        // The failing Closeable counts once and throws, null is skipped, and the method reference
        // counts the second time, so 2 shows the exception did not stop the later close.
        IOUtils.closeQuietly(failing, null, closed::incrementAndGet);
        assertEquals(2, closed.get());
    }
}
