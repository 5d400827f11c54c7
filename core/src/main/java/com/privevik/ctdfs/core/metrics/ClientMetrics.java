/*
 * Counts DFS client operations per host, user and mount label set in Prometheus counters, serves
 * the mount's registry over an embedded Jetty server on a free port, and pushes it to a gateway
 * through MetricsPusher. The constructor registers seven counters and nine *_60s gauges in that
 * registry and builds nine unregistered snapshot gauges. It then calls startup, which starts the
 * server and a repeating timer. Every 60 seconds, and once more in shutdown, window sets each
 * *_60s gauge to how far its source has grown since the previous run, and then the registry is
 * pushed. The incr methods take the three label values in order.
 */
package com.privevik.ctdfs.core.metrics;

import com.privevik.ctdfs.core.common.ConfServlet;
import com.privevik.ctdfs.core.common.DFSContext;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;
import io.prometheus.client.exporter.MetricsServlet;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * DFS client counters
 * http://IP:PORT/metrics
 * <p><pre>
 * Gets:
 * dfs_client_gets_total
 * Lists:
 * dfs_client_lists_total
 * Reads:
 * dfs_client_reads_total
 * Creates:
 * dfs_client_creates_total
 * Deletes:
 * dfs_client_deletes_total
 * Renames:
 * dfs_client_renames_total
 * Failtures:
 * dfs_client_failtures_total
 * Window Counts:
 * dfs_client_gets_60s
 * dfs_client_lists_60s
 * dfs_client_reads_60s
 * dfs_client_creates_60s
 * dfs_client_deletes_60s
 * dfs_client_renames_60s
 * dfs_client_failtures_60s
 * </pre></p>
 */
public class ClientMetrics {
    private static final Log LOG = LogFactory.getLog(ClientMetrics.class);
    /**
     * Registry for this mount point from the metrics context; everything registered in it is
     * served at /metrics and pushed to the gateway.
     */
    public CollectorRegistry clientCollectorRegistry;
    private DFSContext dfsContext;
    private String mountPoint;
    private final MetricsPusher metricsPusher;
    // A daemon thread, so a failed startup leaves nothing keeping the JVM running.
    private Timer timer = new Timer(true);
    /**
     * Wall-clock millis and count of window runs, both updated on each run.
     */
    private long lastSnapshot = 0;
    private int snapshotCount = 0;
    /**
     * Created by startup only while still null.
     */
    private Server server;
    /**
     * Stays null until startup has started the server.
     */
    private String url = null;
    /**
     * Running totals per label set; each label set gets its own child on its first increment.
     */
    private final Counter lists;
    private final Counter gets;
    private final Counter reads;
    private final Counter creates;
    private final Counter deletes;
    private final Counter renames;
    private final Counter failtures;
    /**
     * Per label set, how much the matching counter grew between the last two window runs.
     */
    private final Gauge lists_60s;
    private final Gauge gets_60s;
    private final Gauge reads_60s;
    private final Gauge creates_60s;
    private final Gauge deletes_60s;
    private final Gauge renames_60s;
    private final Gauge failtures_60s;
    /**
     * Counter values as of the previous window run. They are built with create() instead of
     * register(), so they are not in the registry and are neither served nor pushed.
     */
    private final Gauge lists_lastSnapshot;
    private final Gauge gets_lastSnapshot;
    private final Gauge reads_lastSnapshot;
    private final Gauge creates_lastSnapshot;
    private final Gauge deletes_lastSnapshot;
    private final Gauge renames_lastSnapshot;
    private final Gauge failtures_lastSnapshot;
    /**
     * The byte gauges follow DFSContext's read and write statistics rather than a counter of this
     * class.
     */
    private final Gauge bytes_read_60s;
    private final Gauge bytes_write_60s;
    private final Gauge bytes_read_lastSnapshot;
    private final Gauge bytes_write_lastSnapshot;

