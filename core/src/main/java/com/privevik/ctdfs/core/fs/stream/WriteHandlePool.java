/*
 * Pools open output streams on physical files, grouped by physical directory in a Guava cache
 * whose values are deques of idle handles. getWriteHandle takes an idle handle for a directory or
 * opens one, either appending to a closed, undersized file in that directory or creating a newly
 * named file. In PooledWriteHandle.close a handle returns itself to the front of its directory's
 * deque, unless the deque is full, it recorded an error, more than 100 seconds have passed or its
 * file is too large. Cache eviction, the periodic cleanUp, clean and close all destroy idle
 * handles by closing their streams.
 */
package com.privevik.ctdfs.core.fs.stream;

import com.privevik.ctdfs.common.CtdfsContext;
import com.privevik.ctdfs.common.utils.DateUtils;
import com.privevik.ctdfs.core.common.Constants;
import com.privevik.ctdfs.core.common.DFSConstants;
import com.privevik.ctdfs.core.common.DFSContext;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.io.IOException;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;

public class WriteHandlePool implements AutoCloseable{
    private static final Log LOG = LogFactory.getLog(WriteHandlePool.class);
    /**
     * The Physical file system.
     */
    private FileSystem physicalFS;
    /**
     * Size of the Pool.
     */
    private int size;
    /**
     * Time to expired.
     */
    private int expireTime;
    /**
     * Number of the concurrent.
     */
    private int concurrencylevel;
    /**
     * Maximum size of a physical file.
     */
    private long maxPhysicalFileSize;

    /**
     * Pool of WriteHandle.
     */
    private Cache<Path, Deque<PooledWriteHandle>> writeHandlePoolCache;
    /**
     * File number for the thread;
     */
    private ThreadLocal<AtomicInteger> threadLocalFileNo = new ThreadLocal<>();
    /**
     * Monitor idle handles.
     */
    private Timer handleChecker = new Timer(true);

    public WriteHandlePool(FileSystem fs, Configuration conf) {
        physicalFS = fs;
        // size limits both the number of cached directories and the idle handles per directory.
        // expireTime is in minutes. maxPhysicalFileSize defaults to 1 GiB, and a value of 0 or less
        // drops the size checks.
        size = conf.getInt(DFSConstants.FILERELATION_SIZE, DFSConstants.FILERELATION_SIZE_DEFAULT);
        expireTime = conf.getInt(DFSConstants.FILERELATION_EXPIRETIME, DFSConstants.FILERELATION_EXPIRETIME_DEFAULT);
        concurrencylevel = conf.getInt(DFSConstants.DFS_FILEREL_CONCURRENCYLEVEL, DFSConstants.DFS_FILEREL_CONCURRENCYLEVEL_DEFAULT);
        maxPhysicalFileSize = conf.getLong(DFSConstants.CONF_DFS_PHYSICAL_FILE_SIZE, DFSConstants.DEFAULT_DFS_PHYSICAL_FILE_SIZE);

        // At most size directories are cached, and an entry expires after expireTime minutes
        // without access. The removal listener is a field initializer, so it is already set here,
        // and it closes the idle handles of each removed directory.
        writeHandlePoolCache = CacheBuilder.newBuilder().maximumSize(size).expireAfterAccess(expireTime, TimeUnit
                        .MINUTES)
                .concurrencyLevel(concurrencylevel).removalListener(writeHandleCacheRemovalListener).build();

        // Loader for a directory seen for the first time; it returns an empty concurrent deque and
        // must be set before any cache get.
        valueLoader = new Callable<Deque<PooledWriteHandle>>() {
            @Override
            public Deque<PooledWriteHandle> call() {
                return new ConcurrentLinkedDeque<PooledWriteHandle>();
            }
        };
        // start monitor thread
        handleChecker.schedule(new TimerTask() {
            @Override
            public void run() {
                if (null != writeHandlePoolCache) {
                    LOG.info("Clean up write handle pool.");
                    // The timer thread is a daemon; starting at once and then at each configured
                    // interval, cleanUp performs the cache's pending expiry, which runs the
                    // removal listener for expired directories.
                    writeHandlePoolCache.cleanUp();
                }
            }
        }, 0, CtdfsContext.wHandlePoolCleanUpIntervalMs());
    }

    public WriteHandle getWriteHandle(Path physicalDir) throws IOException {
        try {
            Queue<PooledWriteHandle> queue = writeHandlePoolCache.get(physicalDir, valueLoader);
            // poll takes from the head and close returns handles with offerFirst, so the most
            // recently returned handle is reused first.
            WriteHandle handle = queue.poll();
            if (handle == null) {
                // Creation is serialized per directory, but each caller that found the deque empty
                // still opens its own handle.
                synchronized (queue) {
                    handle = newWriteHandle(physicalDir);
                }
            }
            return handle;
        }
        catch (ExecutionException e) {
            LOG.error("get write handle error:", e);
            throw new IOException("get write handle error", e);
        }
    }

