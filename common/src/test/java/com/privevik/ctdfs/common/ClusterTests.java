package com.privevik.ctdfs.common;

import com.privevik.ctdfs.stubs.LocalCluster;

import java.io.File;

/**
 * The tests' shared local cluster; it writes its client configuration into the test classes, on the classpath.
 */
public final class ClusterTests {
    private ClusterTests() {
    }

    public static LocalCluster cluster() throws Exception {
        return LocalCluster.shared(new File("target/test-classes"));
    }
}
