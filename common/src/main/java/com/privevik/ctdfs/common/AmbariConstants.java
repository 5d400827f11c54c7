/*
 * Constants for talking to an Ambari server's REST API: header values for basic authentication,
 * path segments for request URLs, and field names and a status code for reading replies. Nested
 * holder classes group them by request and response. The package-private keys at the end pair each
 * configuration property with its default, so code in the same package can look them up together.
 */
package com.privevik.ctdfs.common;

public class AmbariConstants {
    public static class Request {
        /**
         * Every holder here has a private constructor, so none can be instantiated and only the
         * static fields are used.
         */
        private Request() {
        }

        public static class Header {
            private Header() {
            }

            public static final String AUTH_KEY = "Authorization";
            /**
             * The trailing space separates the scheme from the credentials appended after it,
             * giving a value of the form "Basic <encoded credentials>".
             */
            public static final String AUTH_BASIC_PREFIX = "Basic ";
            public static final String ADMIN_USERNAME = "admin";
        }

        public static class Path {
            private Path() {
            }

            /**
             * These are bare segments with no slashes, so callers supply the separators when
             * joining them into a URL path.
             */
            public static final String API = "api";
            public static final String VERSION = "v1";
            public static final String CLUSTERS = "clusters";
            public static final String SERVICES = "services";
            public static final String COMPONENTS = "components";
            public static final String HOSTS = "hosts";
        }
    }

    /**
     * Lookups by these names must match the reply's spelling and case exactly, and the styles
     * vary, e.g. PercentUsed, cpu_system and HostRoles.
     */
    public static class Response {
        public static final String SERVICE_COMPONENT_INFO_KEY = "ServiceComponentInfo";
        public static final String METRICS_KEY = "metrics";
        public static final String HOST_COMPONENTS_KEY = "host_components";
        public static final String ITEMS_KEY = "items";
        public static final String STATE_KEY = "state";
        public static final String HDFS_DISK_USED_PERCENT_KEY = "PercentUsed";
        public static final String SAFE_MODE_KEY = "Safemode";
        public static final String CPU_KEY = "cpu";
        public static final String JVM_KEY = "jvm";
        public static final String RPC_KEY = "rpc";
        public static final String HREF_KEY = "href";
        public static final String HOST_ROLES_KEY = "HostRoles";
        public static final String DFS_KEY = "dfs";
        public static final String DISK_KEY = "disk";
        public static final String HOSTS_KEY = "Hosts";
        public static final String STARTED_COUNT_KEY ="started_count";
        public static final String TOTAL_COUNT_KEY = "total_count";
        public static final String CPU_SYSTEM_KEY = "cpu_system";
        public static final String JVM_USED_M_KEY = "memHeapUsedM";
        public static final String CLIENT_KEY = "client";
        public static final String CLUSTER_NAME_GOT_KEY = "cluster_name";
        public static final String COMPONENT_NAME_KEY = "component_name";
        public static final String HOST_NAME_KEY = "host_name";
        public static final String FSNAMESYSTEM_KEY = "FSNamesystem";
        public static final String DATANODE_KEY = "datanode";
        public static final String DISK_TOTAL_SIZE_GB_KEY = "disk_total";
        public static final String DISK_FREE_SIZE_GB_KEY = "disk_free";
        public static final String NUM_OPEN_CONNECTIONS_KEY = "NumOpenConnections";
        public static final String CORRUPT_BLOCKS_KEY = "CorruptBlocks";
        public static final String BYTES_READ_KEY = "bytes_read";
        public static final String BYTES_WRITTEN_KEY = "bytes_written";
        public static final String BLKS_READ_KEY = "blocks_read";
        public static final String BLKS_WRITTEN_KEY = "blocks_written";

        // HTTP 201 Created
        public static final int OK_CODE = 201;
        public static final String HOSTNAME_REQUEST_KEY = "hostname";
        private Response() {}
    }

    /**
     * Each key is followed by its default, e.g. BaseContext.getInt(SERVER_PORT_KEY,
     * DEFAULT_SERVER_PORT_VALUE) gives 8080 when no loaded resource sets ctdfs.ambari.server.port.
     */
    static final String SERVER_HOST_KEY = "ctdfs.ambari.server.host";
    static final String DEFAULT_SERVER_HOST_VALUE = "127.0.0.1";
    static final String SERVER_PORT_KEY = "ctdfs.ambari.server.port";
    static final int DEFAULT_SERVER_PORT_VALUE = 8080;
    /**
     * Any cluster not named ctdfs needs this property set explicitly.
     */
    static final String CLUSTER_NAME_KEY = "ctdfs.ambari.cluster.name";
    static final String DEFAULT_CLUSTER_NAME_VALUE = "ctdfs";

    private AmbariConstants() {
    }
}
