/*
 * Does the same ZooKeeper-driven receiver switching as SocketLogger, on Log4j 1.x. The logger is
 * named after the client id, made non-additive and cleared, then given a rolling file appender
 * writing /tmp/.dfs-client-<user>.log. That file appender stays attached across switches because
 * switchReceiver removes only SocketAppender instances. switchReceiver closes the old socket
 * appenders before adding the new one, so for a moment no socket appender is attached. Socket
 * errors reported with an error code are logged locally as warnings.
 */
package com.privevik.ctdfs.core.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.curator.utils.ZKPaths;
import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.net.SocketAppender;
import org.apache.log4j.spi.ErrorHandler;
import org.apache.log4j.spi.LoggingEvent;

public class SocketLogger_log4j1x {
	private static final Log LOG = LogFactory.getLog(SocketLogger_log4j1x.class);
	
	private final Logger SOCKET_LOGGER;
	private DFSContext dfsContext;
	/**
	 * Static, so all instances share it and the latest constructor's value wins.
	 */
	private static String username;
	private String currentLogReceiver;
	private PathChildrenCache logReceiverCache;

	public SocketLogger_log4j1x(DFSContext dfsContext) {
		this.dfsContext = dfsContext;

		// 取得当前用户名
		this.username = DFSContext.getUserName();

		RollingFileAppender rfa = new RollingFileAppender();
		rfa.setFile("/tmp/.dfs-client-" + System.getProperty("user.name")
				+ ".log");
		rfa.setName("localClientLog");
		rfa.setLayout(new PatternLayout("%-d{yyyy-MM-dd HH:mm:ss.SSS} %p %c %m%n"));
		// Rolls at 100 MB and keeps ten backups, so the local log takes at most about 11 x 100 MB
		// = 1.1 GB.
		rfa.setMaxFileSize("100MB");
		rfa.setMaxBackupIndex(10);
		rfa.activateOptions();
		SOCKET_LOGGER = Logger.getLogger(DFSContext.getClientId());
		SOCKET_LOGGER.setAdditivity(false);
		// Log4j 1.x returns the same logger for the same name, so a second instance in one JVM
		// clears the appenders left by the first.
		SOCKET_LOGGER.removeAllAppenders();
		SOCKET_LOGGER.setLevel(Level.INFO);
		SOCKET_LOGGER.addAppender(rfa);

		logReceiverCache = new PathChildrenCache(this.dfsContext.getCuratorFramework(),
				ZKPaths.makePath(this.dfsContext.getRootZNode(), "logreceivers"),
				true);
		try {
			startup();
		} catch (Exception e) {
			LOG.error("SocketLogger start failed:" + e.getMessage(), e);
		}
	}

