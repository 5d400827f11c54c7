package com.privevik.ctdfs.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * <p>Title</p>
 * Utility class for application's Kerberos configurations<br/>
 * <p>Description</p>
 * Contain all of the methods for the class's operations<br/>
 */
public class KerberosConfigs {
    private static final Log LOG = LogFactory.getLog(KerberosConfigs.class);
    
    /**
     * Filled once from kdc.conf when the class initialises; stays empty if that file cannot be
     * read.
     */
    private static final Properties PROPS = new Properties();
    
    private static final String KDC_CONF_KEY =
            "ctdfs.kerberos.kdc.conf";
    private static final String DEFAULT_KDC_CONF_VALUE =
            "/var/kerberos/krb5kdc/kdc.conf";
    private static final String KDC_PORTS_KEY =
            "kdc_ports";
    private static final String DEFAULT_KDC_PORTS_VALUE = 
            "750,88";
    private static final String KDC_ADMIN_SERVER_KEY =
            "ctdfs.kerberos.kdc.admin-server";
    
    static {
        // The path comes from Configs, defaulting to /var/kerberos/krb5kdc/kdc.conf. A read
        // failure is logged and swallowed, so class initialisation still succeeds.
        try (InputStream kdcConfInputStream = 
                new FileInputStream(Configs.get(KDC_CONF_KEY, DEFAULT_KDC_CONF_VALUE))) {
            PROPS.load(kdcConfInputStream);
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        }
    }
    
    private KerberosConfigs(){}
    
    private static int[] kdcPorts() {
        // A comma-separated list read from kdc.conf under kdc_ports. Entries are parsed as they
        // are, so spaces or non-digits throw NumberFormatException.
        String[] kdcPortStrs = 
                PROPS.getProperty(KDC_PORTS_KEY, DEFAULT_KDC_PORTS_VALUE).split(",");
        int kdcPortsNum = kdcPortStrs.length;
        int[] kdcPorts = new int[kdcPortsNum];
        for (int i = 0; i < kdcPortsNum; i++) {
            kdcPorts[i] = Integer.parseInt(kdcPortStrs[i]);
        }
        return kdcPorts;
    }
    
    /**
     * Acquire default KDC server port
     * @return default KDC server port
     */
    public static int kdcDefaultPort() {
        // The first listed port; with the default "750,88" this is 750.
        return kdcPorts()[0];
    }
    
    /**
     * Acquire KDC admin server host
     * @return KDC admin server host
     */
    public static String kdcAdminServerHost() {
        // Falls back to loopback when unset.
        return Configs.get(KDC_ADMIN_SERVER_KEY, Constants.DEFAULT_IP_ADDR_STRING);
    }
}
