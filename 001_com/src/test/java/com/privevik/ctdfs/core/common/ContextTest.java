package com.privevik.ctdfs.core.common;

import static org.junit.Assert.assertEquals;

import com.privevik.ctdfs.core.ClusterTests;

import org.junit.Test;

public class ContextTest {

    @Test
    public void serviceZNodesUnderTheConfiguredRoot() throws Exception {
        ClusterTests.cluster();
        assertEquals("/ctdfs/services/rest", Context.restServicesZNode());
        assertEquals("/ctdfs/services/ftp", Context.ftpServicesZNode());
        assertEquals("/ctdfs/services/monitor", Context.monitorServicesZNode());
    }
}
