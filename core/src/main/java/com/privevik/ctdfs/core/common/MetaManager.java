/*
 * Keeps file-system metadata in two HBase tables, one for directory rows and one for file rows,
 * and maps each path to a row key so that all children of a directory share one key prefix.
 * Lookups, listings and glob searches read rows through IHBaseClient and turn them into
 * DFSFileStatus objects, while writes turn a status back into a column map. Both conversions
 * translate the data file name between absolute form and a form relative to the mount directory
 * held in mountInfoMap. Recursive rename, copy and delete first collect every subdirectory
 * breadth-first, then work on the file and directory rows in a fixed order.
 */
package com.privevik.ctdfs.core.common;

import com.privevik.ctdfs.core.fs.meta.IHBaseClient;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Queue;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.MD5Hash;

/**
TODO 将Path相对路径和绝对路径在此进行转换：绝对路径相对于MetaManager是不可见的，要对调用MetaManager层面透明
*/
public class MetaManager {
	private static final Log LOG = LogFactory.getLog(MetaManager.class);
	private DFSContext dfsContext;
	private IHBaseClient hbaseClient;
	/**
	 * Table names are read once from the context; each write picks FILE_TABLE_NAME or
	 * DIR_TABLE_NAME by DFSFileStatus.isFile.
	 */
	private String DIR_TABLE_NAME;
	private String FILE_TABLE_NAME;
	/**
	 * Maps a mount point to its directory; a mount point without an entry gives a null directory,
	 * and getAbsolutePath and getRelativePath then throw NullPointerException once they use it.
	 */
	private Map<String, String> mountInfoMap;

	/**
	 * Takes the HBase client, both table names and the current mount map from the context, and
	 * logs the time this took in milliseconds.
	 */
	public MetaManager(DFSContext dfsContext) throws IOException {
		long start = System.currentTimeMillis();
		this.dfsContext = dfsContext;
		hbaseClient = dfsContext.getHbaseClient();
		DIR_TABLE_NAME = dfsContext.getDirHTableName();
		FILE_TABLE_NAME = dfsContext.getFileHTableName();
		mountInfoMap = dfsContext.getMountManager().getMountInfo();
		LOG.info("init() cost:" + (System.currentTimeMillis() - start) + "ms");
	}

	/**
	 * Adds a mapping only when the mount point is absent, so an existing directory for that point
	 * is never overwritten.
	 */
	void addMountInfo(String mountPoint, String hdfsDir) {
		if (!mountInfoMap.containsKey(mountPoint)) {
			mountInfoMap.put(mountPoint, hdfsDir);
		}
	}

	void removeMountInfo(String mountPoint) {
		if (mountInfoMap.containsKey(mountPoint)) {
			mountInfoMap.remove(mountPoint);
		}
	}

	/**
	 * Replaces the reference with whatever map the MountManager returns now; later path
	 * conversions use that map.
	 */
	void refreshMountInfo() throws IOException {
		mountInfoMap = dfsContext.getMountManager().getMountInfo();
	}

	/**
	 * Prefixes the mount directory with Path(parent, child) only when the path string does not
	 * already start with it, so a path that already carries the directory comes back unchanged.
	 */
	public Path getAbsolutePath(Path path, String mountPoint) {
		String mountDir = mountInfoMap.get(mountPoint);
		if (!path.toString().startsWith(mountDir)) {
			path = new Path(mountDir, path);
		}
		return path;
	}

	public Path getRelativePath(Path path, String mountPoint) {
		LOG.info("Get relative path, input path is [" + path.toString() + "], mount point is [" + mountPoint + "].");
		// Paths whose string does not start with the mount point are returned unchanged; note the
		// test uses the mount point key, while the cut below uses the length of the mapped
		// directory.
		if (path.toString().startsWith(mountPoint)) {
			String mountDir = mountInfoMap.get(mountPoint);
			// For a mount directory of 8 characters such as /data/m1 and the string
			// /data/m1/f.dat, the substring is /f.dat and the result is re-rooted at "/" as
			// /f.dat.
			Path resultPath = new Path("/", path.toString().substring(mountDir.length()));
			LOG.info("Relative path is [" + resultPath.toString() + "].");
			return resultPath;
		} else {
			return path;
		}
	}

	public static String getRowKey(DFSFileStatus fileStatus) {
		return getRowKey(fileStatus.getPath());
	}

	/**
	 * Row key is the MD5 hex of the parent path string followed by the plain name, e.g. /a/b/c
	 * gives md5hex("/a/b") + "c", so every entry of one directory shares the prefix
	 * getChildRowKeyPrefix returns for it. The root has no parent, so it hashes its own path with
	 * "/" appended, which is exactly what getChildRowKeyPrefix yields for the root; the root's row
	 * key therefore equals its child prefix, and scans under the root skip that key.
	 */
	public static String getRowKey(Path path) {
		if (path.isRoot()) {
			return MD5Hash.getMD5AsHex(Bytes.toBytes(new Path(path.toString() + "/").toString()));
		} else {
			return MD5Hash.getMD5AsHex(Bytes.toBytes(path.getParent().toString())) + path.getName();
		}
	}