    /**
     * labelValues must be three values for host, user and mount, in that order; startup uses them
     * to seed the byte snapshots. Registration fails if the registry already holds a collector
     * with one of these names, such as one from a second instance given the same registry.
     */
    public ClientMetrics(DFSContext dfsContext, String mountPoint, String... labelValues) throws Exception {
        this.dfsContext = dfsContext;
        this.metricsPusher = new MetricsPusher(dfsContext);
        this.clientCollectorRegistry = dfsContext.getMetricsContext().getClientCollectorRegistry(mountPoint);
        this.mountPoint = mountPoint;
        lists = (Counter) Counter.build()
                .name("dfs_client_lists_total")
                .labelNames("host", "user", "mount")
                .help("Total lists.")
                .register(clientCollectorRegistry);
        gets = (Counter) Counter.build()
                .name("dfs_client_gets_total")
                .labelNames("host", "user", "mount")
                .help("Total gets.")
                .register(clientCollectorRegistry);
        reads = (Counter) Counter.build()
                .name("dfs_client_reads_total")
                .labelNames("host", "user", "mount")
                .help("Total reads.")
                .register(clientCollectorRegistry);
        creates = (Counter) Counter.build()
                .name("dfs_client_creates_total")
                .labelNames("host", "user", "mount")
                .help("Total creates.")
                .register(clientCollectorRegistry);
        deletes = (Counter) Counter.build()
                .name("dfs_client_deletes_total")
                .labelNames("host", "user", "mount")
                .help("Total deletes.")
                .register(clientCollectorRegistry);
        renames = (Counter) Counter.build()
                .name("dfs_client_renames_total")
                .labelNames("host", "user", "mount")
                .help("Total renames.")
                .register(clientCollectorRegistry);
        failtures = (Counter) Counter.build()
                .name("dfs_client_failtures_total")
                .labelNames("host", "user", "mount")
                .help("Total failtures.")
                .register(clientCollectorRegistry);
        lists_60s = (Gauge) Gauge.build()
                .name("dfs_client_lists_60s")
                .labelNames("host", "user", "mount")
                .help("lists in 60s.")
                .register(clientCollectorRegistry);
        gets_60s = (Gauge) Gauge.build()
                .name("dfs_client_gets_60s")
                .labelNames("host", "user", "mount")
                .help("gets in 60s.")
                .register(clientCollectorRegistry);
        reads_60s = (Gauge) Gauge.build()
                .name("dfs_client_reads_60s")
                .labelNames("host", "user", "mount")
                .help("reads in 60s.")
                .register(clientCollectorRegistry);
        creates_60s = (Gauge) Gauge.build()
                .name("dfs_client_creates_60s")
                .labelNames("host", "user", "mount")
                .help("creates in 60s.")
                .register(clientCollectorRegistry);
        deletes_60s = (Gauge) Gauge.build()
                .name("dfs_client_deletes_60s")
                .labelNames("host", "user", "mount")
                .help("deletes in 60s.")
                .register(clientCollectorRegistry);
        renames_60s = (Gauge) Gauge.build()
                .name("dfs_client_renames_60s")
                .labelNames("host", "user", "mount")
                .help("renames in 60s.")
                .register(clientCollectorRegistry);
        failtures_60s = (Gauge) Gauge.build()
                .name("dfs_client_failtures_60s")
                .labelNames("host", "user", "mount")
                .help("failtures in 60s.")
                .register(clientCollectorRegistry);
        lists_lastSnapshot = Gauge.build()
                .name("dfs_client_lists_lastSnapshot")
                .labelNames("host", "user", "mount")
                .help("lists last snapshot.")
                .create();
        gets_lastSnapshot = Gauge.build()
                .name("dfs_client_gets_lastSnapshot")
                .labelNames("host", "user", "mount")
                .help("gets last snapshot.")
                .create();
        reads_lastSnapshot = Gauge.build()
                .name("dfs_client_reads_lastSnapshot")
                .labelNames("host", "user", "mount")
                .help("reads last snapshot.")
                .create();
        creates_lastSnapshot = Gauge.build()
                .name("dfs_client_creates_lastSnapshot")
                .labelNames("host", "user", "mount")
                .help("creates last snapshot.")
                .create();
        deletes_lastSnapshot = Gauge.build()
                .name("dfs_client_deletes_lastSnapshot")
                .labelNames("host", "user", "mount")
                .help("deletes last snapshot.")
                .create();
        renames_lastSnapshot = Gauge.build()
                .name("dfs_client_renames_lastSnapshot")
                .labelNames("host", "user", "mount")
                .help("renames last snapshot.")
                .create();
        failtures_lastSnapshot = Gauge.build()
                .name("dfs_client_failtures_lastSnapshot")
                .labelNames("host", "user", "mount")
                .help("failtures last snapshot.")
                .create();

        bytes_read_60s = (Gauge) Gauge.build()
                .name("dfs_client_bytes_read_60s")
                .labelNames("host", "user", "mount")
                .help("bytes bean read in 60s.")
                .register(clientCollectorRegistry);
        bytes_write_60s = (Gauge) Gauge.build()
                .name("dfs_client_bytes_write_60s")
                .labelNames("host", "user", "mount")
                .help("bytes bean written in 60s.")
                .register(clientCollectorRegistry);
        bytes_read_lastSnapshot = Gauge.build()
                .name("dfs_client_read_lastSnapshot")
                .labelNames("host", "user", "mount")
                .help("bytes bean read snapshot.")
                .create();
        bytes_write_lastSnapshot = Gauge.build()
                .name("dfs_client_write_lastSnapshot")
                .labelNames("host", "user", "mount")
                .help("bytes bean written snapshot.")
                .create();

        // Called last, since the timer task it schedules reads every field assigned above.
        startup(labelValues);
    }

