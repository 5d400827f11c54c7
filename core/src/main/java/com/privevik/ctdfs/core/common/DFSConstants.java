/*
 * Pairs configuration key names with default values for ZooKeeper sessions, the scheme, physical
 * file size, superuser identity, permissions, keytab login and several caches, and defines the
 * FileState lifecycle enum. The main method prints Integer.MAX_VALUE and shows that the enum's
 * name(), toString() and valueOf() agree on "NORMAL".
 */
package com.privevik.ctdfs.core.common;

public class DFSConstants {

  public static final String META_COLUMN_FAMILY = "f";
  /**
   * getBytes() uses the platform default charset; any ASCII-compatible charset turns "f" into the
   * single byte 0x66. The value equals Constants.META_FILE_INFO.
   */
  public static final byte[] META_COLUMN_FAMILY_BYTES = META_COLUMN_FAMILY.getBytes();

  public static final String CONF_DFS_ZOOKEEPER_SESSIONTIMEOUT = "dfs.zookeeper.sessionTimeout";
  public static final int DEFAULT_ZOOKEEPER_SESSIONTIMEOUT = 60000;

  public static final String CONF_DFS_ZOOKEEPER_RECOVERY_RETRIES =
      "dfs.zookeeper.recovery.retries";

  public static final String CONF_DFS_ZOOKEEPER_RECOVERY_INTERVAL =
      "dfs.zookeeper.recovery.interval";

  public static final String CONF_DFS_SCHEME = "dfs.scheme";
  public static final String DEFAULT_DFS_SCHEME = "dfs";

  public static final String CONF_DFS_PHYSICAL_FILE_SIZE = "dfs.physical.file.size";
  /**
   * 1073741824 bytes is 2^30, that is 1024 × 1024 × 1024.
   */
  public static final long DEFAULT_DFS_PHYSICAL_FILE_SIZE = 1073741824; // 1G

  public static final String CONF_DFS_SUPERUSER = "dfs.superuser";
  public static final String DEFAULT_DFS_SUPERUSER = "dfs";

  public static final String CONF_DFS_SUPERGROUP = "dfs.superusergroup";
  public static final String DEFAULT_DFS_SUPERGROUP = "dfs";

  public static final String DFS_PERMISSIONS_ENABLED_KEY = "dfs.new.permissions.enabled";
  public static final boolean DFS_PERMISSIONS_ENABLED_DEFAULT = true;

  public static final String DFS_USER_KEYTAB_DIR = "dfs.superuser.keytab";
  public static final String DFS_USER_KEYTAB_FILENAME = "dfs.superuser.keytab.filename";
  public static final String DFS_USER_KEYTAB_DIR_DEFAULT = "";
  public static final String DFS_USER_KEYTAB_FILENAME_DEFAULT = "dfs.app.keytab";
  public static final String DFS_USER_KEYTAB_PRINCIPAL = "dfs.superuser.kerberos.principal";
  public static final String DFS_USER_KEYTAB_PRINCIPAL_DEFAULT = "dfs/_HOST@REALM.EXAMPLE";
  public static final String DFS_USER_KEYTAB_PRINCIPAL_SUFFIX = "/_HOST@REALM.EXAMPLE";

  /**
   * Each cache group below has a size key, an expiry key and a concurrency-level key, and each key
   * has an int default.
   */
  public static final String FILERELATION_SIZE = "dfs.filerel.size";
  public static final int FILERELATION_SIZE_DEFAULT = 1000;

  public static final String FILERELATION_EXPIRETIME = "dfs.filerel.expiretime";
  public static final int FILERELATION_EXPIRETIME_DEFAULT = 15;

  public static final String DFS_FILEREL_CONCURRENCYLEVEL = "dfs.filerel.concurrencyLevel";
  public static final int DFS_FILEREL_CONCURRENCYLEVEL_DEFAULT = 32;

  public static final String INPUTSTREAM_CACHE_SIZE = "dfs.inputstream.cache.size";
  public static final int DEFAULT_INPUTSTREAM_CACHE_SIZE = 1000;

  public static final String INPUTSTREAM_CACHE_EXPIRETIME =
      "dfs.inputstream.cache.expiretime" ;
  public static final int DEFAULT_INPUTSTREAM_CACHE_EXPIRETIME = 120;

  public static final String INPUTSTREAM_CACHE_CONCURRENCYLEVEL =
      "dfs.inputstream.cache.concurrencyLevel";
  public static final int DEFAULT_INPUTSTREAM_CACHE_CONCURRENCYLEVEL = 32;

  public static final String DFS_FILESTATUS_SIZE = "dfs.filestatus.size";
  public static final int DFS_FILESTATUS_SIZE_DEFAULT = 1000;

  public static final String DFS_FILESTATUS_EXPIRETIME = "dfs.filestatus.expiretime";
  public static final int DFS_FILESTATUS_EXPIRETIME_DEFAULT = 300;
  
  public static final String DFS_FILESTATUS_CONCURRENCYLEVEL = "dfs.filestatus.concurrencyLevel";
  public static final int DFS_FILESTATUS_CONCURRENCYLEVEL_DEFAULT = 32;

  public static final String DFS_PERMISSIONS_UMASK_KEY = "dfs.permissions.umask-mode";
  /**
   * Octal 077 is 7 × 8 + 7 = 63; as a standard umask it clears the group and other bits, so 0777
   * becomes 0700.
   */
  public static final int DFS_PERMISSIONS_UMASK_DEFAULT = 63; // 077

  public static final String KEY_TAB_FILENAME_PREFIX = "/tmp/.dfs.keytab.";

  public static final String KEY_TAB_RELOGIN_DELAY = "dfs.keytab.relogin.delay";
  /**
   * 23 × 1000 × 60 × 60 = 82,800,000, which is 23 hours in milliseconds; the product is computed
   * in int and stays below Integer.MAX_VALUE before widening to long.
   */
  public static final long DEFAULT_KEY_TAB_RELOGIN_DELAY = 23 * 1000 * 60 * 60;

  public static final String KEY_TAB_RELOGIN_PERIOD = "dfs.keytab.relogin.preiod";
  public static final long DEFAULT_KEY_TAB_RELOGIN_PERIOD = 23 * 1000 * 60 * 60;

  public static final String DFS_DEFAULT_PHYSICAL_FS = "ctdfs.default-physical-fs";

  public static final String DFS_DEFAULT_PHYSICAL_FS_VALUE = "hdfs://ctdfs2";

  public static void main(String[] args) {

    byte[] bytes = new byte[383882167];

    System.out.println(Integer.MAX_VALUE);

    // The enum does not override toString(), so name() and toString() both return "NORMAL" and
    // valueOf("NORMAL") returns the same constant; an unknown name would throw
    // IllegalArgumentException.
    System.out.println(FileState.NORMAL.name());
    System.out.println(FileState.NORMAL.toString());
    System.out.println(FileState.valueOf("NORMAL"));

    System.out.println(FileState.valueOf("NORMAL"));

  }

  /**
   * The constants take ordinals 0 to 4 in declaration order, so inserting or reordering values
   * changes the results of ordinal() and compareTo().
   */
  public static enum FileState {

    NORMAL, PROCESSING, DELETING, MOVING, DELETED

  }
}