	/**
	 * MD5 hex has a fixed 32-character length, so children of /a/b have keys md5hex("/a/b") + name
	 * while grandchildren start with a different hash; a prefix scan on this value finds direct
	 * children only.
	 */
	public static String getChildRowKeyPrefix(Path dir) {
		if (dir.isRoot()) {
			return MD5Hash.getMD5AsHex(Bytes.toBytes(new Path(dir.toString() + "/").toString()));
		} else {
			return MD5Hash.getMD5AsHex(Bytes.toBytes(dir.toString()));
		}
	}

	public static String getChildRowKeyPrefix(String uri) {
		return getChildRowKeyPrefix(new Path(uri));
	}

	/**
	 * Turns a child row key back into a path by swapping the parent's hash prefix for the parent
	 * path and a slash, e.g. md5hex("/a") + "f" with parent /a becomes /a/f.
	 */
	public static String toPath(String rowKey, String parent) {
		return rowKey.replace(getChildRowKeyPrefix(new Path(parent)), (new Path(parent).toString() + "/"));
	}

	/**
	 * Directories get two rows: a marker at the directory's child prefix holding only META_MD5
	 * with the path, and the status row at the directory's own key. The marker key equals the
	 * child prefix, which listSubDirs and isDirEmpty skip. The status row is written through
	 * checkAndPut conditioned on META_STATUS with a null expected value.
	 */
	public void createIndex(DFSFileStatus fileStatus) throws IOException {
		LOG.info("Create meta data record, file status is [" + fileStatus.toString() + "].");
		String tableName = fileStatus.isFile() ? FILE_TABLE_NAME : DIR_TABLE_NAME;
		if (DIR_TABLE_NAME.equals(tableName)) {
			Map<String, String> md5 = Maps.newHashMap();
			md5.put(Constants.META_MD5, fileStatus.getPath().toString());
			hbaseClient.put(tableName, getChildRowKeyPrefix(fileStatus.getPath()), md5);
		}
		hbaseClient.checkAndPut(tableName, getRowKey(fileStatus), toMap(fileStatus), Constants.META_STATUS, null);
	}

	/**
	 * Rewrites the whole column map through checkAndPut conditioned on META_CTIME equal to the
	 * status's own modification time as a string; a failure is rethrown as an IOException whose
	 * message starts with "updateMeta failed:" and keeps the cause.
	 */
	public void updateIndex(DFSFileStatus fileStatus) throws IOException {
		String tableName = fileStatus.isFile() ? FILE_TABLE_NAME : DIR_TABLE_NAME;
		Map<String, String> dataMap = toMap(fileStatus);
		String rowKey = getRowKey(fileStatus);
		try {
			hbaseClient.checkAndPut(tableName, rowKey, dataMap, Constants.META_CTIME, String.valueOf(fileStatus.getModificationTime()));
		} catch (IOException e) {
			throw new IOException("updateMeta failed:" + e.getMessage(), e);
		}
	}

