/*
 * Builds the FsPermission umask from the Configuration: the key's value, when present, goes
 * through UmaskParser, and the default constant is kept when the key is absent or parsing throws
 * IllegalArgumentException.
 */
package com.privevik.ctdfs.core.fs.permission;

import com.privevik.ctdfs.core.common.DFSConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.permission.FsPermission;

public class Umask {
    private static final Log LOG = LogFactory.getLog(Umask.class);

    public static FsPermission getUMask(Configuration conf) {
        // default value
        int umask = DFSConstants.DFS_PERMISSIONS_UMASK_DEFAULT;
        String confUmask = conf.get(DFSConstants.DFS_PERMISSIONS_UMASK_KEY);
        try {
            if (confUmask != null) {
                umask = new UmaskParser(confUmask).getUMask();
            }
        } catch (IllegalArgumentException iae) {
            // Provide more explanation for user-facing message
            String type = iae instanceof NumberFormatException ? "decimal" : "octal or symbolic";
            String error = "Unable to parse umask: " + confUmask + " as " + type + " umask.";
            LOG.warn(error);
        }

        // A failed parse only logs a warning, so the caller still gets the default; the int is
        // narrowed to short because FsPermission takes a short.
        return new FsPermission((short) umask);
    }
}