    /**
     * Create an new WriteHandle.
     *
     * @param physicalDir
     */
    private WriteHandle newWriteHandle(Path physicalDir) throws IOException, ExecutionException {
        /**
         *  Append to an existing physical file if possible, otherwise create a new one.
         */
        FileStatus[] fileStatuss = physicalFS.listStatus(physicalDir);
        WriteHandle writeHandle = null;
        // A file qualifies if it is not a directory, is under maxPhysicalFileSize (any size when
        // that is 0 or less) and is reported closed; the cast requires physicalFS to be a
        // DistributedFileSystem. A failed append is logged and the next file is tried, and the
        // first success is used.
        if (fileStatuss != null && fileStatuss.length > 0) {
            for (FileStatus fileStatus : fileStatuss) {
                if (!fileStatus.isDirectory() &&
                        (maxPhysicalFileSize <= 0 || fileStatus.getLen() < maxPhysicalFileSize) &&
                        ((DistributedFileSystem) physicalFS).isFileClosed(fileStatus.getPath())) {
                    try {
                        FSDataOutputStream outputStream = physicalFS.append(fileStatus.getPath());
                        Path physicalFile = fileStatus.getPath();
                        writeHandle = new PooledWriteHandle(physicalFile, outputStream);
                        break;
                    } catch (Exception e) {
                        LOG.warn("Try to append file failed:" + e.getMessage());
                    }
                }
            }
        }

        if (writeHandle == null) {
            Path physicalFile = newPhysicalFileName(physicalDir);
            // Overwrite is false, so create fails rather than replace an existing file of the same
            // name.
            FSDataOutputStream outputStream = physicalFS.create(physicalFile, false);
            LOG.info("Create physical file [" + physicalFile.toString() + "].");
            writeHandle = new PooledWriteHandle(physicalFile, outputStream);
        }
        return writeHandle;
    }

    /**
     * Create a new physical file name.
     */
    private Path newPhysicalFileName(Path path) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        // The name is the data file prefix followed by IP, process id, thread id, per-thread
        // counter and timestamp, separated by dots.
        stringBuilder.append(Constants.DATA_FILE_PREFIX);
        stringBuilder.append(DFSContext.getIP());
        stringBuilder.append(".");
        stringBuilder.append(DFSContext.getPID());
        stringBuilder.append(".");
        stringBuilder.append(Long.toString(Thread.currentThread().getId()));
        stringBuilder.append(".");
        stringBuilder.append(nextFileNo());
        stringBuilder.append(".");
        stringBuilder.append(DateUtils.getYYYMMDDHHMISS());

