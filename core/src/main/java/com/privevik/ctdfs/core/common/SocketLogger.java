/*
 * Sends client log lines through a Log4j 2 logger named SOCKET_LOGGER to one log receiver, picked
 * from the children of the logreceivers znode under the context's root znode. The constructor
 * gives that logger a non-additive config, strips its console appenders and starts a Curator
 * PathChildrenCache. The cache's listener calls switchReceiver when the first receiver appears or
 * when the current one is removed. switchReceiver picks a random cached child, named host:port,
 * attaches a new SocketAppender for it and then drops the older socket appenders. The log methods
 * write each message both to the local commons-logging log and to SOCKET_LOGGER.
 */
package com.privevik.ctdfs.core.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.curator.utils.ZKPaths;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.SocketAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.apache.logging.log4j.core.layout.SerializedLayout;

/**
 * 
 * 将客户端日志发送到在zookeeper中注册的日志接收节点
 *
 */
public class SocketLogger {
    private static final Log LOG = LogFactory.getLog(SocketLogger.class);

    private final Logger SOCKET_LOGGER;  //远程日志记录
    private DFSContext dfsContext;
    /**
     * Static, so all instances share it and the value set by the latest constructor wins.
     */
    private static String username;
    /**
     * Child node name that the newest socket appender points to; null means none, the only state
     * in which a CHILD_ADDED event triggers a switch.
     */
    private String currentLogReceiver;
    /**
     * Mirrors the logreceivers children; getRandomReceiver reads its current data, so a receiver
     * becomes eligible only once the cache has seen it.
     */
    private PathChildrenCache logReceiverCache;

    public SocketLogger(DFSContext dfsContext) {
        this.dfsContext = dfsContext;
        this.username = DFSContext.getUserName();

        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory
                .newConfigurationBuilder();
        builder.setStatusLevel(Level.INFO);
        builder.setConfigurationName("conetxt");
        builder.add(builder
                .newFilter("ThresholdFilter", Filter.Result.ACCEPT, Filter.Result.NEUTRAL)
                .addAttribute("level", Level.INFO));
        AppenderComponentBuilder stdoutAppenderBuilder = builder
                .newAppender("Stdout", "CONSOLE")
                .addAttribute("target", ConsoleAppender.Target.SYSTEM_OUT);
        stdoutAppenderBuilder.add(builder
                .newLayout("PatternLayout")
                .addAttribute("pattern", "%d [%t] %-5level: %msg%n"));
        builder.add(stdoutAppenderBuilder);
        builder.add(builder.newRootLogger(Level.INFO)
                .add(builder.newAppenderRef("Stdout")));
        builder.add(builder.newLogger("SOCKET_LOGGER", Level.INFO).add(
                builder.newAppenderRef("Stdout")));

        LoggerContext loggerContext = LoggerContext.getContext();
        loggerContext.initialize();
        // A logger config of its own, not additive: without it the logger uses the root's, and the
        // loop below would detach the application's own console appender.
        loggerContext.getConfiguration().addLogger("SOCKET_LOGGER", new LoggerConfig("SOCKET_LOGGER", Level.INFO, false));
        loggerContext.updateLoggers();
        SOCKET_LOGGER = loggerContext.getLogger("SOCKET_LOGGER");

        SOCKET_LOGGER.setLevel(Level.INFO);

        // Only console appenders are stripped, so logger output does not echo to stdout; appenders
        // of other types stay attached.
        for (Entry<String, Appender> item : SOCKET_LOGGER.getAppenders().entrySet()) {
            if (item.getValue() instanceof ConsoleAppender) {
                SOCKET_LOGGER.removeAppender(item.getValue());
                item.getValue().stop();
            }
        }

        // true makes the cache keep node data, which the listener checks for null before acting.
        logReceiverCache = new PathChildrenCache(this.dfsContext.getCuratorFramework(),
                ZKPaths.makePath(this.dfsContext.getRootZNode(), "logreceivers"),
                true);
        try {
            // A failing startup is only logged, so construction never throws for it.
            startup();
        } catch (Exception e) {
            LOG.error("SocketLogger start failed:" + e.getMessage(), e);
        }
    }

    private void startup() throws Exception {
        // 功能：监听各个接收日志节点的存活，并tcp切换至存活节点
        PathChildrenCacheListener logReceiverListener = new PathChildrenCacheListener() {
            @Override
            public void childEvent(CuratorFramework client, PathChildrenCacheEvent event)
                    throws Exception {
                ChildData childData = event.getData();
                // Events with no child, or whose child has null cached data, are logged and
                // ignored, so a receiver that has stored no data yet triggers no switch.
                if (childData == null || childData.getData() == null) {//日志接收端尚未注册
                    LOG.warn("ZK_EVENT_IGNORE:" + event.getType().name()
                            + (childData == null ? "null" : childData.getPath()) + "=null");
                    return;
                }

                String name = ZKPaths.getNodeFromPath(childData.getPath());
                String value = new String(childData.getData());
                // switch log receiver is other is removed or stop
                switch (event.getType()) {
                    case CHILD_ADDED:
                        LOG.info("ZK_CHILD_ADDED:" + childData.getPath() + "=" + value);
                        // Only the first receiver to appear triggers a switch; later additions
                        // leave an existing connection as it is.
                        if (currentLogReceiver == null) {   //启动
                            switchReceiver();
                        }
                        break;
                    case CHILD_REMOVED:
                        LOG.info("ZK_CHILD_REMOVED: " + childData.getPath() + "=" + value);
                        // Removing any receiver other than the current one leaves the connection
                        // alone.
                        if (name.equals(currentLogReceiver)) { //如果是remove的节点是日志接收直连节点，则重新注册一个active节点
                            switchReceiver();
                        }
                        break;
                    case CHILD_UPDATED:
                        LOG.info("ZK_CHILD_UPDATED:" + childData.getPath() + "=" + value);
                        break;
                    default:
                        LOG.info("not responsed Event EventType=" + event.getType().name() + ","
                                + childData.getPath() + "=" + childData.getData());
                        break;
                }
            }
        };
        logReceiverCache.getListenable().addListener(logReceiverListener);
        logReceiverCache.start(PathChildrenCache.StartMode.NORMAL);

        LOG.info("=====log receiver listener is started.=====");
    }

