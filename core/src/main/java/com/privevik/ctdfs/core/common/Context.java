/*
 * Builds the ZooKeeper paths used for service registration: each public method appends its node
 * name under the services node, which sits under CtdfsContext.znodeRoot(), so a root of "/x" gives
 * "/x/services/rest".
 */
package com.privevik.ctdfs.core.common;

import com.privevik.ctdfs.common.CtdfsContext;

import org.apache.curator.utils.ZKPaths;

public class Context {
  private Context() {

  }

  private static String servicesZNode() {

    return ZKPaths.makePath(CtdfsContext.znodeRoot(), Constants.SERVICES_ZNODE);
  }

  public static String restServicesZNode() {
    return ZKPaths.makePath(servicesZNode(), Constants.REST_SERVICES_ZNODE);
  }

  public static String ftpServicesZNode() {
    return ZKPaths.makePath(servicesZNode(), Constants.FTP_SERVICES_ZNODE);
  }

  public static String monitorServicesZNode() {

    return ZKPaths.makePath(servicesZNode(), Constants.CTDFS_MONITOR_SERVICES_ZNODE);
  }
}
