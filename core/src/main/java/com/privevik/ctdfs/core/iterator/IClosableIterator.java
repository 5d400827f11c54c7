/*
 * An iterator whose next() may throw IOException and which must be closed.
 */
package com.privevik.ctdfs.core.iterator;

import java.io.Closeable;
import java.io.IOException;

public interface IClosableIterator<T> extends Closeable {

    boolean hasNext();

    T next() throws IOException;

}
