/*
 * Counts client operations per label set of software, host, user and mount, and every 60 seconds
 * turns those running totals into per-window deltas. The constructor builds cumulative counters
 * and delta gauges in a registry owned by this instance, plus snapshot gauges that are kept
 * outside it, and then calls startup. startup seeds the byte snapshots, serves the registry
 * through an embedded Jetty server and schedules a timer. On each tick the timer runs window() and
 * then hands the registry to metricsPusher. window() stores each counter's current value as the
 * new snapshot and writes the difference from the previous snapshot into the matching 60s gauge.
 * shutdown runs one last window and push, then stops the timer and server.
 */
package com.privevik.ctdfs.core.trash.metrics;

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

public class ClientMetrics {

	private static final Log LOG = LogFactory.getLog(ClientMetrics.class);

	/**
	 * Each instance gets its own registry, so several ClientMetrics can register the same metric
	 * names without a duplicate-name clash.
	 */
	public CollectorRegistry clientCollectorRegistry = new CollectorRegistry();

	private DFSContext dfsContext;
	private String mountPoint;

	private final MetricsPusher metricsPusher;
	// A daemon thread, so a failed startup leaves nothing keeping the JVM running.
	private Timer timer = new Timer(true);
	/**
	 * Set to the wall-clock time of each window() run, while snapshotCount counts those runs,
	 * including the final one from shutdown.
	 */
	private long lastSnapshot = 0;
	private int snapshotCount = 0;
	private Server server;
	private String url = null;

	/**
	 * Cumulative counters that only ever grow, one child per distinct label set passed to the incr
	 * methods.
	 */
	private final Counter lists;
	private final Counter gets;
	private final Counter reads;
	private final Counter creates;
	private final Counter deletes;
	private final Counter renames;
	private final Counter failtures;
	/**
	 * Delta gauges, rewritten by window() for every counter child it finds.
	 */
	private final Gauge lists_60s;
	private final Gauge gets_60s;
	private final Gauge reads_60s;
	private final Gauge creates_60s;
	private final Gauge deletes_60s;
	private final Gauge renames_60s;
	private final Gauge failtures_60s;
	/**
	 * Previous counter values, read and overwritten by window() to compute each delta.
	 */
	private final Gauge lists_lastSnapshot;
	private final Gauge gets_lastSnapshot;
	private final Gauge reads_lastSnapshot;
	private final Gauge creates_lastSnapshot;
	private final Gauge deletes_lastSnapshot;
	private final Gauge renames_lastSnapshot;
	private final Gauge failtures_lastSnapshot;

	private final Gauge bytes_read_60s;
	private final Gauge bytes_write_60s;
	private final Gauge bytes_read_lastSnapshot;
	private final Gauge bytes_write_lastSnapshot;

