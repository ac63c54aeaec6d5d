/*
 * Command that calls MqReceiver.clear with options parsed from the command line. It reads
 * env.properties, fills an MqShellParameter from args, and builds a validating Spring context from
 * mq-client.xml to obtain the receiver. Invalid parameters, or any exception, end the JVM with
 * status -1 after a message is printed or logged.
 */
package norbeza.core.commands;

import norbeza.core.internal.support.mq.shell.MqReceiver;
import norbeza.core.internal.support.mq.shell.MqShellParameter;
import norbeza.core.internal.support.system.ServerConfigHelper;
import norbeza.core.util.LogUtil;

import org.kohsuke.args4j.CmdLineParser;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * MqClear
 * 
 *
 */
public class MqClear {

	private static MqClear instance = new MqClear();

	private ClassPathXmlApplicationContext mainContext;

	private MqClear() {
	}

	public final static MqClear getInstance() {
		return instance;
	}

	public static void main(String[] args) throws Exception {
		getInstance().start(args);
	}

	/**
	 * This only writes a log line, and start does not call it.
	 */
	public void stop() {
		LogUtil.getAppLog().info("Mq receiver stopping ...");
	}

	public void start(String[] args) {
		try {
			ServerConfigHelper.initConfig("env.properties");

			MqShellParameter param = new MqShellParameter();
			CmdLineParser parser = new CmdLineParser(param);
			parser.parseArgument(args);
			
			if (!param.isValid()) {
				System.err.println("Parameter error!");
				System.exit(-1);
			}

			String[] resources = { "mq-client.xml" };
			// Passing false delays refresh, so validation can be switched on before the XML is
			// parsed.
			mainContext = new ClassPathXmlApplicationContext(resources, false);
			mainContext.setValidating(true);
			mainContext.refresh();
			
			MqReceiver receiver = mainContext.getBean(MqReceiver.class);			
			receiver.clear(param);
		} catch (Exception ex) {
			LogUtil.getAppLog().error("", ex);
			System.exit(-1);
		}
	}	
}
