/*
 * Writes one logical file into the physical file behind a WriteHandle, passing bytes straight to
 * the handle's output stream. Each write failure is recorded on the handle with setError before it
 * is rethrown, and writes after close are rejected. Closing finalizes a file not yet in NORMAL
 * state by setting its length from the physical offset, then closes the handle, and then creates
 * index records through the meta manager.
 */
package com.privevik.ctdfs.core.fs.stream;

import com.privevik.ctdfs.core.common.DFSConstants;
import com.privevik.ctdfs.core.common.DFSContext;
import com.privevik.ctdfs.core.common.DFSFileStatus;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.permission.FsPermission;

public class DFSDataOutputStream extends FSDataOutputStream {

    private static final Log LOG = LogFactory.getLog(DFSDataOutputStream.class);
    private final DFSContext dfsContext;
    private final WriteHandle writeHandle;
    private final DFSFileStatus fileStatus;
    private boolean isClosed = false;

    /**
     * @param fileStatus the logical file status.
     * @param stats  the statistics for this stream.
     */
    public DFSDataOutputStream(DFSFileStatus fileStatus, WriteHandle writeHandle, FileSystem.Statistics stats,
                               DFSContext dfsContext) throws IOException {
        // The superclass counts its own position from zero, so close reads the offset from the
        // handle's stream instead.
        super(writeHandle.getOutputStream(), stats);
        this.fileStatus = fileStatus;
        this.writeHandle = writeHandle;
        this.dfsContext = dfsContext;
    }

    public void setPermission(FsPermission permission){
        // Changes the logical file status that close later passes to createIndex.
        fileStatus.updatePermision(permission);
    }

    public void chown(String user, String group){
        fileStatus.chown(user, group);
    }

    @Override
    public void write(byte[] b) throws IOException {
        if (isClosed) {
            throw new IOException("Illegale state: stream is closed.");
        }

        try {
            super.write(b);
        } catch (IOException ex) {
            writeHandle.setError(ex);
            throw ex;
        }
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        // The same checks as write(byte[]): after close the pooled stream may hold another file.
        if (isClosed) {
            throw new IOException("Illegale state: stream is closed.");
        }
        try {
            super.write(b, off, len);
        } catch (IOException ex) {
            writeHandle.setError(ex);
            throw ex;
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (isClosed) {
            return;
        }
        try {
            if (DFSConstants.FileState.NORMAL != fileStatus.getFileState()) {
                // Example: physical offset 5000 with start index 3000 gives length 2000; hflush is
                // skipped when that length is zero.
                long fileLength = writeHandle.getOutputStream().getPos() - fileStatus.getStartIndex();
                fileStatus.setLength(fileLength);
                fileStatus.setFileState(DFSConstants.FileState.NORMAL);
                if (fileLength > 0) {
                    writeHandle.getOutputStream().hflush();
                }
            }
        } catch (IOException ex) {
            /** Mark the handle as failed so it is not returned to the pool, and index nothing. */
            writeHandle.setError(ex);
            throw ex;
        } finally {
            // Runs whether or not the update failed, after setError on failure, so the handle's
            // own close can see the error; createIndex below runs only when no exception escaped.
            writeHandle.close();
            isClosed = true;
        }

        /** Create index records. */
        dfsContext.getMetaManager().createIndex(fileStatus);
        isClosed = true;
    }

    @Override
    public void finalize() {
        try {
            // Closes a stream left unclosed when it is collected, logging any failure.
            close();
        } catch (IOException e) {
            LOG.warn("finalize exception:" + e.getMessage(), e);
        }
    }

}
