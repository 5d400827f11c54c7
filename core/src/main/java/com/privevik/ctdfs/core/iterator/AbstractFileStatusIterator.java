package com.privevik.ctdfs.core.iterator;

import com.privevik.ctdfs.common.CtdfsContext;
import com.privevik.ctdfs.core.common.Constants;
import com.privevik.ctdfs.core.common.DFSConstants;
import com.privevik.ctdfs.core.common.DFSContext;
import com.privevik.ctdfs.core.common.DFSFileStatus;
import com.privevik.ctdfs.core.common.MetaManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;

/**
 * Base for iterators over the meta tables. Each instance opens its own HBase connection, and
 * close() releases it.
 */
public abstract class AbstractFileStatusIterator<T> implements Configurable, IClosableIterator<T> {

    private static final Log LOG = LogFactory.getLog(AbstractFileStatusIterator.class);

    protected static final int MAX_PAGE_SIZE;

    private static MetaManager defaultMetaManager = null;

    static {
        // Read once, when the class loads. A later change to the setting does not affect pages of
        // classes already loaded.
        MAX_PAGE_SIZE = CtdfsContext.iteratorPageSize();
        // If this lookup fails, the error is only logged and the field stays null. listSubDirs and
        // listSubFiles then throw NullPointerException when they call toFileStatus.
        try {
            defaultMetaManager = DFSContext.getDefaultContext().getMetaManager();
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    private Configuration conf = null;
    private Connection metaConn = null;

    private boolean recursive = true;

    protected AbstractFileStatusIterator(Configuration conf) throws IOException {
        init(conf);
    }

    protected AbstractFileStatusIterator(Configuration conf, boolean recursive) throws IOException {
        this.recursive = recursive;
        init(conf);
    }

    /**
     * Initialize iterator
     *
     * @param conf Configuration
     * @throws IOException IO Exception
     */
    private void init(Configuration conf) throws IOException {
        this.conf = conf;
        // Each iterator opens its own connection here, so every instance must be closed.
        metaConn = ConnectionFactory.createConnection(conf);
    }

    /**
     * Get default MetaManager
     *
     * @return Default MetaManager
     */
    protected static MetaManager getDefaultMetaManager() {
        return defaultMetaManager;
    }

    /**
     * Get connection of HBase
     *
     * @return Connection of HBase
     */
    protected Connection getMetaConn() {
        return metaConn;
    }

    /**
     * Judge whether recursive iterate sub-files or not
     *
     * @return {@code true} recursive iterate sub-files
     * {@code false} iterate only the subfiles of current directory
     */
    public boolean isRecursive() {
        return recursive;
    }

    /**
     * See {@link Configurable#getConf()}.
     *
     * @return Configuration
     */
    @Override
    public Configuration getConf() {
        return conf;
    }

    /**
     * See {@link Configurable#setConf(Configuration)}.
     *
     * @param conf Configuration.
     */
    @Override
    public void setConf(Configuration conf) {
        // Only the stored Configuration is replaced. The connection opened in init keeps the
        // configuration given at construction, while table names are resolved from this one.
        this.conf = conf;
    }

    /**
     * List all sub-directory status
     *
     * @param pathStr specified parent directory path of sub-directory
     * @return Collection of sub-directory status
     * @throws IOException IO exception
     */
    protected List<FileStatus> listSubDirs(String pathStr) throws IOException {
        List<FileStatus> fileStatusList = new ArrayList<>();

        Path path = new Path(pathStr);
        String childRowKeyPrefix = MetaManager.getChildRowKeyPrefix(path);

        try (ResultScanner resultScanner = scanByPrefix(DFSContext.getDirHTableName(conf), childRowKeyPrefix)) {
            for (Result result : resultScanner) {
                // Rows without the "s" column in the meta family are skipped.
                if (!result.containsColumn(DFSConstants.META_COLUMN_FAMILY_BYTES, Constants.META_STATUS.getBytes())) {
                    continue;
                }

                // A row keyed exactly by the prefix is skipped, so only rows strictly below it are
                // returned.
                if (childRowKeyPrefix.equals(new String(result.getRow()))) {
                    continue;
                }

                DFSFileStatus fileStatus = defaultMetaManager.toFileStatus(result, path);
                // Only NORMAL entries are returned. Any other state is dropped without notice.
                if (DFSConstants.FileState.NORMAL == fileStatus.getFileState()) {
                    fileStatusList.add(fileStatus);
                }
            }
        }

        return fileStatusList;
    }

    /**
     * List all sub-file status
     *
     * @param pathStr specified parent directory path of sub-files
     * @return Collection of sub-files status
     * @throws IOException IO exception
     */
    protected List<FileStatus> listSubFiles(String pathStr) throws IOException {
        List<FileStatus> fileStatusList = new ArrayList<>();

        String childRowKeyPrefix = MetaManager.getChildRowKeyPrefix(new Path(pathStr));

        try (ResultScanner resultScanner = scanByPrefix(DFSContext.getFileHTableName(conf), childRowKeyPrefix)) {
            for (Result result : resultScanner) {
                // Unlike listSubDirs, every row under the prefix is converted, with no column or
                // self-row check.
                DFSFileStatus fileStatus = defaultMetaManager.toFileStatus(result, new Path(pathStr));
                if (DFSConstants.FileState.NORMAL == fileStatus.getFileState()) {
                    fileStatusList.add(fileStatus);
                }
            }
        }

        return fileStatusList;
    }

    /**
     * Scan file collection via prefix filter
     *
     * @param tableName table name
     * @param prefix    filter prefix
     * @return Result scanner
     * @throws IOException IO Exception
     */
    private ResultScanner scanByPrefix(String tableName, String prefix) throws IOException {
        Table metaTable = metaConn.getTable(TableName.valueOf(tableName));

        Scan scan = new Scan();
        scan.addFamily(DFSConstants.META_COLUMN_FAMILY_BYTES);
        // getBytes() uses the platform default charset, so the prefix must encode the same way as
        // the stored row keys.
        scan.setRowPrefixFilter(prefix.getBytes());

        return metaTable.getScanner(scan);
    }

    /**
     * Subclasses call this to move the next batch of entries into their buffer.
     */
    protected abstract void nextPage() throws IOException;

    @Override
    public void close() throws IOException {
        if (null != metaConn) {
            metaConn.close();
        }
    }

}
