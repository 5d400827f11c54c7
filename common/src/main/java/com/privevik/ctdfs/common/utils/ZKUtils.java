package com.privevik.ctdfs.common.utils;

import com.privevik.ctdfs.common.CtdfsContext;
import com.privevik.ctdfs.common.ZooKeeperContext;

import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * ZooKeeper helpers over one started Curator client, built from ctdfs.zookeeper.quorum and the
 * connection and retry settings of ZooKeeperContext.
 */
public final class ZKUtils {

    /**
     * The quorum is read first, which loads ctdfs-site.xml before ZooKeeperContext reads its settings.
     */
    private static final CuratorFramework CURATOR_FRAMEWORK = CuratorFrameworkFactory.builder()
            .connectString(String.join(",", CtdfsContext.zkQuorum()))
            .connectionTimeoutMs(ZooKeeperContext.zkConnTimeoutMS())
            .retryPolicy(new ExponentialBackoffRetry(ZooKeeperContext.zkExponentialBackoffRetryBaseSleepTimeMS(),
                    ZooKeeperContext.zkMaxRetries(), ZooKeeperContext.zkExponentialBackoffRetryMaxSleepTimeMS()))
            .build();

    static {
        CURATOR_FRAMEWORK.start();
    }

    /**
     * constructor
     */
    private ZKUtils(){

    }

    /**
     * The shared, started client
     * @return Curator client
     */
    public static CuratorFramework getCuratorFramework(){
        return CURATOR_FRAMEWORK;
    }

    /**
     * Data of a znode
     * @param path znode path
     * @return data
     * @throws Exception ZooKeeper errors, such as a missing node
     */
    public static byte[] get(String path) throws Exception{
        return CURATOR_FRAMEWORK.getData().forPath(path);
    }

    /**
     * Children of a znode
     * @param path znode path
     * @return child names
     * @throws Exception ZooKeeper errors, such as a missing node
     */
    public static List<String> list(String path) throws Exception{
        return CURATOR_FRAMEWORK.getChildren().forPath(path);
    }
}
