/*
 * Tests ImportData's interactive menu against a grid server on port 40511. Scripted lines replace
 * System.in, and the test checks what lands in region order. start runs first: it launches the
 * server, points SERVER_PORT and GS_HOME at the port and a temp directory, then loads
 * env.properties. takeOrders both reads and empties the region, so each run is checked from an
 * empty state.
 */
package norbeza.core.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gemstone.gemfire.cache.Region;

import norbeza.core.internal.support.system.ServerConfigHelper;
import norbeza.core.test.GridServer;
import norbeza.core.test.Order;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * ImportData against a grid server, driven by scripted menu input.
 */
public class ImportDataTest {

	private static GridServer server;
	private static File home;

	@BeforeClass
	public static void start() throws Exception {
		server = new GridServer(40511, "test-regions.xml");
		home = Files.createTempDirectory("home").toFile();
		System.setProperty("SERVER_PORT", "40511");
		// GS_HOME is a fresh temp directory, so the batch file expected under batchFile can only
		// have been written by this run.
		System.setProperty("GS_HOME", home.getPath());
		ServerConfigHelper.initConfig("env.properties");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static void run(String input) throws Exception {
		System.setIn(new ByteArrayInputStream(input.getBytes()));
		// Every run uses the same menu file and client XML; only the scripted input differs.
		new ImportData().execute(new String[] { "-m", "import-batch.properties", "-clientXml", "test-client.xml" });
	}

	/** Reads region order from the server through a new client cache, and empties it. */
	private static Map<Object, Object> takeOrders() {
		GenericXmlApplicationContext c = new GenericXmlApplicationContext("test-client.xml");
		Region<Object, Object> r = c.getBean("order", Region.class);
		// keySetOnServer lists what the server holds, not only this client's local entries, so the
		// map shows what the import wrote.
		Set<Object> keys = r.keySetOnServer();
		// The TreeMap sorts by key, so the key set prints in ascending order, for example [1, 2].
		Map<Object, Object> m = new TreeMap<Object, Object>(r.getAll(keys));
		for (Object k : keys)
			r.remove(k);
		// Closing the context shuts down the client cache it created for this read.
		c.close();
		return m;
	}

	@Test
	public void importsChosenJobThenAllJobs() throws Exception {
		// Empties the region of anything an earlier test left.
		takeOrders();
		// a number off the menu is printed and the menu goes on
		run("-id 9\n-id 1\nx\n-id 3\n");
		Map<Object, Object> m = takeOrders();
		assertEquals("[1, 2]", m.keySet().toString());
		assertEquals("pear", ((Order) m.get(2)).getName());
		// Job 1 also writes batch-second-file.xml under GS_HOME/batchFile.
		assertTrue(new File(home, "batchFile/batch-second-file.xml").exists());
		// the missing file fails its job; the next job and the menu go on
		run("-id -1\n");
		assertEquals("[1, 2, 3, 5]", takeOrders().keySet().toString());
	}

	@Test
	public void skipsMalformedLine() throws Exception {
		final List<String> logged = new ArrayList<String>();
		// Records each message's formatted text so the test can assert exactly what the mqsync
		// logger received.
		AbstractAppender a = new AbstractAppender("capture", null, null) {
			public void append(LogEvent e) {
				logged.add(e.getMessage().getFormattedMessage());
			}
		};
		// The appender is started before it is attached, because log4j passes events only to
		// started appenders.
		a.start();
		// a new cache reconfigures log4j, so the appender is added to each new configuration
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		ctx.getConfiguration().getLoggerConfig("mqsync").addAppender(a, null, null);
		ctx.addPropertyChangeListener(e -> ((Configuration) e.getNewValue()).getLoggerConfig("mqsync").addAppender(a,
				null, null));
		takeOrders();
		run("-id 3\n");
		// Exactly one message, bad line, is logged, so the malformed input line is reported once.
		assertEquals("[bad line]", logged.toString());
		// Keys 3 and 5 still arrive, so the lines around the malformed one are imported anyway.
		assertEquals("[3, 5]", takeOrders().keySet().toString());
	}
}
