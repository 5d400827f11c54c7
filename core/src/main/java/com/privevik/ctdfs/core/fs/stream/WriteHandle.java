package com.privevik.ctdfs.core.fs.stream;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;

public interface WriteHandle extends AutoCloseable {
    /**
     * Get the physical file path.
     */
    Path getPhysicalFilePath();

    /**
     * Get the physical file output stream.
     */
    FSDataOutputStream getOutputStream();

    /**
     * Declared without throws, so try-with-resources needs no catch.
     */
    @Override
    void close();

    /**
     * A failed handle is destroyed on close, not pooled.
     */
    void setError(IOException error);
}