	// 递归对目录下的子目录、文件进行重命名，在系统中没有单独的目录index区？
	public void renameDir(Path srcDir, Path targetDir) throws IOException {
		// Collects the full subdirectory set breadth-first into a TreeMap keyed by path string;
		// sorted order puts every parent before its children, because a parent's string is a
		// prefix of each child's. Step one writes new directory rows in that order, step two moves
		// each directory's file rows, and step three deletes the old directory rows children
		// first. Paths are mapped by replacing the srcDir string with targetDir, e.g. /a/x/f with
		// /a to /b becomes /b/x/f.
		Map<String, DFSFileStatus> dirMap = Maps.newTreeMap();
		dirMap.put(srcDir.toString(), getDir(srcDir));
		Queue<Path> queue = new LinkedList<Path>();
		queue.add(srcDir);

		// 列出所有子目录
		while (!queue.isEmpty()) {
			Path path = queue.poll();
			List<DFSFileStatus> subDirs = listSubDirs(path);
			for (DFSFileStatus subDir : subDirs){
				queue.add(subDir.getPath());
				dirMap.put(subDir.getPath().toString(), subDir);
			}
		}

		Queue<DFSFileStatus> queue1 = new LinkedList<DFSFileStatus>();
		Queue<DFSFileStatus> queue2 = new LinkedList<DFSFileStatus>();
		Queue<DFSFileStatus> queue3 = new LinkedList<DFSFileStatus>();

		// mkdir all dirs
		for (String path : dirMap.keySet()) {
			queue1.add(dirMap.get(path));
			queue2.add(dirMap.get(path));
			queue3.add(dirMap.get(path));
		}

		while (!queue1.isEmpty()) {
			DFSFileStatus dir = queue1.poll();
			Path oldPath = dir.getPath();
			// createIndex reads the path from the status, so the path is swapped to the target for
			// the write and restored afterwards; queue2 and queue3 hold the same objects and need
			// the old path.
			String newDir = dir.getPath().toString().replace(srcDir.toString(), targetDir.toString());
			dir.setPath(new Path(newDir));
			createIndex(dir);
			dir.setPath(oldPath);
			System.out.println("mkdir[" + newDir + "]");
		}

		// rename all files
		try (HTableInterface htable = ((HConnection) hbaseClient.getConnection()).getTable(FILE_TABLE_NAME)) {
			while (!queue2.isEmpty()) {
				DFSFileStatus dir = queue2.poll();
				List<DFSFileStatus> subFiles = listSubFiles(dir.getPath());
				List<Put> puts = new ArrayList<>();
				List<Delete> deletes = new ArrayList<>();
				for (DFSFileStatus fileStatus : subFiles) {
					String newFile = fileStatus.getPath().toString().replace(srcDir.toString(), targetDir.toString());
					System.out.println("[rename file]" + fileStatus.getPath() + " to " + newFile);
					Map<String, String> fileMap = toMap(fileStatus);
					// The moved row gets the current time as ctime, so the source modification
					// time is not carried over.
					fileMap.put(Constants.META_CTIME, String.valueOf(System.currentTimeMillis()));
					// Each put holds the full column map under the new key, and a matching delete
					// removes the old key; puts are sent before deletes in every batch, so an
					// interrupted batch leaves rows under both keys rather than under neither.
					Put put = new Put(Bytes.toBytes(getRowKey(new Path(newFile))));
					for (Map.Entry<String, String> entry : fileMap.entrySet()) {
						put.add(DFSConstants.META_COLUMN_FAMILY_BYTES, Bytes.toBytes(entry.getKey()),
								Bytes.toBytes(entry.getValue()));
					}
					Delete delete = new Delete(Bytes.toBytes(getRowKey(fileStatus.getPath())));
					deletes.add(delete);
					puts.add(put);

					// A batch goes out once it exceeds 100 deletes, i.e. at 101 entries; whatever
					// remains for the directory is sent after the loop, even when the lists are
					// empty.
					if (deletes.size() > 100) {
						htable.put(puts);
						htable.delete(deletes);
						puts.clear();
						deletes.clear();
					}
				}
				htable.put(puts);
				htable.delete(deletes);
				puts.clear();
				deletes.clear();
			}

			// flushCommits pushes any writes the table handle still buffers before
			// try-with-resources closes it.
			htable.flushCommits();
		}

		// delete all dirs
		Collections.reverse((LinkedList) queue3);
		while (!queue3.isEmpty()) {
			DFSFileStatus dir = queue3.poll();
			hbaseClient.deleteRow(DIR_TABLE_NAME, getRowKey(dir.getPath()));
			System.out.println("rmr [" + dir.getPath() + "]");
		}
	}

	//递归复制目录下的子目录、文件
	public void copyDir(Path srcDir, Path targetDir, String owner, String group) throws IOException {
		// TODO 需要更新子目录及文件的属主属组？
		Map<String, DFSFileStatus> dirMap = Maps.newTreeMap();
		// Uses the same collection and directory step as renameDir, but source rows stay in place
		// and file rows are only added under the target keys, each with the current time as ctime.
		dirMap.put(srcDir.toString(), getDir(srcDir));
		Queue<Path> queue = new LinkedList<Path>();
		queue.add(srcDir);

		// 列出所有子目录
		while (!queue.isEmpty()) {
			Path path = queue.poll();
			List<DFSFileStatus> subDirs = listSubDirs(path);
			for (DFSFileStatus subDir : subDirs){
				queue.add(subDir.getPath());
				dirMap.put(subDir.getPath().toString(), subDir);
			}
		}

		Queue<DFSFileStatus> queue1 = new LinkedList<DFSFileStatus>();
		Queue<DFSFileStatus> queue2 = new LinkedList<DFSFileStatus>();

		// mkdir all dirs
		for (String path : dirMap.keySet()) {
			queue1.add(dirMap.get(path));
			queue2.add(dirMap.get(path));
		}

		while (!queue1.isEmpty()) {
			DFSFileStatus dir = queue1.poll();
			Path oldPath = dir.getPath();
			String newDir = dir.getPath().toString().replace(srcDir.toString(), targetDir.toString());
			dir.setPath(new Path(newDir));
			createIndex(dir);
			dir.setPath(oldPath);
		}

		// copy all files
		try (HTableInterface htable = ((HConnection) hbaseClient.getConnection()).getTable(FILE_TABLE_NAME)) {
			while (!queue2.isEmpty()) {
				DFSFileStatus dir = queue2.poll();
				List<DFSFileStatus> subFiles = listSubFiles(dir.getPath());
				List<Put> puts = new ArrayList<>();
				for (DFSFileStatus file: subFiles) {
					String newFile = file.getPath().toString().replace(srcDir.toString(), targetDir.toString());
					Map<String, String> fileMap = toMap(file);
					fileMap.put(Constants.META_CTIME, String.valueOf(System.currentTimeMillis()));
					Put put = new Put(Bytes.toBytes(getRowKey(new Path(newFile))));
					for (Map.Entry<String, String> entry : fileMap.entrySet()) {
						put.add(DFSConstants.META_COLUMN_FAMILY_BYTES, Bytes.toBytes(entry.getKey()),
								Bytes.toBytes(entry.getValue()));
					}
					puts.add(put);

					// Puts go out at 101 per batch, and whatever remains for each directory is
					// sent after the loop.
					if (puts.size() > 100) {
						htable.put(puts);
						puts.clear();
					}
				}
				htable.put(puts);
				puts.clear();
			}

			htable.flushCommits();
		}
	}

