/*
 * Checks that SocketLogger sends log events to receivers listed as child znodes of "logreceivers"
 * under the context's root znode, and that it follows changes to that list. Receiver listens on
 * loopback, reads serialized log4j2 LogEvent objects from one connection at a time and queues
 * their formatted messages. awaitLine logs an event repeatedly until a line arrives, because a
 * newly listed receiver need not be picked up at once. The test lists, replaces, removes and
 * re-adds receivers, then checks that building a SocketLogger leaves a started console appender on
 * an existing application logger.
 */
package com.privevik.ctdfs.core.common;

import static org.junit.Assert.assertTrue;

import com.privevik.ctdfs.core.ClusterTests;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.utils.ZKPaths;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.junit.Test;

public class SocketLoggerTest {

    /**
     * A loopback log receiver that reads serialized log4j2 events.
     */
    private static class Receiver implements AutoCloseable {
        /**
         * Port 0 takes a free ephemeral port, with a backlog of 5, bound to the loopback address
         * only.
         */
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        /**
         * Filled by the accept thread; drained by next, awaitLine and the explicit clear.
         */
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

        Receiver() throws IOException {
            // Each accepted connection is read until readObject throws, on stream end or socket
            // close, and the catch then returns to accept. Closing the server makes accept throw,
            // and the isClosed check then ends the thread.
            Thread thread = new Thread(() -> {
                while (!server.isClosed()) { // one sender after another
                    try (Socket socket = server.accept(); ObjectInputStream in = new ObjectInputStream(socket.getInputStream())) {
                        while (true) {
                            lines.add(((LogEvent) in.readObject()).getMessage().getFormattedMessage());
                        }
                    } catch (Exception end) {
                        // the sender went away or the receiver was closed
                    }
                }
            });
            // Daemon, so a thread blocked in accept does not keep the JVM alive after the tests.
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * Used as the child znode name under logreceivers, so the registration itself carries the
         * address to connect to.
         */
        String name() {
            return "127.0.0.1:" + server.getLocalPort();
        }

        String next() throws InterruptedException {
            // Returns null after 30 seconds without a line, and the callers' assertions treat null
            // as failure.
            return lines.poll(30, TimeUnit.SECONDS);
        }

        @Override
        public void close() throws IOException {
            server.close();
        }
    }

    /**
     * Sends the event at most 30 times, one second apart, because events sent before the logger
     * connects are not received. The first line that arrives must look like "EVENT ... first
     * event", starting with "EVENT " and ending with a space and the event text.
     */
    private static void awaitLine(SocketLogger logger, Receiver receiver, String event) throws InterruptedException {
        String line = null;
        for (int i = 0; i < 30 && line == null; i++) {
            logger.eventLog(event);
            line = receiver.lines.poll(1, TimeUnit.SECONDS);
        }
        assertTrue(line, line != null && line.startsWith("EVENT ") && line.endsWith(" " + event));
    }

    @Test
    public void linesReachTheListedReceiverAndFollowItsReplacement() throws Exception {
        DFSContext context = ClusterTests.context();
        CuratorFramework zk = context.getCuratorFramework();
        String receivers = ZKPaths.makePath(context.getRootZNode(), "logreceivers");
        try (Receiver first = new Receiver(); Receiver second = new Receiver(); Receiver third = new Receiver()) {
            // creatingParentsIfNeeded also creates the logreceivers node for the first
            // registration.
            zk.create().creatingParentsIfNeeded().forPath(ZKPaths.makePath(receivers, first.name()), "up".getBytes());
            SocketLogger logger = context.getSocketLogger();
            awaitLine(logger, first, "first event");
            // awaitLine may have sent "first event" several times, so the loop below skips those
            // repeats before it expects the EXCEPTION line.
            logger.exceptionLog("it broke", new IOException("boom"));
            String exception = first.next();
            while (exception != null && exception.contains("first event")) {
                exception = first.next();
            }
            assertTrue(exception, exception != null && exception.startsWith("EXCEPTION ") && exception.endsWith(" it broke"));

            zk.create().forPath(ZKPaths.makePath(receivers, second.name()), "up".getBytes());
            Thread.sleep(2000); // the logger switches only to a receiver its cache already holds
            // Removing the first receiver leaves only the second, so the logger must move to it.
            zk.delete().forPath(ZKPaths.makePath(receivers, first.name()));
            awaitLine(logger, second, "second event");

            // the only receiver goes, and the next one listed is taken up
            zk.delete().forPath(ZKPaths.makePath(receivers, second.name()));
            zk.create().forPath(ZKPaths.makePath(receivers, third.name()), "up".getBytes());
            awaitLine(logger, third, "third event");
            // it goes and comes back, with its old appender still attached
            zk.delete().forPath(ZKPaths.makePath(receivers, third.name()));
            Thread.sleep(2000);
            zk.create().forPath(ZKPaths.makePath(receivers, third.name()), "up".getBytes());
            Thread.sleep(2000);
            // Drops repeats of "third event" still queued from before, which would otherwise be
            // taken first and fail the "third event again" check.
            third.lines.clear();
            awaitLine(logger, third, "third event again");
            // Unlisted before the try block closes the receivers.
            zk.delete().forPath(ZKPaths.makePath(receivers, third.name()));
        }

        // a logger of the application's, made first, keeps its console appender
        Logger app = LoggerContext.getContext().getLogger("app");
        // The new instance is discarded; only its effect on the shared log4j2 context is checked.
        new SocketLogger(context);
        // Passes only if some appender of the app logger is both a ConsoleAppender and still
        // started.
        assertTrue(app.getAppenders().values().stream().anyMatch(appender -> appender instanceof ConsoleAppender && appender.isStarted()));
    }
}
