/*
 * Runs ExtremeSqlProcessor against a grid server in a separate JVM. Class setup starts the server
 * on port 40531, points the client context at it through system properties, and builds one
 * processor shared by every test. send prefixes each package with a timestamp header, queues it
 * with parserOnePkg and applies them all with a single remoteProcess call. names reads the order
 * region through the client cache and shows each missing key as "-". The tests share the server
 * and its region, so they use disjoint keys: 1 to 6, 200 to 319, and 100.
 */
package norbeza.core.internal.support.mq.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Region;

import norbeza.core.annotations.domain.TableMapper;
import norbeza.core.internal.support.domain.DomainRegistry;
import norbeza.core.internal.support.mq.MqReceiveException;
import norbeza.core.test.GridServer;
import norbeza.core.test.Order;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ExtremeSqlProcessorTest {

	/** Domain of a region the client does not declare. */
	@TableMapper(tableName = "PRODUCTS", regionName = "product", keyProperty = "id")
	public static class Product {
		private Integer id;

		public Integer getId() {
			return id;
		}

		public void setId(Integer id) {
			this.id = id;
		}
	}

	private static GridServer server;
	private static ExtremeSqlProcessor processor;

	@BeforeClass
	public static void start() throws Exception {
		server = new GridServer(40531, "test-regions.xml");
		// Set before the client context is built, so the client connects to the server started
		// just above.
		System.setProperty("SERVER_HOST", "localhost");
		System.setProperty("SERVER_PORT", "40531");
		new ClassPathXmlApplicationContext("test-client.xml");
		DomainRegistry.registerDomain(Product.class);
		processor = new ExtremeSqlProcessor();
		processor.setParser(new AntlrTableParser());
		processor.setDao(new SimpleMapperDao());
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static void send(String... pkgs) {
		for (String pkg : pkgs)
			processor.parserOnePkg("\ntimestamp:::1\n" + pkg);
		// All queued packages are applied by this one call, so their order across packages
		// matters.
		processor.remoteProcess();
	}

	private static String names(int... ids) {
		// Returns the cache created by the client context in setup.
		Region<Integer, Order> r = CacheFactory.getAnyInstance().getRegion("order");
		StringBuilder sb = new StringBuilder();
		for (int id : ids) {
			Order o = r.get(id);
			sb.append(o == null ? "-" : o.getName()).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void appliesPackagesOnServer() {
		// The OTHER row has no registered domain, and PRODUCTS maps to a region the client lacks.
		// Neither stops the ORDERS rows, and keys 4 and 5 stay empty.
		send("insert into ORDERS (ID, NAME, AMOUNT) values (1, 'a', 1)\n"
				+ "insert into ORDERS (ID, NAME, AMOUNT) values (2, 'b', 2)\n"
				+ "insert into ORDERS (ID, NAME, AMOUNT) values (3, 'c', 3)\n"
				+ "insert into OTHER (ID) values (9)\ninsert into PRODUCTS (ID) values (9)",
				"insert into ORDERS (ID, NAME, AMOUNT) values (6, 'f', 6)");
		assertEquals("a b c - - f", names(1, 2, 3, 4, 5, 6));
		// Trace: key 1 becomes 4 (d) and then 5 (e), so keys 1 and 4 are empty. Key 2 is updated
		// in place to b2 and then to b3 by the second package. Key 3 is deleted and key 6 is
		// untouched, which gives "- b3 - - e f".
		send("update ORDERS set ID = 4, NAME = 'd', AMOUNT = 1 where ID = 1\n"
				+ "update ORDERS set ID = 5, NAME = 'e', AMOUNT = 1 where ID = 4\n"
				+ "update ORDERS set ID = 2, NAME = 'b2', AMOUNT = 2 where ID = 2\n"
				+ "delete from ORDERS where ID = 3",
				"update ORDERS set ID = 2, NAME = 'b3', AMOUNT = 2 where ID = 2");
		assertEquals("- b3 - - e f", names(1, 2, 3, 4, 5, 6));
	}

	@Test
	public void rowsOnRenamedKeysFollowTheirChain() {
		// Each target key sorts before its first key, so separate filters would run in the wrong order.
		String pkg = "";
		// For k = 200: 201 is inserted, renamed to 200 and deleted; 301 is inserted, renamed to
		// 300 and then updated to r. So only key 300 survives, with the name r.
		for (int k = 200; k < 220; k += 2)
			pkg += "insert into ORDERS (ID, NAME, AMOUNT) values (" + (k + 1) + ", 'n', 1)\nupdate ORDERS set ID = " + k
					+ ", NAME = 'm', AMOUNT = 1 where ID = " + (k + 1) + "\ndelete from ORDERS where ID = " + k + "\n"
					+ "insert into ORDERS (ID, NAME, AMOUNT) values (" + (k + 101) + ", 'n', 1)\nupdate ORDERS set ID = " + (k + 100)
					+ ", NAME = 'm', AMOUNT = 1 where ID = " + (k + 101) + "\nupdate ORDERS set ID = " + (k + 100)
					+ ", NAME = 'r', AMOUNT = 1 where ID = " + (k + 100) + "\n";
		send(pkg);
		for (int k = 200; k < 220; k += 2)
			assertEquals("- - r -", names(k, k + 1, k + 100, k + 101));
	}

	@Test
	public void falseResultThrows() {
		try {
			// A row without its key column: the server cannot put a null key.
			send("insert into ORDERS (NAME, AMOUNT) values ('nokey', 1)");
			fail();
		} catch (MqReceiveException e) {
		}
		// After a failed batch the same processor still applies the next package.
		send("insert into ORDERS (ID, NAME, AMOUNT) values (100, 'x', 1)");
		assertEquals("x", names(100));
	}
}