	/**
	 * Removes only the file-table row, without looking at META_STATUS or any directory row.
	 */
	public void deleteFile(Path file) throws IOException {
		hbaseClient.deleteRow(FILE_TABLE_NAME, getRowKey(file));
	}

	// 递归删除目录
	public void deleteDir(Path dirPath) throws IOException {
		// Collects all subdirectories as the other recursive operations do, then deletes every
		// file row of each directory before deleting the directory rows, which go in sorted order,
		// parents first.
		Map<String, DFSFileStatus> dirMap = Maps.newTreeMap();
		dirMap.put(dirPath.toString(), getDir(dirPath));
		Queue<Path> queue = new LinkedList<Path>();
		queue.add(dirPath);

		while (!queue.isEmpty()) {
			Path path = queue.poll();
			List<DFSFileStatus> subDirs = listSubDirs(path);
			for (DFSFileStatus subDir : subDirs) {
				queue.add(subDir.getPath());
				dirMap.put(subDir.getPath().toString(), subDir);
			}
		}

		Queue<DFSFileStatus> queue1 = new LinkedList<DFSFileStatus>();
		Queue<DFSFileStatus> queue2 = new LinkedList<DFSFileStatus>();

		for (String path : dirMap.keySet()) {
			queue1.add(dirMap.get(path));
			queue2.add(dirMap.get(path));
		}

		// delete all files
		while (!queue1.isEmpty()) {
			DFSFileStatus dir = queue1.poll();
			List<DFSFileStatus> subFiles = listSubFiles(dir.getPath());
			List<Delete> deletes = new ArrayList<>();
			for (DFSFileStatus file: subFiles) {
				Delete delete = new Delete(Bytes.toBytes(getRowKey(file.getPath())));
				deletes.add(delete);

				// A batch goes out once it exceeds 200 deletes (at 201), each send through its own
				// table handle that try-with-resources opens and closes.
				if (deletes.size() > 200) {
					try (HTableInterface htable =
								 ((HConnection) hbaseClient.getConnection()).getTable(FILE_TABLE_NAME)) {
						htable.delete(deletes);
						deletes.clear();
					}
				}
			}
			try (HTableInterface htable = ((HConnection) hbaseClient.getConnection()).getTable(FILE_TABLE_NAME)) {
				htable.delete(deletes);
				deletes.clear();
			}
		}

		// delete all dirs
		while (!queue2.isEmpty()) {
			DFSFileStatus dir = queue2.poll();
			hbaseClient.deleteRow(DIR_TABLE_NAME, getRowKey(dir.getPath()));
		}
	}

	/**
	 * Checks only that a row exists, first in the directory table and then in the file table;
	 * unlike get, rows whose META_STATUS is not NORMAL still count.
	 */
	public boolean exists(Path path) throws IOException {
		boolean flag = hbaseClient.exists(DIR_TABLE_NAME, getRowKey(path));
		if (!flag) {
			flag = hbaseClient.exists(FILE_TABLE_NAME, getRowKey(path));
		}
		return flag;
	}

	/**
	 * A directory row wins when both tables hold a NORMAL row for the path; null means neither
	 * does.
	 */
	public DFSFileStatus get(Path path) throws IOException {
		DFSFileStatus fileStatus = getDir(path);
		if (fileStatus != null) {
			return fileStatus;
		}
		fileStatus = getFile(path);
		return fileStatus;
	}

	/**
	 * Returns null when the row is absent, empty or not NORMAL. Rows do not hold the path, since
	 * toMap writes no META_URI, so the requested path is put into the map before conversion.
	 */
	public DFSFileStatus getDir(Path dir) throws IOException {
		Map<String, String> dataMap = hbaseClient.get(DIR_TABLE_NAME, getRowKey(dir));

		if (dataMap != null && !dataMap.isEmpty()
				&& DFSConstants.FileState.NORMAL.toString().equals(dataMap.get(Constants.META_STATUS))) {
			dataMap.put(Constants.META_URI, dir.toString());
			return toFileStatus(dataMap);
		}
		return null;
	}

	/**
	 * Same checks as getDir, against the file table.
	 */
	public DFSFileStatus getFile(Path file) throws IOException {
		Map<String, String> dataMap = hbaseClient.get(FILE_TABLE_NAME, getRowKey(file));

		if (dataMap != null && !dataMap.isEmpty()
				&& DFSConstants.FileState.NORMAL.toString().equals(dataMap.get(Constants.META_STATUS))) {
			dataMap.put(Constants.META_URI, file.toString());
			return toFileStatus(dataMap);
		}
		return null;
	}

