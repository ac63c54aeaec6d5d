/*
 * Checks that MqClear drains a queue. Three messages are published, MqClear runs on a daemon
 * thread with batch size 1, and the test waits until RabbitMQ reports no messages left.
 */
package norbeza.core.commands;

import com.rabbitmq.client.Channel;

import org.junit.Test;

public class MqClearTest {

	@Test
	public void dropsEveryMessage() throws Exception {
		final String q = "mq-clear";
		final Channel ch = MqClientTest.open(q);
		for (int i = 0; i < 3; i++)
			ch.basicPublish("", q, null, "x".getBytes());
		Thread t = new Thread(() -> MqClear.getInstance().start(new String[] { "-queue", q, "-batchSize", "1" }));
		t.setDaemon(true);
		t.start();
		// prefetch 1: the queue empties only if each message is acked
		MqClientTest.await(() -> ch.queueDeclarePassive(q).getMessageCount() == 0);
	}
}
