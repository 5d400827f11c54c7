/*
 * Checks that DFSDataInputStream exposes only a logical window of a physical file. A local
 * 100-byte file is opened with offset 10 and length 20, so logical position p reads physical byte
 * 10+p, whose value is 10+p. Tests cover sequential reads that end at the window end, seeks
 * bounded by the length, and positional reads that leave the position unchanged.
 */
package com.privevik.ctdfs.core.fs.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The logical window [10, 30) of a local physical file whose byte i is i.
 */
public class DFSDataInputStreamTest {
    private static Path physical;

    @BeforeClass
    public static void writePhysicalFile() throws IOException {
        File file = File.createTempFile("physical", ".dat");
        // The temporary file is removed when the JVM exits.
        file.deleteOnExit();
        byte[] bytes = new byte[100];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        Files.write(file.toPath(), bytes);
        physical = new Path(file.toURI());
    }

    private static DFSDataInputStream window() throws IOException {
        FileSystem local = FileSystem.getLocal(new Configuration());
        // With start 10 and length 20, logical position 0 maps to physical byte 10, and position
        // 20 is the end of the window.
        return new DFSDataInputStream(new ReadHandle("dfs://m/f", physical.toString(), local.open(physical)), 10, 20, 4096);
    }

    /**
     * Expected bytes for physical positions from to to-1, e.g. range(25, 30) gives 25..29.
     */
    private static byte[] range(int from, int to) {
        byte[] bytes = new byte[to - from];
        for (int i = from; i < to; i++) {
            bytes[i - from] = (byte) i;
        }
        return bytes;
    }

    @Test
    public void readsStopAtTheLogicalEnd() throws IOException {
        try (DFSDataInputStream in = window()) {
            byte[] buffer = new byte[64];
            // 64 bytes are requested but only 20 come back, stopping before physical byte 30.
            int n = in.read(buffer, 0, 64);
            assertEquals(20, n);
            assertArrayEquals(range(10, 30), java.util.Arrays.copyOf(buffer, n));
            assertEquals(-1, in.read());
            assertEquals(20, in.getPos());
        }
    }

    @Test
    public void seekIsLogicalAndBoundedByTheLength() throws IOException {
        try (DFSDataInputStream in = window()) {
            in.seek(5);
            // Logical 5 is physical 15, and the single-byte read moves the position to 6.
            assertEquals(15, in.read());
            assertEquals(6, in.getPos());
            // Seeking to exactly the length is allowed and then reads EOF; one byte further
            // throws.
            in.seek(20);
            assertEquals(-1, in.read());
            try {
                in.seek(21);
                fail();
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void positionalReadsStayInsideTheWindow() throws IOException {
        try (DFSDataInputStream in = window()) {
            byte[] buffer = new byte[10];
            // From logical 15 only 5 bytes remain (physical 25 to 29), so a request for 10 returns
            // 5.
            assertEquals(5, in.read(15, buffer, 0, 10));
            assertArrayEquals(range(25, 30), java.util.Arrays.copyOf(buffer, 5));
            // Starting at the end gives -1.
            assertEquals(-1, in.read(20, buffer, 0, 10));
            in.readFully(3, buffer);
            assertArrayEquals(range(13, 23), buffer);
            try {
                // Needs 10 bytes from logical 15, but only 5 exist, so readFully throws.
                in.readFully(15, buffer);
                fail();
            } catch (IOException expected) {
            }
            // None of the positional reads moved the stream position from 0.
            assertEquals(0, in.getPos());
        }
    }
}