	/**
	 * labelValues must hold exactly four values in the order software, host, user, mount, or the
	 * labels() calls in startup throw IllegalArgumentException.
	 */
	public ClientMetrics(DFSContext dfsContext, String mountPoint, String... labelValues) throws Exception {
		this.dfsContext = dfsContext;
		this.metricsPusher = new MetricsPusher(dfsContext);
		this.mountPoint = mountPoint;

		lists = Counter.build().name("dfs_client_lists_total").labelNames("software", "host", "user", "mount").help("Total lists.").register(clientCollectorRegistry);

		gets = Counter.build().name("dfs_client_gets_total").labelNames("software", "host", "user", "mount").help(
				"Total gets.").register(clientCollectorRegistry);

		reads = Counter.build().name("dfs_client_reads_total").labelNames("software", "host", "user", "mount").help(
				"Total reads.").register(clientCollectorRegistry);

		creates = Counter.build().name("dfs_client_creates_total").labelNames("software", "host", "user", "mount").help(
				"Total creates.").register(clientCollectorRegistry);

		deletes = Counter.build().name("dfs_client_deletes_total").labelNames("software", "host", "user", "mount").help(
				"Total deletes.").register(clientCollectorRegistry);

		renames = Counter.build().name("dfs_client_renames_total").labelNames("software", "host", "user", "mount").help(
				"Total renames.").register(clientCollectorRegistry);

		failtures = Counter.build().name("dfs_client_failtures_total").labelNames("software", "host", "user", "mount").help(
				"Total failtures.").register(clientCollectorRegistry);

		lists_60s = Gauge.build().name("dfs_client_lists_60s").labelNames("software", "host", "user", "mount").help("lists in 60s.").register(clientCollectorRegistry);

		gets_60s = Gauge.build().name("dfs_client_gets_60s").labelNames("software", "host", "user", "mount").help(
				"gets in 60s.").register(clientCollectorRegistry);

		reads_60s = Gauge.build().name("dfs_client_reads_60s").labelNames("software", "host", "user", "mount").help(
				"reads in 60s.").register(clientCollectorRegistry);

		creates_60s = Gauge.build().name("dfs_client_creates_60s").labelNames("software", "host", "user", "mount").help(
				"creates in 60s.").register(clientCollectorRegistry);

		deletes_60s = Gauge.build().name("dfs_client_deletes_60s").labelNames("software", "host", "user", "mount").help(
				"deletes in 60s.").register(clientCollectorRegistry);

		renames_60s = Gauge.build().name("dfs_client_renames_60s").labelNames("software", "host", "user", "mount").help(
				"renames in 60s.").register(clientCollectorRegistry);

		failtures_60s = Gauge.build().name("dfs_client_failtures_60s").labelNames("software", "host", "user", "mount").help(
				"failtures in 60s.").register(clientCollectorRegistry);

		// Built with create() instead of register(), so snapshots live only in memory and are
		// neither served at /metrics nor pushed.
		lists_lastSnapshot = Gauge.build().name("dfs_client_lists_lastSnapshot").labelNames("software", "host", "user", "mount").help("lists last snapshot.").create();

		gets_lastSnapshot = Gauge.build().name("dfs_client_gets_lastSnapshot").labelNames("software", "host", "user", "mount").help("gets last snapshot.").create();

		reads_lastSnapshot = Gauge.build().name("dfs_client_reads_lastSnapshot").labelNames("software", "host", "user", "mount").help("reads last snapshot.").create();

		creates_lastSnapshot = Gauge.build().name("dfs_client_creates_lastSnapshot").labelNames("software", "host", "user", "mount").help("creates last snapshot.").create();

		deletes_lastSnapshot = Gauge.build().name("dfs_client_deletes_lastSnapshot").labelNames("software", "host", "user", "mount").help("deletes last snapshot.").create();

		renames_lastSnapshot = Gauge.build().name("dfs_client_renames_lastSnapshot").labelNames("software", "host", "user", "mount").help("renames last snapshot.").create();

		failtures_lastSnapshot = Gauge.build().name("dfs_client_failtures_lastSnapshot").labelNames("software", "host", "user", "mount").help("failtures last snapshot.").create();

		bytes_read_60s = Gauge.build().name("dfs_client_bytes_read_60s").labelNames("software", "host", "user", "mount").help(
				"bytes bean read in 60s.").register(clientCollectorRegistry);

		bytes_write_60s = Gauge.build().name("dfs_client_bytes_write_60s").labelNames("software", "host", "user", "mount").help(
				"bytes bean written in 60s.").register(clientCollectorRegistry);

		bytes_read_lastSnapshot = Gauge.build().name("dfs_client_read_lastSnapshot").labelNames("software", "host", "user", "mount").help(
				"bytes bean read snapshot.").create();

		bytes_write_lastSnapshot = Gauge.build().name("dfs_client_write_lastSnapshot").labelNames("software", "host", "user", "mount").help(
				"bytes bean written snapshot.").create();

		// Runs last, because the timer it schedules calls window(), which reads every metric
		// assigned above.
		this.startup(labelValues);
	}

