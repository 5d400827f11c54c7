/*
 * Checks that service znodes sit under the /ctdfs root and that the keytab file a context writes
 * is readable and writable by its owner only.
 */
package com.privevik.ctdfs.core.common;

import static org.junit.Assert.assertEquals;

import com.privevik.ctdfs.core.ClusterTests;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

public class ContextTest {

    @Test
    public void serviceZNodesUnderTheConfiguredRoot() throws Exception {
        ClusterTests.cluster();
        assertEquals("/ctdfs/services/rest", Context.restServicesZNode());
        assertEquals("/ctdfs/services/ftp", Context.ftpServicesZNode());
        assertEquals("/ctdfs/services/monitor", Context.monitorServicesZNode());
    }

    @Test
    public void theKeytabIsForItsUserAlone() throws Exception {
        ClusterTests.context().createKeyTabFile(new Configuration());
        // The permission string rw------- is mode 600.
        assertEquals(PosixFilePermissions.fromString("rw-------"),
                Files.getPosixFilePermissions(Paths.get(DFSContext.getKeyTabFileName())));
    }
}