	private void startup() throws Exception {
		// init log receiver listener
		PathChildrenCacheListener logReceiverListener = new PathChildrenCacheListener() {
			@Override
			public void childEvent(CuratorFramework client, PathChildrenCacheEvent event)
					throws Exception {
				ChildData childData = event.getData();
				// Events with no child, or with null cached data, are ignored, so a receiver that
				// has stored no data yet triggers no switch.
				if (childData == null || childData.getData() == null) {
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
					// Only the first receiver to appear triggers a switch; later additions keep
					// the current connection.
					if (currentLogReceiver == null) 
						switchReceiver(); 
					break;
				case CHILD_REMOVED:
					LOG.info("ZK_CHILD_REMOVED: " + childData.getPath() + "=" + value);
					// Removing any receiver other than the current one changes nothing.
					if (name.equals(currentLogReceiver))
						switchReceiver();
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
	 * Closes and removes every appender, including the local file appender, so later messages
	 * reach no appender until a switch attaches a socket appender.
	 */
	public void shutdown() {
		Enumeration<Appender> e = SOCKET_LOGGER.getAllAppenders();
		while (e.hasMoreElements()) {
			e.nextElement().close();
		}
		SOCKET_LOGGER.removeAllAppenders();
	}

	
	private void switchReceiver() {
		String logReceiver = getRandomReceiver();		
		if (logReceiver != null) {
			// The node name must be host:port, e.g. host-a:4560 gives host host-a and port 4560.
			String[] tokens = logReceiver.split(":");

			SocketAppender socketAppender = new SocketAppender();
			// Named by the receiver, so the next switch can remove it by that name.
			socketAppender.setName(logReceiver);
			socketAppender.setRemoteHost(tokens[0]);
			socketAppender.setPort(Integer.valueOf(tokens[1]));
			// set socket log with application name
			socketAppender.setApplication(DFSContext.getClientId());
			// Only the three-argument error callback logs; every other callback is a no-op, so
			// errors that come with a logging event are dropped.
			socketAppender.setErrorHandler(new ErrorHandler() {
				@Override
				public void activateOptions() {}
				@Override
				public void setLogger(Logger logger) {}
				@Override
				public void setAppender(Appender appender) {}
				@Override
				public void setBackupAppender(Appender appender) {}
				@Override
				public void error(String message, Exception e, int errorCode,
						LoggingEvent event) {}
				@Override
				public void error(String message) {}
				@Override
				public void error(String message, Exception e, int errorCode) {
					LOG.warn("SOCKET_LOG ERROR[" + errorCode + "]" + e.getMessage(), e);
				}
			});
			
			// first remove appender
			Enumeration<Appender> appenders = SOCKET_LOGGER.getAllAppenders();
			while (appenders.hasMoreElements()) {
				Appender appender=appenders.nextElement();
				// Only socket appenders are removed and closed; the local file appender keeps
				// receiving messages.
				if(appender instanceof SocketAppender){
					SOCKET_LOGGER.removeAppender(appender.getName());
					LOG.warn("remove appender:" + appender.getName());
					appender.close();
				}
			}
			
			// then add new appender
			socketAppender.activateOptions();
			SOCKET_LOGGER.addAppender(socketAppender);
			LOG.warn("add appender:" + socketAppender.getName());
				
			currentLogReceiver = logReceiver;
			LOG.warn("log receiver switched to:" + currentLogReceiver);
		} else {
			// none left: the next receiver added is switched to
			currentLogReceiver = null;
		}
	}
	
	
	/**
	 * Picks uniformly among the cached child names, e.g. two children give each a one-in-two
	 * chance; no children gives null.
	 */
	private String getRandomReceiver() {
		List<String> logReceivers = new ArrayList<String>();
		for (ChildData childData : logReceiverCache.getCurrentData()) {
			logReceivers.add(ZKPaths.getNodeFromPath(childData.getPath()));
		}
				
		// switch log receiver is other if not has
		if (logReceivers.isEmpty() == false) {
			return  logReceivers.get(new Random().nextInt(logReceivers.size()));
		}else{
			return null;
		}
	}
	

	public void hdfsLog(String message) {
		LOG.info("HDFS  " + username + " " + message);
		SOCKET_LOGGER.info("HDFS " + username + " " + message);
	}

	/**
	 * Goes only to SOCKET_LOGGER, with no local commons-logging line.
	 */
	public void dfsLog(String message) {
		SOCKET_LOGGER.info("DFS " + username + " " + message);
	}

	public void eventLog(String message) {
		LOG.info("event_log:" + message);
		SOCKET_LOGGER.info("EVENT " + username + " " + message);
	}

	/**
	 * The local line carries only the message; the remote copy, sent at info, carries the
	 * exception.
	 */
	public void exceptionLog(String message, Exception e) {
		LOG.info("event_log:" + message);
		SOCKET_LOGGER.info("EXCEPTION " + username + " " + message, e);
	}

	public static void main(String[] args) throws IOException {
		DFSContext dfsContext = DFSContext.getDefaultContext();
		// Logs right after construction, with no wait for cache events to attach a socket
		// appender.
		SocketLogger_log4j1x socketLogger = new SocketLogger_log4j1x(dfsContext);
		socketLogger.hdfsLog("aa");
	}
}
