package com.privevik.ctdfs.common.utils;

import com.privevik.ctdfs.common.Constants;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 网络地址的相关工具类
 */
public final class NetUtils {

	/**
	 * logger
	 */
	private static final Log LOG = LogFactory.getLog(NetUtils.class);

	/**
	 * constructor
	 */
	private NetUtils() {

	}

	/**
	 * 主机名转化为IP地址
	 * @param hostname 主机名
	 * @return IP地址
	 */
	public static String hostnameToIP(String hostname) {
		try {
			return InetAddress.getByName(hostname).getHostAddress();
		} catch (UnknownHostException e) {
			LOG.error(e.getMessage(), e);
			// On failure this falls back to the loopback address, so callers cannot tell an
			// unresolved host from a local one.
			return Constants.DEFAULT_IP_ADDR_STRING;
		}

	}

	/**
	 * 返回地址字符串中的主机名
	 * @param addrStr 地址字符串 ip:port
	 * @return ip
	 */
	public static String host(String addrStr) {
		return addrStr.split(":")[0];
	}

	/**
	 * 返回地址字符串中的端口号
	 * @param addrStr 地址字符串 ip:port
	 * @return port
	 */
	public static int port(String addrStr) {

		return Integer.parseInt(addrStr.split(":")[1]);

	}

}
