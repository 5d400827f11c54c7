/*
 * Abstract base for the service watchers and the home of the static helpers that read, write,
 * list, create and delete znodes through one Curator client built at class load by ZKUtils. Each
 * helper takes a listener, passes it as the watcher on checkExists or getChildren, and uses its
 * service type only in log messages. The next event on that node is therefore sent to the
 * listener's process method, which often calls these helpers again. Read failures are absorbed:
 * getData gives "", writeData gives false, and getChildZNodes gives an empty list. create and
 * delete rethrow as Exception.
 */
package com.privevik.ctdfs.common.zkservice;

import com.privevik.ctdfs.common.utils.ZKUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.WatchedEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName ZKServiceWatcher
 * @Description zookeeper服务节点Watcher监听基类
 */
public abstract class ZKServiceWatcher implements CuratorWatcher {

    private static final Logger LOG = LoggerFactory.getLogger(ZKServiceWatcher.class);

    // 创建客户端
    private static CuratorFramework curatorFramework = ZKUtils.getCuratorFramework();

    /**
     * Holds the watcher most recently chosen by getZKServiceWatcher.
     */
    private static ZKServiceWatcher zkServiceWatcher;

    // zk服务类型
    private String serviceType;

    // zk服务的根节点
    private String serviceRootZNode;

    /**
     * "DFSFtpService" selects the ftp watcher and "DFSRestService" the rest watcher; any other
     * type, such as "DFSMonitorService", leaves the field unchanged, so it returns the previous
     * choice, or null if none was made yet.
     */
    public static synchronized ZKServiceWatcher getZKServiceWatcher(String zkServiceType, String zkServiceRootZNode){
        if("DFSFtpService".equals(zkServiceType)){
            zkServiceWatcher = DFSFtpServiceWatcher.getDFSFtpServiceWatcher(zkServiceType, zkServiceRootZNode);
        }else if("DFSRestService".equals(zkServiceType)){
            zkServiceWatcher = DFSRestServiceWatcher.getDFSRestServiceWatcher(zkServiceType, zkServiceRootZNode);
        }
        return zkServiceWatcher;
    }

    public String getServiceType() {
        return this.serviceType;
    }

    public String getServiceRootZNode() {
        return this.serviceRootZNode;
    }

    public static String getData(String path, ZKServiceWatcher listener) {
        String zNodeData = null;
        try {
            // checkExists registers the listener on the path; the following getData call sets no
            // watch.
            if (null != curatorFramework.checkExists().usingWatcher(listener).forPath(path)) {
                LOG.info("开始获取{}服务节点[" + path + "]数据",listener.getServiceType());
                // The bytes are decoded with the platform default charset.
                zNodeData = new String(curatorFramework.getData().forPath(path));
            }else {
                LOG.info("{}服务节点不存在,无法获取节点数据",listener.getServiceType());
                zNodeData = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOG.error("获取{}服务节点数据失败！",listener.getServiceType());
            zNodeData = "";
        }
        return zNodeData;
    }

    public static boolean writeData(String path, byte[] bytes, ZKServiceWatcher listener) {
        LOG.info("开始记录{}服务节点[" + path + "]的数据",listener.getServiceType());
        try {
            // A missing node is not written, and gives false.
            if (null != curatorFramework.checkExists().usingWatcher(listener).forPath(path)) {
                // setData is called without a version, so it overwrites whatever version the node
                // has.
                curatorFramework.setData().forPath(path, bytes);
            } else {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LOG.error("{}服务节点不存在,无法记录节点数据;请先创建{}服务节点！",listener.getServiceType(),listener.getServiceType());
            return false;
        }
    }

    public static List<String> getChildZNodes(String path,ZKServiceWatcher listener) {
        LOG.info("开始获取{}服务节点[" + path + "]的子节点列表",listener.getServiceType());
        // This empty list is what is returned if getChildren throws.
        List<String> list = new ArrayList<String>();
        try {
            // The child watch fires once when a child is added or removed, so each call registers
            // the listener again.
            list = curatorFramework.getChildren().usingWatcher(listener).forPath(path);
        } catch (Exception e) {
            e.printStackTrace();
            LOG.error("获取{}服务节点[" + path + "]的子节点列表失败！",listener.getServiceType());
        }
        return list;
    }

    /*
     * 创建节点
     */
    public static String create(String path, ZKServiceWatcher listener) throws Exception {
        LOG.info("开始创建{}服务节点",listener.getServiceType());
        // The root comes from the listener's getter, so a subclass that does not override
        // getServiceRootZNode supplies the base field here.
        String serviceRootZNode = listener.getServiceRootZNode();
        String serviceZNode = null;
        try{
            // 监听根节点的子节点变化
            curatorFramework.getChildren().usingWatcher(listener).forPath(serviceRootZNode);
            // If a node already exists at the path nothing is created and null is returned.
            if(null == curatorFramework.checkExists().usingWatcher(listener).forPath(path)){
                // 创建临时节点
                serviceZNode = curatorFramework.create().withMode(CreateMode.EPHEMERAL).forPath(path);
                LOG.info("{}服务临时节点创建成功，path["+serviceZNode+"]",listener.getServiceType());
            }
        }catch (Exception e){
            e.printStackTrace();
            LOG.error("节点创建失败！"+e.getMessage());
            // The new exception carries only the message text and not the original exception as
            // its cause.
            throw new Exception("节点创建失败！"+e.getMessage());
        }
        return serviceZNode;
    }

    /*
     * 删除节点
     */
    public static void delete(String path, ZKServiceWatcher listener) throws Exception {
        try {
            // If the node vanishes between this check and the delete, the delete throws and the
            // error is rethrown.
            if(null != curatorFramework.checkExists().usingWatcher(listener).forPath(path)){
                curatorFramework.delete().forPath(path);
            }else{
                LOG.info("{}服务节点["+path+"已不存在",listener.getServiceType());
            }
        }catch (Exception e){
            e.printStackTrace();
            LOG.error("节点删除失败！"+e.getMessage());
            throw new Exception("节点删除失败！"+e.getMessage());
        }
    }

    /**
     * Curator delivers events for the watches registered by the helpers above to this method,
     * which each subclass implements.
     */
    @Override
    public abstract void process(WatchedEvent watchedEvent) throws Exception;

}
