/*
 * Walks a directory tree the same way as FileStatusIterator but returns a whole page per call
 * instead of single entries. The constructor reads nothing. Each next() clears statusBuffer and
 * runs nextPage() once, which fills it with either one MAX_PAGE_SIZE slice of a large directory or
 * the files of as many directories as fit below a page. hasNext() looks only at the directory
 * queue, so it stays true while a large directory is being split across calls.
 */
package com.privevik.ctdfs.core.iterator;

import com.privevik.ctdfs.common.Configs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;

public class FileStatusListIterator extends AbstractFileStatusIterator<List<FileStatus>> {

    private static final Log LOG = LogFactory.getLog(FileStatusListIterator.class);

    /**
     * Number of the head directory's files already returned, used when one directory spans several
     * pages.
     */
    private int index = 0;

    private List<FileStatus> statusBuffer = new ArrayList<>();
    private List<String> currentDirs = Collections.synchronizedList(new ArrayList<>());

    public FileStatusListIterator(Configuration conf, String pathStr) throws IOException {
        super(conf);
        init(pathStr);
    }

    public FileStatusListIterator(Configuration conf, String pathStr, boolean recursive) throws IOException {
        super(conf, recursive);
        init(pathStr);
    }

    /**
     * Initialize iterator
     *
     * @param pathStr path string
     * @throws IOException IO exception.
     */
    private void init(String pathStr) throws IOException {
        LOG.info("Initialize " + this.getClass().getSimpleName() + ", path string is [" + pathStr + "].");
        // Only queues the start directory; the first listing happens in the first next() call.
        currentDirs.add(pathStr.endsWith("/") ? pathStr : pathStr + "/");
    }

    /**
     * Get next page of sub-files.
     *
     * @throws IOException IO exception.
     */
    @Override
    protected void nextPage() throws IOException {
        String currentPathStr = currentDirs.get(0);
        LOG.info("Current parent directory path is [" + currentPathStr + "].");

        List<FileStatus> currentSubFiles = listSubFiles(currentPathStr);
        int currentSubFilesNumber = currentSubFiles.size() - index;

        if (currentSubFilesNumber <= MAX_PAGE_SIZE) {
            if (isRecursive()) {
                // Subdirectories are appended concurrently, so their queue order varies between
                // runs.
                listSubDirs(currentPathStr)
                        .parallelStream().forEach(status -> currentDirs.add(status.getPath().toString()));
            }

            currentDirs.remove(0);

            statusBuffer.addAll(currentSubFiles.subList(index, currentSubFiles.size()));

            if (0 != index) {
                index = 0;
            }

            // A page can mix files from several directories, or hold fewer than MAX_PAGE_SIZE
            // entries when the queue runs out.
            if (statusBuffer.size() < MAX_PAGE_SIZE && !currentDirs.isEmpty()) {
                nextPage();
            }
        } else {
            for (int end = index + MAX_PAGE_SIZE; index < end; index++) {
                statusBuffer.add(currentSubFiles.get(index));
            }
        }
    }

    /**
     * If there is next sub-file collection
     *
     * @return true if has or false
     */
    @Override
    public boolean hasNext() {
        return !currentDirs.isEmpty();
    }

    /**
     * Get next sub-file collection.
     *
     * @return Sub-file collection
     * @throws IOException IO exception
     */
    @Override
    public List<FileStatus> next() throws IOException {
        if (!statusBuffer.isEmpty()) {
            statusBuffer.clear();
        }

        nextPage();

        // The same list object is returned every time and is cleared on the next call, so a caller
        // that keeps a page must copy it.
        return statusBuffer;
    }

    public static void main(String[] args) {
        Configuration configuration = Configs.getConf();
        configuration.addResource(Configs.HBASE_SITE_CONF_FILENAME);

        try (FileStatusListIterator iterator = new FileStatusListIterator(configuration, args[0])) {
            while (iterator.hasNext()) {
                List<FileStatus> status = iterator.next();
                // Logs only the size of each page.
                LOG.info(status.size());
            }
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        }
    }

}
