/*
 * Tests GCJarDeployer on a server started in this JVM by StartServer with deploy-regions.xml. It
 * checks the region attributes, then a sequence of jar deploys and their effects on files,
 * registered functions, beans, listeners, metadata and MgmtClassLoader. logicJar compiles test
 * source into jars outside the classpath, and call runs a function on every member and returns the
 * first reply. The steps share the deployer, the logic directory and the deploy context, so their
 * order matters.
 */
package norbeza.core.internal.function;

import static org.junit.Assert.*;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.PartitionAttributes;
import com.gemstone.gemfire.cache.execute.FunctionService;

import norbeza.core.commands.StartServer;
import norbeza.core.internal.context.GridContext;
import norbeza.core.internal.context.IDeployContext;
import norbeza.core.internal.function.change.ChangeEvent;
import norbeza.core.internal.function.change.IMetaDataChanged;
import norbeza.core.internal.function.change.MetaEventDispatcher;
import norbeza.core.util.CoreFunctions;
import norbeza.core.util.DateUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * Deploy rules and the norbeza region XML, on a loner server started in this JVM from server.xml.
 */
public class GCJarDeployerTest {

	/**
	 * Compiles logic-jar.txt for a package, deploy context and version into a jar that is not on the
	 * classpath.
	 */
	public static byte[] logicJar(String pkg, String ctx, int ver) throws Exception {
		File dir = Files.createTempDirectory("logicjar").toFile();
		File src = new File(dir, "Logic.java");
		String code = new String(Files.readAllBytes(new File(GCJarDeployerTest.class.getResource("/logic-jar.txt")
				.toURI()).toPath()), "UTF-8");
		// Replaces the placeholders PKG, CTX and VER in logic-jar.txt, so logicJar("demo", "demo",
		// 2) gives a class in package demo whose function f2 reports version 2.
		Files.write(src.toPath(), code.replace("PKG", pkg).replace("CTX", ctx).replace("VER", "" + ver).getBytes("UTF-8"));
		// out is the -d root, and classes land in out/pkg, the package directory listed below.
		File out = new File(dir, "out/" + pkg);
		// The compiler returns 0 on success. surefire's test class path is used when present so
		// the source can reference project classes.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "-d",
				out.getParent(), src.getPath()));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		JarOutputStream jar = new JarOutputStream(bytes);
		for (File f : out.listFiles()) {
			// Each compiled class, including nested ones such as Logic$Bean, is stored under pkg/
			// so the entry path matches its package.
			jar.putNextEntry(new JarEntry(pkg + "/" + f.getName()));
			jar.write(Files.readAllBytes(f.toPath()));
		}
		jar.putNextEntry(new JarEntry(pkg + "/res.txt"));
		// Two empty resources: pkg/res.txt belongs to one jar, while logic-shared.txt sits at the
		// root of every jar, which is why it is later found twice.
		jar.putNextEntry(new JarEntry("logic-shared.txt"));
		jar.close();
		return bytes.toByteArray();
	}

	private static Object call(String id, String... names) {
		// One entry per member; the loner has one member, so entry 0 is its reply.
		return ((List) FunctionService.onMembers(CacheFactory.getAnyInstance().getDistributedSystem())
				.withArgs(names).execute(id).getResult()).get(0);
	}

	@Test
	public void regionsAndDeployRules() throws Exception {
		File logic = Files.createTempDirectory("logic").toFile();
		// Set before StartServer so deployed jars land in the temp directory checked below.
		System.setProperty("GS_LOGIC_JAR_DIR", logic.getPath());
		System.setProperty("SERVER_PORT", "40502");
		StartServer.getInstance().start(new String[] { "deploy-regions.xml" });
		Cache cache = CacheFactory.getAnyInstance();
		PartitionAttributes pa = cache.getRegion("order").getAttributes().getPartitionAttributes();
		// The delays are compared as longs because the recovery delays are long values, and list
		// equality needs matching types.
		assertEquals(Arrays.asList(1, 13, 100L, 200L), Arrays.asList(pa.getRedundantCopies(), pa.getTotalNumBuckets(),
				pa.getRecoveryDelay(), pa.getStartupRecoveryDelay()));
		assertNull(cache.getRegion("order").getAttributes().getDiskStoreName());
		assertNull(cache.getRegion("product").getAttributes().getDiskStoreName());
		// No region gets a disk store, and no store named diskStore is created.
		assertNull(cache.findDiskStore("diskStore"));
		assertEquals(113, cache.getRegion("late").getAttributes().getPartitionAttributes().getTotalNumBuckets());

		// first deploy: versioned file, function by id, bean, listener, initializer, class loader
		GCJarDeployer deployer = GCJarDeployer.getInstance();
		byte[] v1 = logicJar("demo", "demo", 1);
		// deployJarBytes returns non-null when it deploys and null when the bytes match the
		// deployed jar, as checked later.
		assertNotNull(deployer.deployJarBytes("demo.jar", v1));
		// Name format: the jar name, $$, today's yyMMdd and sequence 1.
		File f1 = new File(logic, "demo.jar$$" + DateUtil.format(new Date(), "yyMMdd") + "$1");
		assertEquals(Arrays.asList(f1.getName()), Arrays.asList(logic.list()));
		// 1:null means version 1 with no DEMO value yet.
		assertEquals("1:null", call("demo.f1"));
		// Kept to check later that the redeploy cleans this context.
		IDeployContext old = GridContext.getDeployContext("demo");
		assertNotNull(old.getBean("bean"));
		assertNotNull(old.getListener("order"));
		// The jar's initializer sets demo.init to its version.
		assertEquals("1", System.getProperty("demo.init"));
		assertNotNull(MgmtClassLoader.getInstance().loadClass("demo.Logic$Bean"));
		assertNotNull(MgmtClassLoader.getInstance().getResource("demo/res.txt"));

		// metadata: a logic key reaches the jar's listener, a core key the core listener
		final List<Object> core = new ArrayList<Object>();
		// A listener on the core key BATCH_MODE, which must outlive the redeploy below, unlike the
		// jar's own registrations.
		MetaEventDispatcher.addEventListener("BATCH_MODE", new IMetaDataChanged() {
			public void doChange(ChangeEvent event) {
				core.add(event.getValue());
			}
		});
		assertTrue(CoreFunctions.metaDataFunction("DEMO", "x").get(0).toString().endsWith(":node1"));
		// The DEMO change reached the jar's listener, so demo.f1 now reports 1:x.
		assertEquals("1:x", call("demo.f1"));

		// same bytes: nothing changes; changed jar: old context cleaned, old file deleted
		assertNull(deployer.deployJarBytes("demo.jar", v1));
		// Identical bytes deploy nothing and leave the version 1 file in place.
		assertTrue(f1.exists());
		deployer.deployJarBytes("demo.jar", logicJar("demo", "demo", 2));
		// Version 2 keeps the date, takes sequence 2 and deletes the $1 file.
		assertEquals(Arrays.asList(f1.getName().replace("$1", "$2")), Arrays.asList(logic.list()));
		// The old context's function and bean are gone; the version 2 jar registers demo.f2
		// instead.
		assertFalse(FunctionService.isRegistered("demo.f1"));
		assertNull(old.getBean("bean"));
		assertEquals("2", System.getProperty("demo.init"));
		CoreFunctions.batchModeOn();
		// The core listener registered before the redeploy still receives BATCH_MODE=true, so core
		// holds exactly [true].
		assertEquals(Arrays.asList((Object) true), core);

		// a second jar: from a function of either, MgmtClassLoader finds the classes and resources of both,
		// and no class that neither holds
		deployer.deployJarBytes("other.jar", logicJar("other", "other", 1));
		// Looked up through MgmtClassLoader from inside the called function: classes print their
		// names, resources print whether found and a count, and demo.No fails. logic-shared.txt
		// gives true/2 because both jars hold it.
		String[] names = { "demo.Logic$Bean", "other.Logic$Bean", "demo/res.txt", "other/res.txt", "logic-shared.txt", "demo.No" };
		String found = " demo.Logic$Bean other.Logic$Bean true/1 true/1 true/2 java.lang.ClassNotFoundException: demo.No";
		assertEquals("2:null" + found, call("demo.f2", names));
		// demo.f2 and other.f1 give the same lookups, so code from either jar sees the classes and
		// resources of both.
		assertEquals("1:null" + found, call("other.f1", names));
	}
}
