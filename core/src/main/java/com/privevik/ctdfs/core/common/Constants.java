/*
 * Holds shared constants: compiled patterns that check mount paths and file names, short metadata
 * key strings, a data-file prefix, a temporary-file suffix, and the child znode names that Context
 * joins under the services node.
 */
package com.privevik.ctdfs.core.common;

import java.util.regex.Pattern;

public final class Constants {

  private Constants() {}

  /**
   * uri file mount path regex uri_authority may not contain "/", ensure the last character of
   * uri_authority is not a "/" ^(hdfs:\/((\w+)|(\/*)))?\/(\w+\/?)+$
   */
  public final static String MOUNT_PHY_PATH_REGEX = "^(hdfs:\\/((\\w+)|(\\/*)))?\\/(\\w+\\/?)+$";

  public final static Pattern MOUNT_PHY_PATH_PATTERN = Pattern.compile(MOUNT_PHY_PATH_REGEX);

  private final static String FILE_NAME_REGEX = "^[-#~._a-z0-9A-Z\u4e00-\u9fa5\\+]+$";

  public final static Pattern FILE_NAME_PATTERN = Pattern.compile(FILE_NAME_REGEX);

  public static final String META_URI = "uri";
  public static final String META_STATUS = "s";
  public static final String META_CTIME = "t";
  public static final String META_DATA_FILE = "n";
  public static final String META_OFFSET = "i";
  public static final String META_LENGTH = "l";
  public static final String META_FILE_INFO = "f";
  public static final String META_IS_DIR = "d";
  public static final String META_OWNER = "o";
  public static final String META_GROUP = "g";
  public static final String META_PERMISSION = "p";

  public static final String META_MD5 = "md5";

  public static final String DATA_FILE_PREFIX = "_dfs.";
  public static final String META_PROTO = "mp";

  public static final String TEMP_FILENAME_SUFFIX = "._COPYING_";

  public static final int FILENAME_PREFIX_BIT_NUMBER = 32;

  public static final String SERVICES_ZNODE = "services";

  public static final String FTP_SERVICES_ZNODE = "ftp";

  public static final String REST_SERVICES_ZNODE = "rest";

  public static final String CTDFS_MONITOR_SERVICES_ZNODE = "monitor";

}
