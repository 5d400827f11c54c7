package com.privevik.ctdfs.core.fs.permission;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.permission.FsPermission;

/**
 * Parses an octal or symbolic umask through Hadoop's FsPermission.getUMask, whose own parser is
 * package-private. An unparsable mode throws IllegalArgumentException.
 */
class UmaskParser {
    private final int umask;

    UmaskParser(String mode) {
        Configuration conf = new Configuration(false);
        conf.set(FsPermission.UMASK_LABEL, mode);
        umask = FsPermission.getUMask(conf).toShort();
    }

    int getUMask() {
        return umask;
    }
}