	/**
	 * Directories come first in the list, then files; both list methods already drop entries that
	 * are not NORMAL.
	 */
	public List<DFSFileStatus> listChildren(Path dir) throws IOException {
		List<DFSFileStatus> fileStatusList = new ArrayList<>();
		fileStatusList.addAll(listSubDirs(dir));
		fileStatusList.addAll(listSubFiles(dir));
		return fileStatusList;
	}

	/**
	 * Breadth-first walk that returns every descendant directory path as a string, excluding root
	 * itself, sorted lexicographically at the end.
	 */
	public List<String> listChildDirsRecursively(Path root) throws IOException {
		List<String> resultList = new ArrayList<>();
		Queue<Path> queue = new LinkedList<Path>();
		queue.add(root);
		while (!queue.isEmpty()) {
			Path path = queue.poll();
			List<DFSFileStatus> subDirs = listSubDirs(path);
			for (DFSFileStatus subDir : subDirs) {
				queue.add(subDir.getPath());
				resultList.add(subDir.getPath().toString());
			}
		}
		Collections.sort(resultList);
		return resultList;
	}

	/**
	 * Scans both tables by the directory's child prefix and returns false at the first row whose
	 * META_STATUS is NORMAL; children in other states do not make the directory non-empty.
	 */
	public boolean isDirEmpty(Path dir) throws IOException {
		String childRowKeyPrefix = getChildRowKeyPrefix(dir);
		// The key equal to the prefix is also where createIndex puts a directory's marker row, so
		// the check below skips it too.
		ResultScanner resultScanner = hbaseClient.scanByPrefix(DIR_TABLE_NAME, childRowKeyPrefix);
		try {
			for (Iterator<Result> iterator = resultScanner.iterator(); iterator.hasNext(); ) {
				Result result = iterator.next();
				// 通过获取是否存在state（目录有效性）列判断目录是否为空
				// The root's own row shares its child prefix and does not count.
				if (!childRowKeyPrefix.equals(new String(result.getRow()))
						&& result.containsColumn(DFSConstants.META_COLUMN_FAMILY_BYTES, Constants.META_STATUS.getBytes())
						&& DFSConstants.FileState.NORMAL.name().equals(new String(
						result.getColumnLatest(DFSConstants.META_COLUMN_FAMILY_BYTES, Constants.META_STATUS.getBytes()).getValue()))) {
					return false;
				}
			}
		} finally {
			resultScanner.close();
		}

		// File keys always have a name after the prefix, so no key exclusion is needed in this
		// scan.
		resultScanner = hbaseClient.scanByPrefix(FILE_TABLE_NAME, childRowKeyPrefix);
		try {
			for (Iterator<Result> iterator = resultScanner.iterator(); iterator.hasNext(); ) {
				Result result = iterator.next();
				// 通过获取是否存在state（文件有效性）列判断目录是否为空
				if (result.containsColumn(DFSConstants.META_COLUMN_FAMILY_BYTES, Constants.META_STATUS.getBytes())
						&& DFSConstants.FileState.NORMAL.name().equals(new String(
						result.getColumnLatest(DFSConstants.META_COLUMN_FAMILY_BYTES, Constants.META_STATUS.getBytes()).getValue()))) {
					return false;
				}
			}
		} finally {
			resultScanner.close();
		}

		return true;
	}

	//返回绝对路径（包含len,时间，地址等信息）
	public DFSFileStatus toFileStatus(Result result, Path parent) throws IOException {
		Map<String, String> dataMap = Maps.newHashMap();
		String rowKey = new String(result.getRow());
		String child = parent.toString() + "/" + rowKey.substring(Constants.FILENAME_PREFIX_BIT_NUMBER);
		dataMap.put(Constants.META_URI, child);
		NavigableMap<byte[], byte[]> navigableMap = result.getFamilyMap(DFSConstants.META_COLUMN_FAMILY_BYTES);
		for (Map.Entry<byte[], byte[]> entry : navigableMap.entrySet()) {
			dataMap.put(Bytes.toString(entry.getKey()), Bytes.toString(entry.getValue()));
		}
		return toFileStatus(dataMap);
	}

