/*
 * Holds the state of one open file write: the logical name, the physical path, the HDFS output
 * stream, flags for writing and caching, and its creation time. Callers read and change these
 * through getters and setters; the stream is only closed here when the object is finalized.
 */
package com.privevik.ctdfs.common.trash;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FSDataOutputStream;

public class WriteHandle {
  private static final Log LOG = LogFactory.getLog(WriteHandle.class);

  private String fileName = null;

  private boolean isWriting = true;

  private String physicalFileName = null;

  private FSDataOutputStream outputStream = null;

  /**
   * Fixed at construction, so getLiveTime measures age since the handle was built, not since the
   * last write.
   */
  private final long createTime = System.currentTimeMillis();

  private boolean cached=true;

  /**
   * The stream is kept as given and not opened or checked here.
   */
  public WriteHandle(String fileName,String physicalFileName,FSDataOutputStream outputStream){
    this.fileName=fileName;
    this.physicalFileName=physicalFileName;
    this.outputStream=outputStream;
    LOG.info("--- new WriteHandle():"+physicalFileName);
  }

  public long getLiveTime() {
    return System.currentTimeMillis() - createTime;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public boolean isWriting() {
    return isWriting;
  }

  public synchronized void setWriting(boolean isWriting) {
    this.isWriting = isWriting;
  }

  public String getPhysicalFileName() {
    return physicalFileName;
  }

  public void setPhysicalFileName(String physicalFileName) {
    this.physicalFileName = physicalFileName;
  }

  public FSDataOutputStream getOutputStream() {
    return outputStream;
  }

  public void setOutputStream(FSDataOutputStream outputStream) {
    this.outputStream = outputStream;
  }

  public boolean isCached() {
    return cached;
  }

  public void setCached(boolean cached) {
    this.cached = cached;
  }

  /**
   * Runs when the garbage collector reclaims the handle; a close failure is logged as a warning
   * and not rethrown.
   */
  @Override public void finalize() {
    if(outputStream!=null){
      try {
        LOG.info("finalize:"+physicalFileName);
        outputStream.close();
      } catch (IOException e) {
        LOG.warn("Finalize : close outputStream failed:" + e.getMessage(), e);
      }
    }
  }
}
