/*
 * Checks that Umask.getUMask reads dfs.permissions.umask-mode in octal ("022" gives 022) and in
 * symbolic form ("u=rwx,g=rx,o=" gives 027). Both an unparsable value and an unset key give 077.
 */
package com.privevik.ctdfs.core.fs.permission;

import static org.junit.Assert.assertEquals;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.permission.FsPermission;
import org.junit.Test;

public class UmaskTest {

    private static FsPermission umask(String mode) {
        // false loads no default resources, so only the key set here can affect the result.
        Configuration conf = new Configuration(false);
        if (mode != null) {
            conf.set("dfs.permissions.umask-mode", mode);
        }
        return Umask.getUMask(conf);
    }

    @Test
    public void octalSymbolicUnparsableAndUnset() {
        assertEquals(022, umask("022").toShort());
        assertEquals(027, umask("u=rwx,g=rx,o=").toShort());
        assertEquals(077, umask("not-a-mask").toShort());
        assertEquals(077, umask(null).toShort());
    }
}
