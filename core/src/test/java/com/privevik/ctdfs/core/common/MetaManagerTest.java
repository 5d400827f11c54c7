/*
 * Checks how row keys relate to child row-key prefixes: a child's key is its parent's prefix
 * followed by its name.
 */
package com.privevik.ctdfs.core.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.hadoop.fs.Path;
import org.junit.Test;

public class MetaManagerTest {

    @Test
    public void childKeysStartWithTheirParentsPrefix() {
        String prefix = MetaManager.getChildRowKeyPrefix(new Path("dfs://m/a/b"));
        assertEquals(32, prefix.length());
        assertEquals(prefix + "c.txt", MetaManager.getRowKey(new Path("dfs://m/a/b/c.txt")));
        assertEquals(prefix, MetaManager.getChildRowKeyPrefix("dfs://m/a/b"));
        // The sibling bc starts with the name b, yet its key must not fall under b's prefix, so a
        // prefix scan of b does not pick it up.
        assertFalse(MetaManager.getRowKey(new Path("dfs://m/a/bc")).startsWith(prefix));
        // The mount name is part of the prefix, so the same path under another mount gives another
        // prefix.
        assertFalse(MetaManager.getChildRowKeyPrefix(new Path("dfs://n/a/b")).equals(prefix));
    }

    @Test
    public void theRootsKeyIsItsOwnChildPrefix() {
        String root = MetaManager.getRowKey(new Path("dfs://m/"));
        assertEquals(root, MetaManager.getRowKey(new Path("dfs://m")));
        // The root's key is also the prefix that its top-level children are scanned by.
        assertEquals(root, MetaManager.getChildRowKeyPrefix(new Path("dfs://m/")));
        assertTrue(MetaManager.getRowKey(new Path("dfs://m/a")).startsWith(root));
        assertEquals(root + "a", MetaManager.getRowKey(new Path("dfs://m/a")));
    }
}