        return new Path(path, stringBuilder.toString());
    }

    /**
     * Get the next number of physical file.
     */
    private int nextFileNo() {
        AtomicInteger no = threadLocalFileNo.get();
        if (no == null) {
            no = new AtomicInteger(0);
            threadLocalFileNo.set(no);
        }
        // Values run 1 through 100000 per thread: at 99999 the next result is 100000, and once the
        // counter is above 99999 it is reset, so the next result is 1.
        if (no.get() > 99999) {
            no.set(0);
        }
        return no.incrementAndGet();
    }

    RemovalListener<Path, Queue<PooledWriteHandle>> writeHandleCacheRemovalListener = new RemovalListener<Path, Queue<PooledWriteHandle>>() {
        public void onRemoval(RemovalNotification<Path, Queue<PooledWriteHandle>> removal) {
            // Destroys every idle handle of a directory removed by size, expiry or invalidation.
            // Handles borrowed at that moment are not in the deque, and their close later loads a
            // fresh deque.
            Queue<PooledWriteHandle> queue = removal.getValue();
            if (queue == null || queue.isEmpty()) {
                return;
            }

            for (PooledWriteHandle writeHandle : queue) {
                writeHandle.destroy();
            }
        }
    };

    private Callable<Deque<PooledWriteHandle>> valueLoader;

    @Override
    public void close() {
        LOG.info("Close write handle pool.");
        if (null != writeHandlePoolCache) {
            // invalidateAll runs the removal listener for each directory, closing idle streams;
            // cancelling the timer stops further cleanUp runs.
            writeHandlePoolCache.invalidateAll();
        }
        if (null != handleChecker) {
            handleChecker.cancel();
        }
    }

    /**
     * 获得当前池的缓存队列大小 用于资源监控 方便调优
     * @return 池的缓存队列大小
     */
    public long size() {
        Collection<Deque<PooledWriteHandle>> queues = writeHandlePoolCache.asMap().values();
        // Counts idle handles only, since borrowed ones are not in any deque; the local size
        // shadows the pool-size field.
        int size = 0;
        for (Deque<PooledWriteHandle> queue : queues) {
            size += queue.size();
        }
        return size;
    }

    /**
     * 清理当前池缓存中的过期对象
     */
    public synchronized void clean() {
        ConcurrentMap<Path, Deque<PooledWriteHandle>> map = writeHandlePoolCache.asMap();
        // Idle limit in milliseconds: expireTime 10 gives 600000, and 0 or less falls back to 5
        // minutes.
        long ex = expireTime > 0 ? expireTime : 5;  //默认值5*60秒
        ex = ex * 60 * 1000;
        long now = System.currentTimeMillis();
        for (Queue<PooledWriteHandle> value : map.values()) {
            // Iterates over a copy; remove returns false for a handle another thread has polled
            // meanwhile, so only handles still in the deque are destroyed.
            LinkedList<PooledWriteHandle> linkedList = new LinkedList<>(value);
            Iterator<PooledWriteHandle> iterator = linkedList.iterator();
            while (iterator.hasNext()) {
                PooledWriteHandle h = iterator.next();
                if (now - h.getTimeStamp() > ex) {
                    if (value.remove(h)) {
                        h.destroy();
                    }
                }
            }
        }
    }

    /**
     * An inner class, so it can reach the pool's cache, loader, size and file-size limit when it
     * returns itself.
     */
    public class PooledWriteHandle implements WriteHandle {
        private Path physicalFilePath = null;
        private FSDataOutputStream outputStream = null;
        private IOException error;
        private long timestamp;

        public PooledWriteHandle(Path physicalFilePath,
                                 FSDataOutputStream outputStream) {
            this.physicalFilePath = physicalFilePath;
            this.outputStream = outputStream;
            // Set at creation and again on each return to the pool; the 100-second check in close
            // and the idle check in clean both measure from it.
            this.timestamp = System.currentTimeMillis();
        }

        public long getTimeStamp() {
            return timestamp;
        }

        @Override
        public Path getPhysicalFilePath() {
            return physicalFilePath;
        }

        @Override
        public FSDataOutputStream getOutputStream() {
            return outputStream;
        }

        private void destroy() {
            // Only closes the stream; it does not touch any deque.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    LOG.warn("Finalize : close outputStream failed:" + e.getMessage(), e);
                }
            }
        }

        @Override
        /**
         * Return the handle to the pool.
         */
        public void close() {
            // The key is the physical file's parent, the directory the handle was opened in, so
            // the handle returns to the deque it came from, or to a new one if that entry was
            // removed.
            Path path = getPhysicalFilePath().getParent();
            Deque<PooledWriteHandle> queue;
            try {
                queue = writeHandlePoolCache.get(path, valueLoader);
            } catch (ExecutionException e) {
                LOG.error("return write handle error:" + e.getMessage(), e);
                LOG.info("CLOSE_BY_QUEUE_EXCEPTION[" + e.getMessage() + "] :" + physicalFilePath);
                destroy();
                return;
            }
            // Checks run in order: full queue, recorded error, more than 100000 ms (100 s) since
            // creation or last return, then physical file past maxPhysicalFileSize.
            if (queue.size() >= size) {
                LOG.info("CLOSE_OF_FULL_QUEUE :" + physicalFilePath);
                destroy();
            } else if (error != null) {
                LOG.info("CLOSE_BY_EXCEPTION[" + error.getMessage() + "] :" + physicalFilePath);
                destroy();
            } else if (System.currentTimeMillis() - timestamp > 100000) {
                LOG.info("CLOSE_OF_100s :" + physicalFilePath);
                destroy();
            } else {
                try {
                    if (maxPhysicalFileSize > 0 && outputStream.getPos() > maxPhysicalFileSize) {
                        LOG.info("CLOSE_OF_FULL_SIZE:" + physicalFilePath);
                        destroy();
                        return;
                    }
                } catch (IOException e) {
                    // A failing getPos destroys the handle instead of pooling it.
                    destroy();
                    return;
                }
                // Refreshes the timestamp and pushes the handle to the head, where the next
                // getWriteHandle poll finds it.
                timestamp = System.currentTimeMillis();
                queue.offerFirst(this);
            }
        }

        public void finalize() {
            destroy();
        }

        @Override
        public void setError(IOException ex) {
            // The error is never cleared, so the next close destroys this handle instead of
            // pooling it.
            error = ex;
        }
    }
}