	//返回绝对路径，转化为dfs可用的存储块信息
	public DFSFileStatus toFileStatus(Map<String, String> dataMap) throws IOException {
		// Block size is always 0. META_LENGTH, META_CTIME and META_OFFSET must be present and
		// numeric, or Long.parseLong throws NumberFormatException. A permission string is parsed
		// as octal, so "755" becomes 493, the inverse of toMap's Integer.toOctalString.
		DFSFileStatus fileStatus = new DFSFileStatus(
				// length
				Long.parseLong(dataMap.get(Constants.META_LENGTH)),
				// isdir
				Boolean.parseBoolean(dataMap.get(Constants.META_IS_DIR)),
				// modification_time
				Long.parseLong(dataMap.get(Constants.META_CTIME)),
				// block_size
				0L,
				// permission
				dataMap.get(Constants.META_PERMISSION) == null ? null : new FsPermission(Short.parseShort(dataMap.get(Constants.META_PERMISSION), 8)),
				// owner
				dataMap.get(Constants.META_OWNER),
				// group
				dataMap.get(Constants.META_GROUP),
				// path
				new Path(dataMap.get(Constants.META_URI))
		);
		// Enum valueOf throws IllegalArgumentException for an unknown name and
		// NullPointerException when the status column is absent.
		fileStatus.setFileState(DFSConstants.FileState.valueOf(dataMap.get(Constants.META_STATUS)));
		fileStatus.setDataFileName(dataMap.get(Constants.META_DATA_FILE));
		fileStatus.setStartIndex(Long.parseLong(dataMap.get(Constants.META_OFFSET)));
		fileStatus.setExInfo(dataMap.get(Constants.META_FILE_INFO));
		// The stored data file name is relative to the mount; it is made absolute using the mount
		// point of the entry's own path.
		fileStatus.setDataFileName(getAbsolutePath(new Path(fileStatus.getDataFileName()), MountManager.getMountPoint(fileStatus.getPath())).toString());
		return fileStatus;
	}

	//传入绝对路径，转为hbase相对路径存储的kv
	public Map<String, String> toMap(DFSFileStatus fileStatus) {
		// Writes every column except the path, which the row key carries. The data file name is
		// stored relative to the mount of the entry's path, and the permission as an octal string,
		// e.g. 493 becomes "755".
		Map<String, String> dataMap = Maps.newHashMap();
		dataMap.put(Constants.META_STATUS, fileStatus.getFileState().name());
		dataMap.put(Constants.META_CTIME, String.valueOf(fileStatus.getModificationTime()));
		LOG.info("Data file name is [" + fileStatus.getDataFileName() + "].");
		dataMap.put(Constants.META_DATA_FILE, getRelativePath(new Path(fileStatus.getDataFileName()),
				MountManager.getMountPoint(fileStatus.getPath())).toString());
		dataMap.put(Constants.META_OFFSET, String.valueOf(fileStatus.getStartIndex()));
		dataMap.put(Constants.META_LENGTH, String.valueOf(fileStatus.getLen()));
		dataMap.put(Constants.META_FILE_INFO, fileStatus.getExInfo());
		dataMap.put(Constants.META_IS_DIR, String.valueOf(fileStatus.isDirectory()));
		dataMap.put(Constants.META_OWNER, fileStatus.getOwner());
		dataMap.put(Constants.META_GROUP, fileStatus.getGroup());
		dataMap.put(Constants.META_PERMISSION, Integer.toOctalString(fileStatus.getPermission().toShort()));
		return dataMap;
	}

	//相对路径的存在，造成了功能的多样性，可以是绝对路径需要的数据组织，可以是hbase更易对rowkey分区策略的设计等
	//对返回路径加入state列的判断，某些历史库存在路径上又需要对这些无效的文件进行操作
	public List<DFSFileStatus> listSubDirs(Path dir) throws IOException {
		// Skips rows without META_STATUS and the row whose key equals the prefix, then keeps only
		// NORMAL entries after conversion.
		LOG.info("List sub-dirs, directory is [" + dir.toString() + "].");
		List<DFSFileStatus> fileStatusList = new ArrayList<>();
		String childRowKeyPrefix = getChildRowKeyPrefix(dir);
		ResultScanner resultScanner = hbaseClient.scanByPrefix(DIR_TABLE_NAME, childRowKeyPrefix);
		try {
			for (Iterator<Result> iterator = resultScanner.iterator(); iterator.hasNext(); ) {
				Result result = iterator.next();
				// 通过获取state列判断目录是否已删除
				if (!result.containsColumn(DFSConstants.META_COLUMN_FAMILY_BYTES, Constants.META_STATUS.getBytes())
						|| childRowKeyPrefix.equals(new String(result.getRow()))) {
					continue;
				}
				DFSFileStatus fileStatus = toFileStatus(result, dir);
				if (DFSConstants.FileState.NORMAL == fileStatus.getFileState()) {
					fileStatusList.add(fileStatus);
				}
			}
			resultScanner.close();
		} finally {
			resultScanner.close();
		}
		return fileStatusList;
	}

