/*
 * Holds the logical file name, the physical file name and an open input stream on the physical
 * file, for DFSDataInputStream to read from. The reading flag starts true and is cleared by that
 * stream's close; collection closes the stream if one is set.
 */
package com.privevik.ctdfs.core.fs.stream;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FSDataInputStream;

public class ReadHandle {
    private static final Log LOG = LogFactory.getLog(ReadHandle.class);
    private String fileName = null;
    /**
     * Starts true on creation; only setReading changes it.
     */
    private boolean isReading = true;

    /**
     * Physical file name.
     */
    private String physicalFileName = null;
    /**
     * Physical file stream.
     */
    private FSDataInputStream inputStream = null;
    /**
     * Create a Read Handle for fileName;
     *
     * @param fileName
     */
    public ReadHandle(String fileName, String physicalFileName, FSDataInputStream inputStream) {
        this.fileName = fileName;
        this.physicalFileName = physicalFileName;
        this.inputStream = inputStream;
        LOG.debug(Thread.currentThread().getId() + "--- new ReadHandle():" + physicalFileName);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getPhysicalFileName() {
        return physicalFileName;
    }

    public void setPhysicalFileName(String physicalFileName) {
        this.physicalFileName = physicalFileName;
    }

    public boolean isReading() {
        return isReading;
    }

    public void setReading(boolean isReading) {
        this.isReading = isReading;
    }

    public FSDataInputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(FSDataInputStream inputStream) {
        this.inputStream = inputStream;
    }

    public void finalize() {
        // Closes the physical stream on collection unless it was set to null, and only logs a
        // failure; DFSDataInputStream's close may already have closed the same stream.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                LOG.warn("Finalize : close inputStream failed:" + e.getMessage(), e);
            }
        }
    }
}