	private void startup(String... labelValues) throws IOException, URISyntaxException {
		// Creates the byte snapshot children at zero for the constructor's label values. window()
		// iterates only existing children, so the byte gauges are reported for this one label set,
		// and the first delta is the whole total so far.
		bytes_read_lastSnapshot.labels(labelValues).set(0);
		bytes_write_lastSnapshot.labels(labelValues).set(0);

		// Setup Jetty for serving Metrics
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");
		// /metrics exposes clientCollectorRegistry, so only the registered counters and 60s gauges
		// appear there.
		context.addServlet(new ServletHolder(new MetricsServlet(clientCollectorRegistry)), "/metrics");
		context.addServlet(new ServletHolder(new JsonMetricsServlet()), "/jsonmetrics");
		context.addServlet(new ServletHolder(new ConfServlet(dfsContext.getConf())), "/conf");

		if (this.server == null) {
			// Port 0 lets the operating system pick a free port, so several clients on one host do
			// not collide.
			this.server = new Server(0);
			this.server.setHandler(context);

			try {
				this.server.start();
			} catch (Exception e) {
				throw new IOException("ClientMetrics Server start failed:" + e.getMessage(), e);
			}
			// The real port is only known after start(), and Server(0) creates a single connector,
			// hence index 0.
			this.url = "http://" + DFSContext.getHostName() + ":" + this.server.getConnectors()[0].getLocalPort();
		}

		// The first run comes 60 seconds after startup, then one every 60 seconds. A push failure
		// is logged and the timer keeps going.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				window();

				try {
					metricsPusher.pushClientMetrics(clientCollectorRegistry);
				} catch (IOException e) {
					LOG.info("push metrics to gateway failed:" + e.getMessage(), e);
				}
			}
		}, 1000 * 60, 1000 * 60);
	}

	public void shutdown() {
		// One last window and push report the partial interval since the previous tick before
		// anything is torn down.
		window();

		try {
			metricsPusher.pushClientMetrics(clientCollectorRegistry);
		} catch (IOException e) {
			LOG.info("push metrics to gateway failed:" + e.getMessage(), e);
		}
		
		// Cancelled only after the final push, so no timer run can race the teardown below.
		this.timer.cancel();

		try {
			this.server.stop();
		} catch (Exception e) {
			LOG.info("server stop failed:" + e.getMessage(), e);
		}

		// Unregisters every collector, so after shutdown /metrics and any later push carry
		// nothing.
		clientCollectorRegistry.clear();
	}

	public String getURL() {
		return url;
	}

	/**
	 * The first call with a new label set creates a child at zero and raises it to 1. The values
	 * must match the four label names in order.
	 */
	public void incrLists(String... labelValues) {
		this.lists.labels(labelValues).inc();
	}

	public void incrGets(String... labelValues) {
		this.gets.labels(labelValues).inc();
	}

	public void incrReads(String... labelValues) {
		this.reads.labels(labelValues).inc();
	}

	public void incrCreates(String... labelValues) {
		this.creates.labels(labelValues).inc();
	}

	public void incrDeletes(String... labelValues) {
		this.deletes.labels(labelValues).inc();
	}

	public void incrRenames(String... labelValues) {
		this.renames.labels(labelValues).inc();
	}

	public void incrFailtures(String... labelValues){
		this.failtures.labels(labelValues).inc();
	}

	// The timer and shutdown both run it.
	private synchronized void window() {
		// synchronized keeps a timer run and a shutdown call from interleaving their read-then-set
		// steps, which could count the same operations in two deltas.
		this.lastSnapshot = System.currentTimeMillis();
		this.snapshotCount++;

		// collect() yields one sample per child that has been touched so far, so label sets never
		// incremented get no delta gauge.
		for (Collector.MetricFamilySamples metricFamilySamples : this.lists.collect()) {
			for (Collector.MetricFamilySamples.Sample sample : metricFamilySamples.samples) {
				String[] labelValues = sample.labelValues.toArray(new String[(sample.labelValues.size())]);

				// The old snapshot must be read before it is overwritten. Example: count 15 and
				// snapshot 10 give a snapshot of 15 and a 60s gauge of 5. A label set seen for the
				// first time has a snapshot child created at 0, so its delta is its full count.
				double current = this.lists.labels(labelValues).get();
				double last = this.lists_lastSnapshot.labels(labelValues).get();
				this.lists_lastSnapshot.labels(labelValues).set(current);
				this.lists_60s.labels(labelValues).set(current - last);
			}
		}

		for (Collector.MetricFamilySamples metricFamilySamples : this.gets.collect()) {
			for (Collector.MetricFamilySamples.Sample sample : metricFamilySamples.samples) {
				String[] labelValues = sample.labelValues.toArray(new String[(sample.labelValues.size())]);

				double current = this.gets.labels(labelValues).get();
				double last = this.gets_lastSnapshot.labels(labelValues).get();
				this.gets_lastSnapshot.labels(labelValues).set(current);
				this.gets_60s.labels(labelValues).set(current - last);
			}
		}

		for (Collector.MetricFamilySamples metricFamilySamples : this.reads.collect()) {
			for (Collector.MetricFamilySamples.Sample sample : metricFamilySamples.samples) {
				String[] labelValues = sample.labelValues.toArray(new String[(sample.labelValues.size())]);

				double current = this.reads.labels(labelValues).get();
				double last = this.reads_lastSnapshot.labels(labelValues).get();
				this.reads_lastSnapshot.labels(labelValues).set(current);
				this.reads_60s.labels(labelValues).set(current - last);
			}
		}

		for (Collector.MetricFamilySamples metricFamilySamples : this.creates.collect()) {
			for (Collector.MetricFamilySamples.Sample sample : metricFamilySamples.samples) {
				String[] labelValues = sample.labelValues.toArray(new String[(sample.labelValues.size())]);

				double current = this.creates.labels(labelValues).get();
				double last = this.creates_lastSnapshot.labels(labelValues).get();
				this.creates_lastSnapshot.labels(labelValues).set(current);
				this.creates_60s.labels(labelValues).set(current - last);
			}
		}

		for (Collector.MetricFamilySamples metricFamilySamples : this.deletes.collect()) {
			for (Collector.MetricFamilySamples.Sample sample : metricFamilySamples.samples) {
				String[] labelValues = sample.labelValues.toArray(new String[(sample.labelValues.size())]);

				double current = this.deletes.labels(labelValues).get();
				double last = this.deletes_lastSnapshot.labels(labelValues).get();
				this.deletes_lastSnapshot.labels(labelValues).set(current);
				this.deletes_60s.labels(labelValues).set(current - last);
			}
		}

		for (Collector.MetricFamilySamples metricFamilySamples : this.renames.collect()) {
			for (Collector.MetricFamilySamples.Sample sample : metricFamilySamples.samples) {
				String[] labelValues = sample.labelValues.toArray(new String[(sample.labelValues.size())]);

				double current = this.renames.labels(labelValues).get();
				double last = this.renames_lastSnapshot.labels(labelValues).get();
				this.renames_lastSnapshot.labels(labelValues).set(current);
				this.renames_60s.labels(labelValues).set(current - last);
			}
		}

		for (Collector.MetricFamilySamples metricFamilySamples : this.failtures.collect()) {
			for (Collector.MetricFamilySamples.Sample sample : metricFamilySamples.samples) {
				String[] labelValues = sample.labelValues.toArray(new String[(sample.labelValues.size())]);

				double current = this.failtures.labels(labelValues).get();
				double last = this.failtures_lastSnapshot.labels(labelValues).get();
				this.failtures_lastSnapshot.labels(labelValues).set(current);
				this.failtures_60s.labels(labelValues).set(current - last);
			}
		}

		for (Collector.MetricFamilySamples metricFamilySamples : this.bytes_read_lastSnapshot.collect()) {
			for (Collector.MetricFamilySamples.Sample sample : metricFamilySamples.samples) {
				String[] labelValues = sample.labelValues.toArray(new String[(sample.labelValues.size())]);

				// The byte total comes from a static DFSContext call rather than from the label
				// set, so every byte snapshot child sees the same process-wide value.
				double current = DFSContext.getStatistics().getBytesRead();
				double last = this.bytes_read_lastSnapshot.labels(labelValues).get();
				this.bytes_read_lastSnapshot.labels(labelValues).set(current);
				this.bytes_read_60s.labels(labelValues).set(current - last);
			}
		}

		for (Collector.MetricFamilySamples metricFamilySamples : this.bytes_write_lastSnapshot.collect()) {
			for (Collector.MetricFamilySamples.Sample sample : metricFamilySamples.samples) {
				String[] labelValues = sample.labelValues.toArray(new String[(sample.labelValues.size())]);

				// Same scheme as for bytes read. Example: 4096 written at the previous window and
				// 10240 now give 6144 for this window.
				double current = DFSContext.getStatistics().getBytesWritten();
				double last = this.bytes_write_lastSnapshot.labels(labelValues).get();
				this.bytes_write_lastSnapshot.labels(labelValues).set(current);
				this.bytes_write_60s.labels(labelValues).set(current - last);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		DFSContext dfsContext = DFSContext.getDefaultContext();
		// one value per label: software, host, user, mount
		String host = DFSContext.getHostName();
		// mountPoint is "user1" and the four label values are software ctdfs, this host, user
		// user1 and mount billing.
		ClientMetrics clientMetrics = new ClientMetrics(dfsContext, "user1", "ctdfs", host, "user1", "billing");

		System.out.println("ClientMetrics.getURL()" + clientMetrics.getURL());
		clientMetrics.incrLists("ctdfs", host, "user1", "billing");
		clientMetrics.incrLists("ctdfs", host, "user2", "billing");

		// Increments user3 every 5 seconds, so each 60s window shows about 12 for user3. The
		// single increments for user1 and user2 appear once, in the first window, and give 0
		// afterwards.
		while (true) {
			clientMetrics.incrLists("ctdfs", host, "user3", "billing");
			Thread.sleep(5000);
		}
	}
}
