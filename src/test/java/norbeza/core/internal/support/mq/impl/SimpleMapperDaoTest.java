/*
 * Checks how SimpleMapperDao.mapperPV turns each parsed statement into an MqSyncDomain. The region
 * name and key come from Order's TableMapper. Insert and update carry a filled Order as the value,
 * and update also carries the WHERE key as its old key. Delete carries no value, and a table with
 * no registered domain maps to null. The lower-case, qualified dbo.orders still maps to Order.
 */
package norbeza.core.internal.support.mq.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import norbeza.core.internal.support.domain.DomainRegistry;
import norbeza.core.internal.support.domain.MqSyncDomain;
import norbeza.core.internal.support.mq.ParseredValue;
import norbeza.core.test.Order;

import java.util.List;

import org.junit.Test;

public class SimpleMapperDaoTest {

	@Test
	public void mapsEachOp() {
		DomainRegistry.registerDomain(Order.class);
		SimpleMapperDao dao = new SimpleMapperDao();
		List<ParseredValue> rows = new AntlrTableParser().doBatchParser(
				"insert into ORDERS (ID, NAME, AMOUNT) values (1, 'apple', 2.5)\n"
				+ "update dbo.orders set ID = 2, NAME = 'pear', AMOUNT = 3 where ID = 1\n"
				+ "delete from ORDERS where ID = 2\n"
				+ "delete from OTHER where ID = 2");

		MqSyncDomain ins = dao.mapperPV(rows.get(0));
		assertEquals("order", ins.getRegionName());
		// The key is taken from the ID column, and an insert has no old key.
		assertEquals(1, ins.getKey());
		assertNull(ins.getOldKey());
		assertEquals("apple", ((Order) ins.getValue()).getName());
		assertEquals(2.5, ((Order) ins.getValue()).getAmount(), 0);

		MqSyncDomain up = dao.mapperPV(rows.get(1));
		assertEquals("UPDATE", up.getOp());
		assertEquals(2, up.getKey());
		// For an update, the new key comes from SET (2) and the old key from WHERE (1).
		assertEquals(1, up.getOldKey());
		assertEquals("pear", ((Order) up.getValue()).getName());
		assertEquals(3, ((Order) up.getValue()).getAmount(), 0);

		MqSyncDomain del = dao.mapperPV(rows.get(2));
		assertEquals("DELETE", del.getOp());
		// A delete takes its key from the WHERE clause.
		assertEquals(2, del.getKey());
		assertNull(del.getValue());

		// An unmapped table gives null, not an exception, so callers must skip such rows.
		assertNull(dao.mapperPV(rows.get(3)));
	}
}
