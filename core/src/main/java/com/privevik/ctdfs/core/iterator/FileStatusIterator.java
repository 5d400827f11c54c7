/*
 * Walks a directory tree breadth-first over the HBase metadata tables and yields one FileStatus
 * per next() call, buffered in pages of up to MAX_PAGE_SIZE. currentDirs is the queue of
 * directories still to visit, statusBuffer holds the files not yet returned, and index records how
 * far a directory too large for one page has been consumed. The constructors queue the start
 * directory and load the first page at once. next() drains the buffer and calls nextPage() again
 * only when it empties while directories remain. Call close() to release the HBase connection.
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
import org.apache.hadoop.fs.Path;

public class FileStatusIterator extends AbstractFileStatusIterator<FileStatus> {

    private static final Log LOG = LogFactory.getLog(FileStatusIterator.class);

    /**
     * Offset into the head directory's file list; it is nonzero only while that directory is being
     * served across several pages.
     */
    private int index = 0;

    private List<FileStatus> statusBuffer = new ArrayList<>();
    /**
     * Synchronized because nextPage() appends subdirectories to it from a parallel stream.
     */
    private List<String> currentDirs = Collections.synchronizedList(new ArrayList<>());

    public FileStatusIterator(Configuration conf, String pathStr) throws IOException {
        super(conf);
        init(pathStr);
    }

    public FileStatusIterator(Configuration conf, Path f) throws IOException {
        this(conf, f.toString());
    }

    public FileStatusIterator(Configuration conf, String pathStr, boolean recursive) throws IOException {
        super(conf, recursive);
        init(pathStr);
    }

    public FileStatusIterator(Configuration conf, Path f, boolean recursive) throws IOException {
        this(conf, f.toString(), recursive);
    }

    /**
     * Initialize iterator
     *
     * @param pathStr path string
     * @throws IOException IO exception.
     */
    private void init(String pathStr) throws IOException {
        LOG.info("Initialize " + this.getClass().getSimpleName() + ", path string is [" + pathStr + "].");

        currentDirs.add(pathStr.endsWith("/") ? pathStr : pathStr + "/");

        try {
            nextPage();
        } catch (IOException e) {
            // The connection opened by the superclass is closed before rethrowing, since the
            // caller never gets an object to close.
            close();
            throw e;
        }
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
        // The head directory is listed again on every call, so this counts only the files not yet
        // served from it.
        int currentSubFilesNumber = currentSubFiles.size() - index;

        if (currentSubFilesNumber <= MAX_PAGE_SIZE) {
            if (isRecursive()) {
                // Subdirectories are added concurrently, so their order in the queue is not fixed.
                listSubDirs(currentPathStr)
                        .parallelStream().forEach(status -> currentDirs.add(status.getPath().toString()));
            }

            // The directory is dequeued only once all its remaining files fit; a larger directory
            // stays at the head for the next call.
            currentDirs.remove(0);

            statusBuffer.addAll(currentSubFiles.subList(index, currentSubFiles.size()));

            if (0 != index) {
                index = 0;
            }

            // Keeps taking directories until the buffer holds a full page or the queue is empty.
            // Recursion depth grows with the number of small directories in a row.
            if (statusBuffer.size() < MAX_PAGE_SIZE && !currentDirs.isEmpty()) {
                nextPage();
            }
        } else {
            // With MAX_PAGE_SIZE 100 and 250 files, the first call copies 0..99 and leaves index
            // at 100. The second copies 100..199. The third sees 50 remaining, takes the branch
            // above, copies 200..249 and resets index to 0.
            for (int end = index + MAX_PAGE_SIZE; index < end; index++) {
                statusBuffer.add(currentSubFiles.get(index));
            }
        }
    }

    /**
     * If there is next sub-file
     *
     * @return true if has or false
     */
    @Override
    public boolean hasNext() {
        return !statusBuffer.isEmpty() || !currentDirs.isEmpty();
    }

    /**
     * Get next sub-file.
     *
     * @return Sub-file
     * @throws IOException IO exception
     */
    @Override
    public FileStatus next() throws IOException {
        FileStatus result = statusBuffer.get(0);

        statusBuffer.remove(0);

        // Nothing is left to load, so no refill is attempted.
        if (statusBuffer.isEmpty() && currentDirs.isEmpty()) {
            return result;
        }

        if (statusBuffer.isEmpty()) {
            nextPage();
        }

        return result;
    }

    public static void main(String[] args) {
        Configuration configuration = Configs.getConf();
        configuration.addResource(Configs.HBASE_SITE_CONF_FILENAME);

        try (FileStatusIterator iterator = new FileStatusIterator(configuration, args[0])) {
            while (iterator.hasNext()) {
                FileStatus status = iterator.next();
                LOG.info(status.getPath().toString());
            }
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        }
    }

}
