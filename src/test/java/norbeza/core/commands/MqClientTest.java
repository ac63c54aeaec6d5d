/*
 * Tests MqClient end to end. start launches a grid server on port 40521, opens queue mq-client and
 * runs MqClient with batch size 2 on a daemon thread, waiting until its MBean reports running. The
 * tests publish SQL text and poll region order through the client cache until the expected state
 * appears. open, await and mbean are shared helpers that HBaseSinkTest and MqClearTest also use.
 */
package norbeza.core.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.client.ClientCacheFactory;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;

import norbeza.core.internal.support.mq.ISqlProcessor;
import norbeza.core.internal.support.mq.MqReceiveException;
import norbeza.core.internal.support.mq.shell.HARabbitClient;
import norbeza.core.internal.support.mq.shell.MqShellParameter;
import norbeza.core.test.GridServer;
import norbeza.core.test.Order;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.kohsuke.args4j.CmdLineParser;

/**
 * Runs MqClient on a daemon thread against RabbitMQ and a grid server.
 */
public class MqClientTest {

	static final String Q = "mq-client";
	static GridServer server;
	static Channel ch;

	@BeforeClass
	public static void start() throws Exception {
		server = new GridServer(40521, "test-regions.xml");
		System.setProperty("SERVER_PORT", "40521");
		ch = open(Q);
		final String[] args = { "-queue", Q, "-configXml", "test-client.xml", "-batchSize", "2" };
		Thread t = new Thread(() -> MqClient.getInstance().start(args));
		t.setDaemon(true);
		t.start();
		// Waiting for the running status keeps tests from publishing before the consumer is
		// attached.
		await(() -> "running".equals(mbean("status")));
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** Declares the queue empty and returns a channel to it. */
	static Channel open(String q) throws Exception {
		Channel ch = new ConnectionFactory().newConnection().createChannel();
		// Declares a non-durable, non-exclusive, non-auto-delete queue, then purges it so messages
		// left from earlier runs cannot affect message counts.
		ch.queueDeclare(q, false, false, false, null);
		ch.queuePurge(q);
		return ch;
	}

	static void await(Callable<Boolean> c) throws Exception {
		// Polls up to 300 times with 100 ms pauses, about 30 seconds. An exception from the
		// condition counts as not yet true, so a missing entry or an unready region is simply
		// retried.
		for (int i = 0; i < 300; i++, Thread.sleep(100))
			try {
				if (c.call())
					return;
			} catch (Exception e) {
			}
		// Reached only if the condition never held within the polling window.
		fail("timed out");
	}

	static Object mbean(String op) throws Exception {
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		// Invokes the named operation with no arguments on the platform MBean server; the tests
		// compare its returned string, such as running or paused.
		return mbs.invoke(new ObjectName("bean:name=MqManageMXBean"), op, null, null);
	}

	static Region<Integer, Order> region() {
		// Relies on a client cache already open in this JVM, so it works only after start has run
		// MqClient.
		return ClientCacheFactory.getAnyInstance().getRegion("order");
	}

	@Test
	public void appliesBatchesAndAcks() throws Exception {
		// The first message inserts 1 and 2, and NOPE matches no target and must not stop the
		// batch. The third renames 1 to 3 as pear and deletes 2, using the qualified names
		// dbo.ORDERS and db..ORDERS. The last two insert 4 and then update it, with the doubled
		// quote '' giving fig's.
		for (String m : new String[] {
				"insert into ORDERS (ID, NAME, AMOUNT) values (1, 'apple', 2.5)\ninsert into ORDERS (ID, NAME, AMOUNT) values (2, 'plum', 1)",
				"insert into NOPE (ID) values (9)",
				"update dbo.ORDERS set ID = 3, NAME = 'pear', AMOUNT = 3 where ID = 1; delete from db..ORDERS where ID = 2",
				"insert into ORDERS (ID, NAME, AMOUNT) values (4, 'fig', 4)",
				"UPDATE ORDERS SET ID = 4, NAME = 'fig''s', AMOUNT = 5 WHERE ID = 4" })
			ch.basicPublish("", Q, null, m.getBytes("UTF-8"));
		// prefetch is the batch size (2): the queue empties only if batches are acked
		await(() -> ch.queueDeclarePassive(Q).getMessageCount() == 0 && region().containsKeyOnServer(4)
				&& "fig's".equals(region().get(4).getName()));
		// Key 3 holding pear shows the update moved key 1's entry to the new key.
		assertEquals("pear", region().get(3).getName());
		assertFalse(region().containsKeyOnServer(1) || region().containsKeyOnServer(2));
	}

	@Test
	public void failedPackageComesAgainAndStopEndsReceiveAndClear() throws Exception {
		Channel c = open("mq-again");
		MqShellParameter param = new MqShellParameter();
		new CmdLineParser(param).parseArgument("-queue", "mq-again", "-batchSize", "1", "-waitTime", "100");
		// A Vector because the consumer thread adds entries while the test thread reads them.
		final List<String> done = new Vector<String>();
		// Drives HARabbitClient directly with a stub processor, so redelivery and stopping are
		// tested without a grid.
		HARabbitClient client = new HARabbitClient();
		client.setParam(param);
		client.setProcessor(new ISqlProcessor() {
			String pkg;

			public void parserOnePkg(String p) {
				// Keeps the text after the package's last newline; with batch size 1 that is the
				// single message, such as a.
				pkg = p.substring(p.lastIndexOf('\n') + 1);
			}

			public void remoteProcess() {
				// Vector.add always returns true. The first call records a and throws, the package
				// comes again and is recorded as a, and then b follows, giving [a, a, b].
				if (pkg != null && done.add(pkg) && done.size() == 1)
					throw new MqReceiveException("the first package fails once");
				// Resetting pkg means a call without a fresh parse records nothing.
				pkg = null;
			}
		});
		Thread start = new Thread(client::start);
		start.start();
		c.basicPublish("", "mq-again", null, "a".getBytes());
		c.basicPublish("", "mq-again", null, "b".getBytes());
		await(() -> done.equals(Arrays.asList("a", "a", "b")));
		// StopConnection must end the receive loop started above; the joins below check it.
		client.notifyConsumer("StopConnection");
		HARabbitClient clear = new HARabbitClient();
		clear.setParam(param);
		Thread t = new Thread(clear::clear);
		t.start();
		clear.notifyConsumer("StopConnection");
		start.join(10000);
		t.join(10000);
		// A thread still alive after ten seconds means its loop did not stop on request.
		assertFalse(start.isAlive() || t.isAlive());
	}

	@Test
	public void pausesAndResumes() throws Exception {
		// The running client answers start and stop with unavialiable.
		assertEquals("unavialiable", mbean("start"));
		assertEquals("unavialiable", mbean("stop"));
		Thread.sleep(1000); // the receive loop goes idle
		// pause runs on its own thread so the test can publish before taking the answer.
		FutureTask<Object> pause = new FutureTask<Object>(() -> mbean("pause"));
		new Thread(pause).start();
		Thread.sleep(500);
		ch.basicPublish("", Q, null, "insert into ORDERS (ID, NAME, AMOUNT) values (10, 'kiwi', 1)".getBytes());
		assertEquals("paused", pause.get(30, TimeUnit.SECONDS));
		Thread.sleep(2000);
		// Two seconds after pausing, key 10 is still absent, so the message was held rather than
		// applied.
		assertFalse(region().containsKeyOnServer(10));
		assertEquals("resumed", mbean("resume"));
		// After resume the held message is applied.
		await(() -> region().containsKeyOnServer(10));
	}
}