    /**
     * Stops every attached appender but leaves them attached to the logger.
     */
    public void shutdown() {
        for(Entry<String,Appender> item:SOCKET_LOGGER.getAppenders().entrySet()){
            item.getValue().stop();
        }
    }

    /**
     * The new appender is started and attached before the old SocketAppenders are removed, so a
     * socket appender stays attached throughout. If no receiver is cached, the appenders stay and
     * the next receiver added is switched to.
     */
    private void switchReceiver() {
        String logReceiver = getRandomReceiver();
        if (logReceiver != null) {   //支持动态切换
            // The node name must be host:port, e.g. host-a:4560 gives host host-a and port 4560; a
            // name without a colon throws ArrayIndexOutOfBoundsException and a non-numeric port
            // NumberFormatException.
            String[] tokens = logReceiver.split(":");

            // A name of its own: an appender under a name already attached is not added, and the
            // receiver switched away from can come back while its old appender is still attached.
            SocketAppender tcpSocketAppender = SocketAppender.newBuilder().withName("SocketAppender-" + logReceiver + "-" + System.nanoTime()).withHost(tokens[0]).withPort(Integer.valueOf(tokens[1])).withLayout(SerializedLayout.createLayout()).build();
            // Started before it is attached, so the logger never holds an unstarted socket
            // appender.
            tcpSocketAppender.start();
            SOCKET_LOGGER.addAppender(tcpSocketAppender);
            LOG.warn("add appender:" + tcpSocketAppender.getName());
            currentLogReceiver = logReceiver;
            LOG.warn("log receiver switched to:" + currentLogReceiver);

            // Removes and stops every SocketAppender except the new one, including older ones for
            // the same receiver; appenders of other types stay.
            for (Entry<String, Appender> item : SOCKET_LOGGER.getAppenders().entrySet()) {
                if (item.getValue().equals(tcpSocketAppender)) {
                	continue;
				}
				if (!(item.getValue() instanceof SocketAppender)) {
					continue;
				}
                SOCKET_LOGGER.removeAppender(item.getValue());
                item.getValue().stop();
            }
            SOCKET_LOGGER.setLevel(Level.INFO);
        } else {
            // none left: the next receiver added is switched to
            currentLogReceiver = null;
        }
    }

    /**
     * Picks uniformly among the cached child names with a new Random each call, e.g. three
     * children give each a one-in-three chance; no children gives null.
     */
    private String getRandomReceiver() {
        List<String> logReceivers = new ArrayList<String>();
        for (ChildData childData : logReceiverCache.getCurrentData()) {
            logReceivers.add(ZKPaths.getNodeFromPath(childData.getPath()));
        }

        if (logReceivers.isEmpty() == false) {
            return logReceivers.get(new Random().nextInt(logReceivers.size()));
        } else {
            return null;
        }
    }

    /**
     * Besides sending the line, logs the logger's level and prints each appender's name and
     * lifecycle state to standard output.
     */
    public void hdfsLog(String message) {
        LOG.info("HDFS  " + username + " " + message);
        SOCKET_LOGGER.info("HDFS " + username + " " + message);
        LOG.info("SOCKET_LOGGER.getLevel()="+SOCKET_LOGGER.getLevel());
        for (Entry<String, Appender> item : SOCKET_LOGGER.getAppenders().entrySet()) {
            System.out.println("===appender:" + item.getKey() + ":" + item.getValue().getState());
        }
    }

    public void dfsLog(String message) {
        LOG.info("DFS  " + username + " " + message);
        SOCKET_LOGGER.info("DFS " + username + " " + message);
    }

    /**
     * The local line omits the user name; the remote one carries it.
     */
    public void eventLog(String message) {
        LOG.info("EVENT " + message);
        SOCKET_LOGGER.info("EVENT " + username + " " + message);
    }

    /**
     * Locally only the message is logged, at info; the remote copy is sent at error with the
     * exception attached.
     */
    public void exceptionLog(String message, Exception e) {
        LOG.info("EXCEPTION " + message);
        SOCKET_LOGGER.error("EXCEPTION " + username + " " + message, e);
    }

    /**
     * Sleeps 4 seconds, during which cache events can arrive and attach an appender before the two
     * lines are sent.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        DFSContext dfsContext = DFSContext.getDefaultContext();
        Thread.sleep(4000L);
        dfsContext.getSocketLogger().hdfsLog("info");
        dfsContext.getSocketLogger().dfsLog("error");
    }
}
