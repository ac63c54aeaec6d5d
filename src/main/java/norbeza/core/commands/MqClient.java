/*
 * Command that starts a message-queue receiver and hands it an SQL processor. After env.properties
 * and the options in MqShellParameter are loaded, it builds a Spring context from mq-client.xml
 * plus the configXml option and sets two core metadata flags. It then creates an IMapperDao and
 * wires it, together with an AntlrTableParser, into either an HBase processor or the default
 * processor, as the sink option chooses. The MqReceiver from the context is then started with the
 * parameters and that processor. Invalid parameters, or any exception, end the JVM with status -1.
 */
package norbeza.core.commands;

import norbeza.core.internal.support.domain.CoreMetaData;
import norbeza.core.internal.support.mq.IMapperDao;
import norbeza.core.internal.support.mq.ISqlProcessor;
import norbeza.core.internal.support.mq.impl.AntlrTableParser;
import norbeza.core.internal.support.mq.impl.AsyncHBaseProcessor;
import norbeza.core.internal.support.mq.impl.AsyncSqlProcessor;
import norbeza.core.internal.support.mq.impl.SimpleMapperDao;
import norbeza.core.internal.support.mq.shell.MqReceiver;
import norbeza.core.internal.support.mq.shell.MqShellParameter;
import norbeza.core.internal.support.system.ServerConfigHelper;
import norbeza.core.util.CoreFunctions;
import norbeza.core.util.LogUtil;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.args4j.CmdLineParser;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * MqClient
 * 
 *
 */
public class MqClient {

	private static MqClient instance = new MqClient();

	private ClassPathXmlApplicationContext mainContext;

	private MqClient() {
	}

	public final static MqClient getInstance() {
		return instance;
	}

	public static void main(String[] args) throws Exception {
		getInstance().start(args);
	}

	public void stop() {
		LogUtil.getAppLog().info("Mq receiver stopping ...");
	}

	/**
	 * An empty class name selects SimpleMapperDao. An unknown class, or one that cannot be
	 * instantiated or accessed, is printed and ends the JVM.
	 */
	protected IMapperDao newMapperDao(String mapperDaoClass) {
		if (StringUtils.isEmpty(mapperDaoClass)) {
			return new SimpleMapperDao();
		} else {
			try {
				// The class needs an accessible no-argument constructor. A class that does not
				// implement IMapperDao throws ClassCastException, which is not caught here and
				// reaches the handler in start.
				return (IMapperDao) Class.forName(mapperDaoClass).newInstance();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				System.exit(-1);
			} catch (InstantiationException e) {
				e.printStackTrace();
				System.exit(-1);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				System.exit(-1);
			}
		}
		// This is reached only after System.exit in a catch block, and exit does not return
		// normally, so the line is there for the compiler.
		return null;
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

			// configXml is loaded after mq-client.xml, so a bean defined under the same name in it
			// replaces the one from mq-client.xml.
			String[] resources = { "mq-client.xml", param.getConfigXml() };
			// Passing false delays refresh until validation has been switched on.
			mainContext = new ClassPathXmlApplicationContext(resources, false);
			mainContext.setValidating(true);
			mainContext.refresh();

			// flag for handling function of Index which deferred in batch mode. 
			CoreFunctions.metaDataFunction(CoreMetaData.BATCH_MODE, false);
			// Asynchronous index handling follows the async option.
			CoreFunctions.metaDataFunction(CoreMetaData.META_ASYNC_INDEX, param.isAsync());

			IMapperDao dao = newMapperDao(param.getMapperDaoClass());
			ISqlProcessor sqlProcessor;
			// Any sink value other than exactly "hbase", which is case-sensitive, selects
			// AsyncSqlProcessor. A null sink throws here, is caught below, and ends the JVM.
			if (param.getSink().equals("hbase")) {
				System.out.println("MqClient started for HBase.");
				AsyncHBaseProcessor sp = new AsyncHBaseProcessor();
				sp.setParser(new AntlrTableParser());
				sp.setDao(dao);
				sqlProcessor = sp;
			}else {
				System.out.println("MqClient started for GF.");
				AsyncSqlProcessor sp = new AsyncSqlProcessor();
				sp.setParser(new AntlrTableParser());
				sp.setDao(dao);
				sqlProcessor = sp;
			}
			
			MqReceiver receiver = mainContext.getBean(MqReceiver.class);			
			receiver.start(param, sqlProcessor);
		} catch (Exception ex) {
			LogUtil.getAppLog().error("", ex);
			System.exit(-1);
		}
	}	
}
