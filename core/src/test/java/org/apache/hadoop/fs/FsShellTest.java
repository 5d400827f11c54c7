package org.apache.hadoop.fs;

import static com.privevik.ctdfs.core.ClusterTests.read;
import static com.privevik.ctdfs.core.ClusterTests.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privevik.ctdfs.core.ClusterTests;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.util.ToolRunner;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The plug-in in its host: Hadoop's FsShell, as "hadoop fs" runs it, configured from the
 * classpath only.
 */
public class FsShellTest {
    /**
     * Shared by all tests and used to check directly what the shell commands changed.
     */
    private static FileSystem fs;

    @BeforeClass
    public static void mount() throws Exception {
        fs = ClusterTests.mount("sh");
        write(fs, "dfs://sh/docs/a.txt", "hello shell");
    }

    /**
     * Runs one FsShell command with a fresh Configuration and returns {exit code as text, stdout,
     * stderr}, for example {"0", "hello shell", ""} for a successful -cat of the seeded file.
     */
    private static String[] shell(String... args) throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(outBytes, true, "UTF-8"));
        System.setErr(new PrintStream(errBytes, true, "UTF-8"));
        int code;
        try {
            // The finally block puts the real System.out and System.err back even if ToolRunner
            // throws, so later tests and JUnit still print normally.
            code = ToolRunner.run(new FsShell(new Configuration()), args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return new String[]{String.valueOf(code), outBytes.toString("UTF-8"), errBytes.toString("UTF-8")};
    }

    @Test
    public void shellCommands() throws Exception {
        assertEquals("0", shell("-mkdir", "dfs://sh/made")[0]);
        assertEquals("0", shell("-mkdir", "-p", "dfs://sh/deep/er")[0]);
        String[] ls = shell("-ls", "dfs://sh/");
        assertEquals("0", ls[0]);
        assertTrue(ls[1], ls[1].contains("dfs://sh/docs") && ls[1].contains("dfs://sh/made") && ls[1].contains("dfs://sh/deep"));
        // An exact match, so -cat must print the bytes with nothing added. It must run before the
        // -mv below, which takes docs/a.txt away.
        assertEquals("hello shell", shell("-cat", "dfs://sh/docs/a.txt")[1]);

        File local = new File(Files.createTempDirectory("get").toFile(), "a.txt");
        assertEquals("0", shell("-get", "dfs://sh/docs/a.txt", local.getPath())[0]);
        assertEquals("hello shell", new String(Files.readAllBytes(local.toPath()), "UTF-8"));

        // A trailing slash on an existing directory moves the file into it, so the file is then
        // read back as made/a.txt.
        assertEquals("0", shell("-mv", "dfs://sh/docs/a.txt", "dfs://sh/made/")[0]);
        assertEquals("hello shell", read(fs, "dfs://sh/made/a.txt"));
        assertEquals("0", shell("-chmod", "640", "dfs://sh/made/a.txt")[0]);
        assertEquals(new FsPermission((short) 0640), fs.getFileStatus(new Path("dfs://sh/made/a.txt")).getPermission());
        String owner = fs.getFileStatus(new Path("dfs://sh/made/a.txt")).getOwner();
        // The current owner is passed back unchanged, so this exercises -chown without needing
        // another user to exist.
        assertEquals("0", shell("-chown", owner, "dfs://sh/made/a.txt")[0]);
        assertEquals("0", shell("-test", "-e", "dfs://sh/made/a.txt")[0]);
        assertEquals("0", shell("-test", "-d", "dfs://sh/made")[0]);
        // -test reports a missing path through exit code 1, not through an error message.
        assertEquals("1", shell("-test", "-e", "dfs://sh/none")[0]);
        assertEquals("0", shell("-rm", "dfs://sh/made/a.txt")[0]);
        assertFalse(fs.exists(new Path("dfs://sh/made/a.txt")));
        assertEquals("0", shell("-rm", "-r", "dfs://sh/deep")[0]);
        assertFalse(fs.exists(new Path("dfs://sh/deep/er")));
    }

    @Test
    public void refusedOperationsSayNotSupported() throws Exception {
        File local = File.createTempFile("put", ".txt");
        // Upload is expected to fail with exit code 1 and a "not supported!" message on stderr.
        // For -appendToFile only the message is checked.
        String[] put = shell("-put", local.getPath(), "dfs://sh/");
        assertEquals("1", put[0]);
        assertTrue(put[2], put[2].contains("not supported!"));
        String[] append = shell("-appendToFile", local.getPath(), "dfs://sh/docs/b.txt");
        assertTrue(append[2], append[2].contains("not supported!"));
    }

    @Test
    public void copyToLocalFile() throws Exception {
        write(fs, "dfs://sh/docs/c.txt", "to local");
        File local = new File(Files.createTempDirectory("copy").toFile(), "c.txt");
        // Calls the FileSystem API directly rather than the shell's -get, and writes its own
        // source file so it does not depend on the files that shellCommands moves or deletes.
        fs.copyToLocalFile(new Path("dfs://sh/docs/c.txt"), new Path(local.getPath()));
        assertEquals("to local", new String(Files.readAllBytes(local.toPath()), "UTF-8"));
    }
}