	/**
	 * Picks one of three strategies. A pattern that FILE_NAME_PATTERN matches becomes a single
	 * getDir. Such a pattern followed by ".*", or ".*" alone, becomes a row-key prefix scan.
	 * Anything else is compiled as a regex that must match the whole name of each listed
	 * subdirectory.
	 */
	public List<DFSFileStatus> listSubDirs(Path dir, String pattern) throws IOException {
		List<DFSFileStatus> resultList = new ArrayList<>();
		// 非正则表达式，文件名完全一致
		if (Constants.FILE_NAME_PATTERN.matcher(pattern).matches()) {
			DFSFileStatus fileStatus = getDir(new Path(dir.toString() + "/" + pattern));
			if (fileStatus != null) {
				resultList.add(fileStatus);
			}
			// 特殊正则表达式，文件名前缀一致
		} else if (pattern.endsWith(".*") && (Constants.FILE_NAME_PATTERN.matcher(pattern.subSequence(0, pattern.length() - 2)).matches() ||
				pattern.subSequence(0, pattern.length() - 2).length() == 0)) {
			String childRowKeyPrefix = getChildRowKeyPrefix(dir);
			// For log.* the scan prefix is the child prefix followed by log, which finds names
			// starting with log; for .* it is the bare child prefix.
			String prefix = childRowKeyPrefix + pattern.substring(0, pattern.length() - 2);
			ResultScanner resultScanner = hbaseClient.scanByPrefix(DIR_TABLE_NAME, prefix);
			for (Iterator<Result> iterator = resultScanner.iterator(); iterator.hasNext(); ) {
				Result result = iterator.next();
				// 通过获取state列判断目录是否已删除
				// The root's own row shares its child prefix and is not its own child.
				if (!result.containsColumn(DFSConstants.META_COLUMN_FAMILY_BYTES, Constants.META_STATUS.getBytes())
						|| childRowKeyPrefix.equals(new String(result.getRow()))) {
					continue;
				}
				DFSFileStatus fileStatus = toFileStatus(result, dir);
				if (DFSConstants.FileState.NORMAL == fileStatus.getFileState()) {
					resultList.add(fileStatus);
				}
			}
			resultScanner.close();
			// 标准正则表达式
		} else {
			Pattern regex = Pattern.compile(pattern);
			List<DFSFileStatus> fileStatusList = listSubDirs(dir);
			for (DFSFileStatus fileStatus : fileStatusList) {
				if (regex.matcher(fileStatus.getPath().getName()).matches()) {
					resultList.add(fileStatus);
				}
			}
		}

		return resultList;
	}

	//path为希望包装为DfsFileStatus的绝对路径
	public List<DFSFileStatus> listSubFiles(Path dir) throws IOException {
		// Unlike listSubDirs, every row under the prefix is converted, so each file row must carry
		// all required columns or toFileStatus throws.
		LOG.info("List sub-files, directory is [" + dir.toString() + "].");
		List<DFSFileStatus> fileStatusList = new ArrayList<>();
		String childRowKeyPrefix = getChildRowKeyPrefix(dir);
		ResultScanner resultScanner = hbaseClient.scanByPrefix(FILE_TABLE_NAME, childRowKeyPrefix);
		for (Iterator<Result> iterator = resultScanner.iterator(); iterator.hasNext(); ) {
			Result result = iterator.next();
			DFSFileStatus fileStatus = toFileStatus(result, dir);
			if (DFSConstants.FileState.NORMAL == fileStatus.getFileState()) {
				fileStatusList.add(fileStatus);
			}
		}
		resultScanner.close();
		return fileStatusList;
	}

	/**
	 * Same three strategies as the directory variant, against the file table.
	 */
	public List<DFSFileStatus> listSubFiles(Path dir, String pattern) throws IOException {
		List<DFSFileStatus> resultList = new ArrayList<>();
		// 非正则表达式，文件名完全一致
		if (Constants.FILE_NAME_PATTERN.matcher(pattern).matches()) {
			DFSFileStatus fileStatus = getFile(new Path(dir.toString() + "/" + pattern));
			if (fileStatus != null) {
				resultList.add(fileStatus);
			}
			// 特殊正则表达式，文件名前缀一致
		} else if (pattern.endsWith(".*") && (Constants.FILE_NAME_PATTERN.matcher(pattern.subSequence(0, pattern.length() - 2)).matches() ||
				pattern.subSequence(0, pattern.length() - 2).length() == 0)) {
			String prefix = getChildRowKeyPrefix(dir) + pattern.substring(0, pattern.length() - 2);
			ResultScanner resultScanner = hbaseClient.scanByPrefix(FILE_TABLE_NAME, prefix);
			for (Iterator<Result> iterator = resultScanner.iterator(); iterator.hasNext(); ) {
				DFSFileStatus fileStatus = toFileStatus(iterator.next(), dir);
				if (DFSConstants.FileState.NORMAL == fileStatus.getFileState()) {
					resultList.add(fileStatus);
				}
			}
			resultScanner.close();
			// 标准正则表达式
		} else {
			Pattern regex = Pattern.compile(pattern);
			List<DFSFileStatus> fileStatusList = listSubFiles(dir);
			for (DFSFileStatus fileStatus : fileStatusList) {
				if (regex.matcher(fileStatus.getPath().getName()).matches()) {
					resultList.add(fileStatus);
				}
			}
		}

		return resultList;
	}

