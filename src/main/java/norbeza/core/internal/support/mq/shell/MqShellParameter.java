/*
 * Holds the command line options of the MQ tools, bound by args4j to the annotated fields, with
 * the defaults shown. isValid is the gate the tools check before they connect.
 */
package norbeza.core.internal.support.mq.shell;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.args4j.Option;

/**
 * Command line options of MqClient and MqClear.
 */
public class MqShellParameter {

	@Option(name = "-hosts", usage = "MQ host:port list, comma separated")
	private String hostsAndPorts = "localhost:5672";

	@Option(name = "-user", usage = "MQ user")
	private String userName = "guest";

	@Option(name = "-password", usage = "MQ password")
	private String passward = "guest";

	@Option(name = "-vhost", usage = "MQ virtual host")
	private String vhost = "/";

	@Option(name = "-queue", usage = "MQ queue")
	private String queue;

	@Option(name = "-batchSize", usage = "messages per batch")
	private int batchSize = 100;

	@Option(name = "-waitTime", usage = "wait for a message, ms")
	private long waitTime = 1000;

	@Option(name = "-debug", usage = "Y: print each batch and wait for a key before the ack")
	private String debug = "N";

	@Option(name = "-base64", usage = "1: message bodies are base64 encoded")
	private int base64 = 0;

	@Option(name = "-encoding", usage = "message encoding")
	private String encoding = "UTF-8";

	@Option(name = "-configXml", usage = "client XML")
	private String configXml = "client-gemfire.xml";

	@Option(name = "-async", usage = "asynchronous index")
	private boolean async;

	@Option(name = "-mapperDaoClass", usage = "IMapperDao class")
	private String mapperDaoClass = "";

	@Option(name = "-sink", usage = "gemfire or hbase")
	private String sink = "gemfire";

	/**
	 * Requires a queue and hosts, and a batch size and wait time above zero. For example,
	 * -batchSize 0 makes it false, and so does leaving out -queue.
	 */
	public boolean isValid() {
		return StringUtils.isNotEmpty(queue) && StringUtils.isNotEmpty(hostsAndPorts) && batchSize > 0
				&& waitTime > 0;
	}

	public String getHostsAndPorts() {
		return hostsAndPorts;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassward() {
		return passward;
	}

	public String getVhost() {
		return vhost;
	}

	public String getQueue() {
		return queue;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public long getWaitTime() {
		return waitTime;
	}

	public String getDebug() {
		return debug;
	}

	public int getBase64() {
		return base64;
	}

	public String getEncoding() {
		return encoding;
	}

	public String getConfigXml() {
		return configXml;
	}

	public boolean isAsync() {
		return async;
	}

	public String getMapperDaoClass() {
		return mapperDaoClass;
	}

	public String getSink() {
		return sink;
	}
}
