/*
 * Tests a full server start. GridServer launches StartServer with a work directory whose logic
 * folder holds three files for demo.jar. The test then connects as a client and checks the
 * regions, metadata and deployed functions. run executes a function id on every server of the
 * default pool, with or without arguments, and returns the collected replies.
 */
package norbeza.core.commands;

import static org.junit.Assert.*;

import com.gemstone.gemfire.cache.client.ClientCacheFactory;
import com.gemstone.gemfire.cache.execute.Execution;
import com.gemstone.gemfire.cache.execute.FunctionService;

import norbeza.core.internal.function.DeployFunction;
import norbeza.core.internal.function.GCJarDeployerTest;
import norbeza.core.internal.function.GetRegionsFunction;
import norbeza.core.internal.support.system.ServerConfigHelper;
import norbeza.core.test.GridServer;
import norbeza.core.util.CoreFunctions;
import norbeza.core.util.DateUtil;
import norbeza.core.util.FunctionParam;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * StartServer in its own JVM with the shipped server.xml, reached from a client built from
 * client-gemfire.xml.
 */
public class StartServerTest {

	private static List run(String id, Object args) {
		Execution servers = FunctionService.onServers(ClientCacheFactory.getAnyInstance().getDefaultPool());
		return (List) (args == null ? servers : servers.withArgs(args)).execute(id).getResult();
	}

	@Test
	public void serverRestartsWithNewestJarAndServesClients() throws Exception {
		File work = Files.createTempDirectory("grid").toFile();
		File logic = new File(work, "logic");
		logic.mkdirs();
		byte[] v1 = GCJarDeployerTest.logicJar("demo", "demo", 1);
		Files.write(new File(logic, "demo.jar$$000101$1").toPath(), v1);
		Files.write(new File(logic, "demo.jar$$000102$9").toPath(), v1);
		// Of these names only the one ending 000102$10 must remain. Sequence 10 therefore outranks
		// 9, which a plain text comparison would not give.
		Files.write(new File(logic, "demo.jar$$000102$10").toPath(), GCJarDeployerTest.logicJar("demo", "demo", 2));
		GridServer server = new GridServer(40501, work, System.getProperty("surefire.test.class.path"),
				"test-regions.xml");
		try {
			// Startup has deleted the older files, leaving only the newest.
			assertEquals(Arrays.asList("demo.jar$$000102$10"), Arrays.asList(logic.list()));

			System.setProperty("SERVER_PORT", "40501");
			ServerConfigHelper.initConfig("env.properties");
			// Loading the client XML opens the client cache that run and CoreFunctions find
			// through getAnyInstance.
			new ClassPathXmlApplicationContext("test-client.xml");
			// GetRegionsFunction replies once per server; the first reply is the set of region
			// names.
			assertEquals(new HashSet<Object>(Arrays.asList("order", "product")),
					new HashSet<Object>((List) run(GetRegionsFunction.class.getName(), null).get(0)));

			List replies = CoreFunctions.metaDataFunction("DEMO", "x");
			// One reply from the only server, its text ending with that server's node name.
			assertTrue(replies.size() == 1 && replies.get(0).toString().endsWith(":node1"));
			// demo.f2 answers with version 2 and the DEMO value x, so the newest jar was loaded
			// and its listener saw the change.
			assertEquals(Arrays.asList("2:x"), run("demo.f2", null));

			FunctionParam param = new FunctionParam();
			param.setParameter("jarFileName", "demo.jar");
			param.setParameter("jarFileBytes", GCJarDeployerTest.logicJar("demo", "demo", 3));
			assertTrue(run(DeployFunction.class.getName(), param).get(0).toString().endsWith(":node1 done.\n"));
			// Redeploying replaces the file with one named for today's yyMMdd and sequence 1.
			assertEquals(Arrays.asList("demo.jar$$" + DateUtil.format(new Date(), "yyMMdd") + "$1"),
					Arrays.asList(logic.list()));
			// demo.f3 answers 3:null because the new jar's context has not received DEMO.
			assertEquals(Arrays.asList("3:null"), run("demo.f3", null));
		} finally {
			// Stopped in finally so a failed assertion does not leave the server running.
			server.stop();
		}
	}
}
