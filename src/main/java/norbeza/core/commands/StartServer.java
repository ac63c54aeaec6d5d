/*
 * Starts a grid node in a fixed order. It loads env.properties into system properties, builds one
 * Spring context from server.xml plus the XML files named on the command line, deploys the logic
 * jars, and logs the node name. A single static instance holds the context so later code can reach
 * it through getInstance.
 */
package norbeza.core.commands;

import norbeza.core.internal.function.GCJarDeployer;
import norbeza.core.internal.support.system.ServerConfigHelper;
import norbeza.core.util.LogUtil;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * StartServer: starts a grid node from server.xml and the region XML files named in args, then
 * deploys the logic jars.
 */
public class StartServer {

	private static StartServer instance = new StartServer();

	private ClassPathXmlApplicationContext mainContext;

	private StartServer() {
	}

	public final static StartServer getInstance() {
		return instance;
	}

	public static void main(String[] args) throws Exception {
		getInstance().start(args);
	}

	/**
	 * Runs env.properties first, so the system properties it sets exist before any bean is
	 * created; the jar deployer runs only after refresh has built every bean. For example, args
	 * ["regions.xml"] becomes ["server.xml", "regions.xml"].
	 */
	public void start(String[] args) throws Exception {
		ServerConfigHelper.initConfig("env.properties");

		String[] resources = new String[args.length + 1];
		resources[0] = "server.xml";
		System.arraycopy(args, 0, resources, 1, args.length);
		// The context is built with refresh set to false, so that setValidating can still take
		// effect before refresh loads the XML.
		mainContext = new ClassPathXmlApplicationContext(resources, false);
		mainContext.setValidating(false);
		mainContext.refresh();

		GCJarDeployer.getInstance().startup();
		LogUtil.getAppLog().info("Node " + System.getProperty(ServerConfigHelper.ITEMS.NODE_NAME.name()) + " is up.");
	}
}
