/*
 * Exposes a byte range of a physical file, taken from a ReadHandle, as a seekable Hadoop input
 * stream of its own. The outer class only wraps the private DFSInputStream, which keeps an
 * absolute position into the physical stream plus fixed start and end bounds. Sequential reads,
 * skips and seeks are clamped to or checked against that range, while getPos, seek and the
 * positional reads use offsets relative to start. Closing clears the handle's reading flag and
 * closes the physical stream.
 */
package com.privevik.ctdfs.core.fs.stream;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.ByteBufferReadable;
import org.apache.hadoop.fs.CanSetDropBehind;
import org.apache.hadoop.fs.CanSetReadahead;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSInputStream;

public class DFSDataInputStream extends FSDataInputStream {

    public DFSDataInputStream(ReadHandle rHandle, long start, long length, int bufsize) throws IOException {
        super(new DFSInputStream(rHandle, start, length, bufsize));
    }

    private static class DFSInputStream extends FSInputStream implements ByteBufferReadable, CanSetDropBehind,
            CanSetReadahead {
        private static final Log LOG = LogFactory.getLog(DFSInputStream.class);
        /**
         * Physical file handle.
         */
        private ReadHandle readHandle;
        /**
         * Current read position.
         */
        private long position;
        /**
         * Start position of the logical file.
         */
        private final long start;
        /**
         * End position of the logical file.
         */
        private final long end;
        /**
         * Physical file stream.
         */
        private FSDataInputStream physicalInputStream;

        private final byte[] oneBytebuff = new byte[1];  // used for 'int read()'

        private boolean isClosed = false;

        /**
         * Example: start 100 and length 50 give end 150, and the physical stream is seeked to 100
         * so the first read returns logical byte 0.
         */
        DFSInputStream(ReadHandle rHandle, long start, long length, int bufferSize) throws IOException {
            if (length < 0) {
                throw new IllegalArgumentException("Negative length [" + length + "]");
            }
            this.readHandle = rHandle;
            this.start = start;
            this.position = start;
            this.end = start + length;

            physicalInputStream = rHandle.getInputStream();
            physicalInputStream.seek(start);
        }

        @Override
        public synchronized int available() throws IOException {
            // Measures from the physical stream's own offset rather than position, and caps the
            // long remainder so it fits the int result.
            long remaining = end - physicalInputStream.getPos();
            if (remaining > Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
            return (int) remaining;
        }

        @Override
        public void mark(int readLimit) {
            // Ignore
        }

        @Override
        public void reset() throws IOException {
            throw new IOException("reset not implemented.");
        }

        @Override
        public synchronized int read() throws IOException {
            int ret = read(oneBytebuff, 0, 1);
            // Masks to 0..255 so a stored byte of -1 is not taken for end of stream.
            return (ret <= 0) ? -1 : (oneBytebuff[0] & 0xff);
        }

        public synchronized int read(ByteBuffer buf) throws IOException {
            // Clamped to the window and moving position, as read(byte[], int, int) does.
            if (position == end) {
                return -1;
            }
            int limit = buf.limit();
            // Shrinks the buffer's limit to at most end - position bytes past its position; for
            // example, position 140 and end 150 with buffer position 0 and limit 100 give limit
            // 10. The finally block restores the caller's limit.
            buf.limit((int) Math.min(limit, buf.position() + end - position));
            try {
                int read = physicalInputStream.read(buf);
                if (read > 0) {
                    position += read;
                }
                return read;
            } finally {
                buf.limit(limit);
            }
        }

        @Override
        public synchronized int read(byte[] b) throws IOException {
            return this.read(b, 0, b.length);
        }

        @Override
        public synchronized int read(byte[] b, int offset, int maxLength) throws IOException {
            int newlen = maxLength;
            int read = -1;

            // Clamps the request to the window: position 140, end 150 and maxLength 100 give
            // newlen 10.
            if (position + maxLength > end) {
                newlen = (int) (end - position);
            }
            // nothing left in the logical file
            if (position == end) {
                return read;
            }

            read = physicalInputStream.read(b, offset, newlen);
            position += read;
            return read;
        }

        @Override
        public synchronized long skip(long n) throws IOException {
            long tmpN = n;
            if (tmpN > 0) {
                // A positive n is cut to what remains, so n 30 at position 140 with end 150 skips
                // 10, and the physical stream is seeked explicitly; zero or negative n skips
                // nothing.
                long actualRemaining = (end - position);
                if (tmpN > actualRemaining) {
                    tmpN = actualRemaining;
                }
                physicalInputStream.seek(tmpN + position);
                position += tmpN;
                return tmpN;
            }

            // Nothing to skip
            return 0;
        }

        /**
         * Return the current offset from the start of the file
         */
        public synchronized long getPos() throws IOException {
            // position is absolute, so start is subtracted: position 140 with start 100 reports
            // 40.
            return position - start;
        }

        public synchronized void seek(long pos) throws IOException {
            // pos is logical: 0 through length are accepted, with length meaning the end of the
            // window, and start is added to get the physical offset.
            validatePosition(pos);
            position = start + pos;
            physicalInputStream.seek(position);
        }

        /**
         * Verify that the seek position is valid.
         */
        private void validatePosition(long pos) throws IOException {
            if (pos < 0) {
                throw new IOException("Negative position: " + pos);
            }

            long length = end - start;
            if (pos > length) {
                throw new IOException("Position behind the end " + "of the stream (length = " + length + "): " + pos);
            }
        }

        /**
         * Not support for this physical stream.
         */
        public boolean seekToNewSource(long targetPos) throws IOException {
            return false;
        }

        /**
         * Read bytes starting from the specified position.
         */
        public int read(long pos, byte[] b, int offset, int length) throws IOException {
            int nlength = length;
            // Clamps to the window without touching position: start 100, end 150, pos 40 and
            // length 20 give nlength 10; a pos at or past the length returns -1.
            if (start + nlength + pos > end) {
                nlength = (int) (end - start - pos);
            }
            if (nlength <= 0){
                return -1;
            }
            return physicalInputStream.read(pos + start, b, offset, nlength);
        }

        public void readFully(long pos, byte[] b, int offset, int length) throws IOException {
            // Unlike the positional read above, a range running past end throws instead of being
            // shortened.
            if (start + length + pos > end) {
                throw new IOException("Not enough bytes to read.");
            }
            physicalInputStream.readFully(pos + start, b, offset, length);
        }

        public void readFully(long pos, byte[] b) throws IOException {
            readFully(pos, b, 0, b.length);
        }

        @Override
        public void setReadahead(Long readahead) throws IOException {
            physicalInputStream.setReadahead(readahead);
        }

        @Override
        public void setDropBehind(Boolean dropBehind) throws IOException {
            physicalInputStream.setDropBehind(dropBehind);
        }

        @Override
        public synchronized void close() throws IOException {
            // Calls after the first do nothing; the handle's reading flag is cleared before the
            // physical stream is closed and both fields are nulled.
            if (!isClosed) {
                readHandle.setReading(false);
                physicalInputStream.close();
                readHandle = null;
                physicalInputStream = null;
                isClosed = true;
            }
        }

        @Override
        public void finalize() {
            // Runs close on collection so a stream dropped without close still clears the handle's
            // flag; errors are only logged.
            try {
                close();
            } catch (IOException e) {
                LOG.warn("finalize exception:" + e.getMessage(), e);
            }
        }

    }
}
