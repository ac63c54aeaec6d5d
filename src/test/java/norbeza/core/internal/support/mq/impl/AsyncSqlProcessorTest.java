/*
 * Drives AsyncSqlProcessor against a partitioned region in a standalone embedded cache. Raw
 * packages are queued with parserOnePkg, parsed with AntlrTableParser and mapped with
 * SimpleMapperDao, and remoteProcess applies them. The first test shows that rows follow key
 * renames across packages. The second shows that once ShutdownController has dispatched its event,
 * a package is refused with an exception instead of being accepted.
 */
package norbeza.core.internal.support.mq.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.RegionShortcut;

import norbeza.core.internal.support.domain.DomainRegistry;
import norbeza.core.test.Order;
import norbeza.core.util.ShutdownController;

import java.util.concurrent.RejectedExecutionException;

import org.junit.Test;

public class AsyncSqlProcessorTest {

	@Test
	public void appliesPackagesInKeyOrder() {
		// A multicast port of 0 and no locators give a member that joins no distributed system.
		Cache cache = new CacheFactory().set("mcast-port", "0").set("locators", "").create();
		Region<Integer, Order> r = cache.<Integer, Order>createRegionFactory(RegionShortcut.PARTITION).create("order");
		DomainRegistry.registerDomain(Order.class);
		AsyncSqlProcessor p = new AsyncSqlProcessor();
		p.setParser(new AntlrTableParser());
		p.setDao(new SimpleMapperDao());
		// The OTHER row has no registered domain and is skipped, so only order rows reach the
		// region.
		p.parserOnePkg("\ntimestamp:::1\ninsert into ORDERS (ID, NAME, AMOUNT) values (1, 'a', 1)\n"
				+ "insert into OTHER (ID) values (7)\ninsert into ORDERS (ID, NAME, AMOUNT) values (3, 'c', 3)");
		// Trace: key 1 is renamed to 2 as b, then key 2 becomes b2 with amount 5. Key 3 is renamed
		// to 4 and then deleted. Only key 2 remains, which gives a size of 1.
		p.parserOnePkg("\ntimestamp:::2\nupdate ORDERS set ID = 2, NAME = 'b', AMOUNT = 2 where ID = 1\n"
				+ "update ORDERS set ID = 2, NAME = 'b2', AMOUNT = 5 where ID = 2\n"
				+ "update ORDERS set ID = 4, NAME = 'd', AMOUNT = 4 where ID = 3\ndelete from ORDERS where ID = 4");
		p.remoteProcess();
		assertEquals(1, r.size());
		assertEquals("b2", r.get(2).getName());
		assertEquals(5, r.get(2).getAmount(), 0);
		cache.close();
	}

	@Test
	public void refusesPackagesAfterShutdown() {
		AsyncSqlProcessor p = new AsyncSqlProcessor();
		// The processor was created before the event, so the refusal happens when a package is
		// submitted.
		ShutdownController.dispatchEvent(null);
		try {
			p.parserOnePkg("");
			fail("the package was dropped and its result would never come");
		} catch (RejectedExecutionException e) {
		}
	}
}