    /**
     * Seeding the two byte snapshot gauges gives each a child for these label values. Window only
     * visits label sets a gauge already has, so without this step the byte gauges would never be
     * set.
     */
    private void startup(String... labelValues) throws IOException, URISyntaxException {
        bytes_read_lastSnapshot.labels(labelValues).set(0L);
        bytes_write_lastSnapshot.labels(labelValues).set(0L);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        // The registry is served as Prometheus text at /metrics, as JSON at /jsonmetrics, and the
        // context's configuration at /conf.
        context.addServlet(new ServletHolder(new MetricsServlet(clientCollectorRegistry)), "/metrics");
        context.addServlet(new ServletHolder(new JsonMetricsServlet()), "/jsonmetrics");
        context.addServlet(new ServletHolder(new ConfServlet(dfsContext.getConf())), "/conf");
        if (null == server) {
            // Port 0 lets the operating system choose a free port, which is read back from the
            // first connector after start.
            server = new Server(0);
            server.setHandler(context);
            try {
                server.start();
            } catch (Exception e) {
                // Jetty's checked Exception becomes an IOException, and the constructor fails
                // before the timer is scheduled.
                throw new IOException("ClientMetrics Server start failed:" + e.getMessage(), e);
            }
            url = "http://" + DFSContext.getHostName() + ":" + server.getConnectors()[0].getLocalPort();
        }
        // Every 60s: update window gauges and push to the gateway
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The 60s gauges are refreshed before the push so the gateway receives the latest
                // window.
                window();
                try {
                    metricsPusher.pushClientMetrics(clientCollectorRegistry);
                } catch (IOException e) {
                    LOG.info("push metrics to gateway failed:" + e.getMessage(), e);
                }
            }
        }, 60000L, 60000L);
    }

    /**
     * Runs a final window and push so counts since the last timer run are not lost, then cancels
     * the timer and stops the server; stop failures are only logged.
     */
    public void shutdown() {
        window();
        try {
            metricsPusher.pushClientMetrics(clientCollectorRegistry);
        } catch (IOException e) {
            LOG.info("push metrics to gateway failed:" + e.getMessage(), e);
        }
        timer.cancel();
        try {
            server.stop();
        } catch (Exception e) {
            LOG.info("server stop failed:" + e.getMessage(), e);
        }
    }

    public String getURL() {
        return url;
    }

    /**
     * labels() creates the child for a new label set starting at 0, so the first call for it makes
     * the count 1; the Prometheus client rejects a label count other than three.
     */
    public void incrLists(String... labelValues) {
        lists.labels(labelValues).inc();
    }

    public void incrGets(String... labelValues) {
        gets.labels(labelValues).inc();
    }

    public void incrReads(String... labelValues) {
        reads.labels(labelValues).inc();
    }

    public void incrCreates(String... labelValues) {
        creates.labels(labelValues).inc();
    }

    public void incrDeletes(String... labelValues) {
        deletes.labels(labelValues).inc();
    }

    public void incrRenames(String... labelValues) {
        renames.labels(labelValues).inc();
    }

    public void incrFailtures(String... labelValues) {
        failtures.labels(labelValues).inc();
    }

    // Sets each *_60s gauge to the change since the previous snapshot
    // The timer and shutdown both run it.
    private synchronized void window() {
        lastSnapshot = System.currentTimeMillis();
        snapshotCount++;
        // For each label set the counter has seen, the gauge gets current minus snapshot and the
        // snapshot moves to current. For example, a snapshot of 5 and a count of 12 give lists_60s
        // 7 and a snapshot of 12. A label set that is new since the last run has a snapshot of 0,
        // so its whole total is reported.
        for (Collector.MetricFamilySamples metricFamilySamples : lists.collect()) {
            for (Collector.MetricFamilySamples.Sample sample : metricFamilySamples.samples) {
                // Label values come back in label-name order, so they address the same child in
                // the counter, snapshot and window gauge.
                String[] labelValues = sample.labelValues.toArray(new String[sample.labelValues.size()]);
                double current = lists.labels(labelValues).get();
                double last = lists_lastSnapshot.labels(labelValues).get();
                lists_lastSnapshot.labels(labelValues).set(current);
                lists_60s.labels(labelValues).set(current - last);
            }
        }
        // The gets, reads, creates, deletes, renames and failtures loops repeat these steps, each
        // with its own counter, snapshot gauge and window gauge.
        for (Collector.MetricFamilySamples metricFamilySamples : gets.collect()) {
            for (Collector.MetricFamilySamples.Sample sample : metricFamilySamples.samples) {
                String[] labelValues = sample.labelValues.toArray(new String[sample.labelValues.size()]);
                double current = gets.labels(labelValues).get();
                double last = gets_lastSnapshot.labels(labelValues).get();
                gets_lastSnapshot.labels(labelValues).set(current);
                gets_60s.labels(labelValues).set(current - last);
            }
        }
        for (Collector.MetricFamilySamples metricFamilySamples : reads.collect()) {
            for (Collector.MetricFamilySamples.Sample sample : metricFamilySamples.samples) {
                String[] labelValues = sample.labelValues.toArray(new String[sample.labelValues.size()]);
                double current = reads.labels(labelValues).get();
                double last = reads_lastSnapshot.labels(labelValues).get();
                reads_lastSnapshot.labels(labelValues).set(current);
                reads_60s.labels(labelValues).set(current - last);
            }
        }
        for (Collector.MetricFamilySamples metricFamilySamples : creates.collect()) {
            for (Collector.MetricFamilySamples.Sample sample : metricFamilySamples.samples) {
                String[] labelValues = sample.labelValues.toArray(new String[sample.labelValues.size()]);
                double current = creates.labels(labelValues).get();
                double last = creates_lastSnapshot.labels(labelValues).get();
                creates_lastSnapshot.labels(labelValues).set(current);
                creates_60s.labels(labelValues).set(current - last);
            }
        }
        for (Collector.MetricFamilySamples metricFamilySamples : deletes.collect()) {
            for (Collector.MetricFamilySamples.Sample sample : metricFamilySamples.samples) {
                String[] labelValues = sample.labelValues.toArray(new String[sample.labelValues.size()]);
                double current = deletes.labels(labelValues).get();
                double last = deletes_lastSnapshot.labels(labelValues).get();
                deletes_lastSnapshot.labels(labelValues).set(current);
                deletes_60s.labels(labelValues).set(current - last);
            }
        }
        for (Collector.MetricFamilySamples metricFamilySamples : renames.collect()) {
            for (Collector.MetricFamilySamples.Sample sample : metricFamilySamples.samples) {
                String[] labelValues = sample.labelValues.toArray(new String[sample.labelValues.size()]);
                double current = renames.labels(labelValues).get();
                double last = renames_lastSnapshot.labels(labelValues).get();
                renames_lastSnapshot.labels(labelValues).set(current);
                renames_60s.labels(labelValues).set(current - last);
            }
        }
        for (Collector.MetricFamilySamples metricFamilySamples : failtures.collect()) {
            for (Collector.MetricFamilySamples.Sample sample : metricFamilySamples.samples) {
                String[] labelValues = sample.labelValues.toArray(new String[sample.labelValues.size()]);
                double current = failtures.labels(labelValues).get();
                double last = failtures_lastSnapshot.labels(labelValues).get();
                failtures_lastSnapshot.labels(labelValues).set(current);
                failtures_60s.labels(labelValues).set(current - last);
            }
        }
        // The byte loops walk the snapshot gauge's label sets, as there is no byte counter. Each
        // label set takes the same static DFSContext statistics value, so every label set reports
        // the same byte total.
        for (Collector.MetricFamilySamples metricFamilySamples : bytes_read_lastSnapshot.collect()) {
            for (Collector.MetricFamilySamples.Sample sample : metricFamilySamples.samples) {
                String[] labelValues = sample.labelValues.toArray(new String[sample.labelValues.size()]);
                // For example, 4096 bytes read at the previous run and 10240 now give
                // bytes_read_60s 6144.
                double current = DFSContext.getStatistics().getBytesRead();
                double last = bytes_read_lastSnapshot.labels(labelValues).get();
                this.bytes_read_lastSnapshot.labels(labelValues).set(current);
                this.bytes_read_60s.labels(labelValues).set(current - last);
            }
        }
        for (Collector.MetricFamilySamples metricFamilySamples : bytes_write_lastSnapshot.collect()) {
            for (Collector.MetricFamilySamples.Sample sample : metricFamilySamples.samples) {
                String[] labelValues = sample.labelValues.toArray(new String[sample.labelValues.size()]);
                // Written bytes follow the same steps using getBytesWritten.
                double current = DFSContext.getStatistics().getBytesWritten();
                double last = bytes_write_lastSnapshot.labels(labelValues).get();
                this.bytes_write_lastSnapshot.labels(labelValues).set(current);
                this.bytes_write_60s.labels(labelValues).set(current - last);
            }
        }
    }

    /**
     * Serves metrics for the default context and bumps lists without end, so the endpoint and
     * pushes can be watched until the process is killed. With one user3 increment every 5 seconds,
     * each 60-second window shows about 12 for user3.
     */
    public static void main(String[] args) throws Exception {
        DFSContext dfsContext = DFSContext.getDefaultContext();
        // one value per label: host, user, mount
        String host = DFSContext.getHostName();
        // The mount point "user1" picks the registry, while the labels host, "user1" and "billing"
        // only seed the byte snapshots.
        ClientMetrics ClientMetrics1 = new ClientMetrics(dfsContext, "user1", host, "user1", "billing");
        System.out.println("ClientMetrics.getURL()" + ClientMetrics1.getURL());
        ClientMetrics1.incrLists(host, "user1", "billing");
        // user1 and user2 are counted once, so their lists_60s show 1 after the first window and 0
        // after that.
        ClientMetrics1.incrLists(host, "user2", "billing");
        while (true) {
            ClientMetrics1.incrLists(host, "user3", "billing");
            Thread.sleep(5000L);
        }
    }
}
