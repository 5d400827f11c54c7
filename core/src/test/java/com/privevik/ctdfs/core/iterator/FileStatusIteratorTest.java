package com.privevik.ctdfs.core.iterator;

import static com.privevik.ctdfs.core.ClusterTests.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privevik.ctdfs.common.Configs;
import com.privevik.ctdfs.core.ClusterTests;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.DFSFileSystem;
import org.apache.hadoop.fs.FileStatus;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pages of three entries over dfs://it: seven files at the top, two in sub and one in sub/deeper.
 */
public class FileStatusIteratorTest {
    private static DFSFileSystem fs;
    /**
     * Filled and sorted once by writeTree and read by every test.
     */
    private static final List<String> ALL = new ArrayList<>();

    @BeforeClass
    public static void writeTree() throws Exception {
        ClusterTests.cluster();
        // read once, when the iterator classes load
        Configs.getConf().setInt("ctdfs.iterator.page.size", 3);
        fs = (DFSFileSystem) ClusterTests.mount("it");
        for (String name : new String[]{"f1", "f2", "f3", "f4", "f5", "f6", "f7", "sub/s1", "sub/s2", "sub/deeper/d1"}) {
            write(fs, "dfs://it/" + name, name);
            ALL.add("dfs://it/" + name);
        }
        // Sorting puts f1..f7 before the sub/ paths, since 'f' sorts before 's'; ALL.subList(0, 7)
        // in the first test relies on this.
        Collections.sort(ALL);
    }

    /**
     * Sorts in place and returns the same list, so it can be used inside an assertEquals.
     */
    private static List<String> sorted(List<String> paths) {
        Collections.sort(paths);
        return paths;
    }

    @Test
    public void fileStatusIteratorGivesEachFileOnce() throws Exception {
        List<String> seen = new ArrayList<>();
        // true asks for a recursive listing; try-with-resources closes the iterator.
        try (IClosableIterator<FileStatus> iterator = fs.listStatus(new org.apache.hadoop.fs.Path("dfs://it/"), true)) {
            while (iterator.hasNext()) {
                seen.add(iterator.next().getPath().toString());
            }
        }
        assertEquals(ALL, sorted(seen));

        seen.clear();
        // With recursion off the expected result is exactly f1..f7, so the sub directory itself
        // must not be returned.
        try (FileStatusIterator iterator = new FileStatusIterator(new Configuration(), "dfs://it/", false)) {
            while (iterator.hasNext()) {
                seen.add(iterator.next().getPath().toString());
            }
        }
        assertEquals(ALL.subList(0, 7), sorted(seen));
    }

    @Test
    public void fileStatusListIteratorGivesEachFileOnce() throws Exception {
        List<String> seen = new ArrayList<>();
        int pages = 0;
        // The root is given without a trailing slash here.
        try (FileStatusListIterator iterator = new FileStatusListIterator(new Configuration(), "dfs://it")) {
            while (iterator.hasNext()) {
                List<FileStatus> page = iterator.next();
                pages++;
                assertTrue(page.toString(), page.size() <= 3);
                for (FileStatus status : page) {
                    seen.add(status.getPath().toString());
                }
            }
        }
        assertEquals(ALL, sorted(seen));
        // Ten entries in pages of at most three need at least four pages. Exactly four also rules
        // out an empty page, because three full pages hold only nine.
        assertEquals(4, pages);
    }

    @Test
    public void mainListsEverythingUnderItsArgument() throws Exception {
        final List<String> logged = new ArrayList<>();
        // A log4j 1.x appender that records each event's message as text and needs no layout.
        AppenderSkeleton capture = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                logged.add(String.valueOf(event.getMessage()));
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        Logger logger = Logger.getLogger(FileStatusIterator.class);
        // Removed in finally, so a failure in main does not leave the appender attached for later
        // tests.
        logger.addAppender(capture);
        try {
            FileStatusIterator.main(new String[]{"dfs://it/"});
        } finally {
            logger.removeAppender(capture);
        }
        List<String> listed = new ArrayList<>();
        // Log lines that are not expected paths are dropped before comparing.
        for (String line : logged) {
            if (ALL.contains(line)) {
                listed.add(line);
            }
        }
        assertEquals(ALL, sorted(listed));
    }
}