	public List<DFSFileStatus> listDirs(String pattern) throws IOException {
		// a.c -> a[.]c && a * .c ->a.*[.]c
		pattern = pattern.replaceAll("[.]", "[.]");
		// The dot is escaped before * becomes .*; otherwise the dot of each .* would be escaped
		// too, e.g. a*.c goes to a*[.]c and then to a.*[.]c.
		pattern = pattern.replaceAll("[*]", ".*");
		Path path = new Path(pattern);
		if (path.isRoot()) {
			path = new Path(pattern + "/");
		}
		String[] tokens = path.toString().replace(path.toUri().getScheme() + "://" +
				path.toUri().getAuthority(), "").split("/");
		List<DFSFileStatus> dirList = new ArrayList<DFSFileStatus>();
		dirList.add(getDir(new Path(path.toUri().getScheme() + "://" + path.toUri().getAuthority() + "/")));
		// Each token replaces every directory in the list with its children matching that token,
		// so after the last token the list holds all directories matching the whole pattern.
		for (String token : tokens) {
			if (!Strings.isNullOrEmpty(token)) {
				List<DFSFileStatus> newDirList = new ArrayList<DFSFileStatus>();
				for (DFSFileStatus parent : dirList) {
					newDirList.addAll(listSubDirs(parent.getPath(), token));
				}
				dirList = newDirList;
			}
		}
		return dirList;
	}

	//带*列出所有文件
	public List<DFSFileStatus> listFiles(String pattern) throws IOException {
		// The parent is taken from the raw pattern because listDirs does its own escaping.
		Path parent = new Path(pattern).getParent();
		// a.c -> a[.]c && a * .c ->a.*[.]c
		pattern = pattern.replaceAll("[.]", "[.]");
		pattern = pattern.replaceAll("[*]", ".*");
		Path path = new Path(pattern);
		if (path.isRoot()) {
			path = new Path(pattern + "/");
		}
		List<DFSFileStatus> resultList = new ArrayList<DFSFileStatus>();
		List<DFSFileStatus> dirList = listDirs(parent.toString());
		for (DFSFileStatus fileStatus : dirList) {
			resultList.addAll(listSubFiles(fileStatus.getPath(), path.getName()));
		}
		return resultList;
	}

	/**
	 * For the root, returns only the root directory entry. Otherwise it lists matching
	 * subdirectories across all parent matches first, then matching files, using the same escaping
	 * as listFiles.
	 */
	public List<DFSFileStatus> listAll(String pattern) throws IOException {
		List<DFSFileStatus> resultList = new ArrayList<DFSFileStatus>();
		Path path = new Path(pattern);
		if (path.isRoot()) {
			resultList.add(getDir(path));
		} else {
			Path parent = new Path(pattern).getParent();
			// a.c -> a[.]c && a * .c ->a.*[.]c
			pattern = pattern.replaceAll("[.]", "[.]");
			pattern = pattern.replaceAll("[*]", ".*");
			path = new Path(pattern);
			List<DFSFileStatus> dirList = listDirs(parent.toString());
			for (DFSFileStatus fileStatus : dirList) {
				resultList.addAll(listSubDirs(fileStatus.getPath(), path.getName()));
			}
			for (DFSFileStatus fileStatus : dirList) {
				resultList.addAll(listSubFiles(fileStatus.getPath(), path.getName()));
			}
		}
		return resultList;
	}

	/**
	 * Prints Path normalisation, row keys and glob-to-regex conversions to standard output; it
	 * touches no table and needs no DFSContext.
	 */
	public static void main(String[] args) throws IOException, InterruptedException {
		System.out.println(new Path("dfs://billing//").toString());
		System.out.println(new Path("dfs://billin/").toString());
		System.out.println(new Path("dfs://billing").toString());

		System.out.println(getRowKey(new Path("dfs://billing/")));
		System.out.println(getRowKey(new Path("dfs://billing")));

		System.out.println(new Path("/").toString());

		System.out.println(NumberFormat.getInstance().format(123456789L));

		String t_pattern = "dfs://bucket/";
		Path t_path = new Path(t_pattern);
		System.out.println("t_pattern pare=" + t_path.toString());

		String pattern = "mixfs://dlc/a*/*";
		pattern = pattern.replaceAll("[*]", ".*");
		System.out.println("pattern1=" + pattern);

		Path path = new Path(pattern);
		System.out.println("path.toString()=" + path.toString());
		System.out.println("path.getName=" + path.getName());

		pattern = path.getParent().toString();
		System.out.println("pattern2=" + pattern);

		// a.c -> a[.]c && a * .c ->a.*[.]c
		pattern = pattern.replaceAll("[.]", "[.]");
		System.out.println("pattern3=" + pattern);
		pattern = pattern.replaceAll("[*]", ".*");
		System.out.println("pattern4=" + pattern);
		System.out.println("pattern4=" + new Path(pattern).toString());

		String sample = "a*b.c";
		System.out.println(sample.replaceAll("[.]", "[.]"));

		System.out.println(Arrays.toString(new Path("mixfs://dlc/a").toUri().getPath().split("/")));
		System.out.println(new Path("mixfs://dlc/a").toUri().getPath().split("/").length);
		System.out.println(Pattern.compile("c_xttx.*20140[6-7][.].*").matcher("c_xttx_voice.201405.020.70920000.8388.20140601230825.dat").matches());
	}


}
