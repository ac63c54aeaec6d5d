/*
 * Checks how AntlrTableParser.doBatchParser splits one message into a timestamp header and SQL
 * statements, yielding one ParseredValue per statement. The input mixes keyword case,
 * schema-qualified table names, blank lines, a semicolon between statements and a semicolon inside
 * a quoted value, all of which the parser must tolerate.
 */
package norbeza.core.internal.support.mq.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import norbeza.core.internal.support.mq.MqReceiveException;
import norbeza.core.internal.support.mq.ParseredValue;

import java.util.List;

import org.junit.Test;

public class AntlrTableParserTest {

	@Test
	public void parsesHeaderAndStatements() {
		// Qualifiers such as db.owner. and db.. are dropped from the table name, and the doubled
		// quote in 'it''s' becomes a single quote.
		List<ParseredValue> rows = new AntlrTableParser().doBatchParser("\ntimestamp:::123\n"
				+ "INSERT into db.owner.ORDERS (ID, NAME, AMOUNT) values (1, 'it''s', -2.5)\n\n"
				+ "Update ORDERS SET ID = 2, NAME = null where ID = 1;delete FROM db..ORDERS where ID = 2 And NAME = 'a;b'");
		assertEquals(3, rows.size());
		assertEquals("INSERT ORDERS {ID=1, NAME=it's, AMOUNT=-2.5} where {}", rows.get(0).toString());
		assertEquals("UPDATE ORDERS {ID=2, NAME=null} where {ID=1}", rows.get(1).toString());
		// The SQL keyword null becomes a real null value, not the string "null".
		assertNull(rows.get(1).getValues().get("NAME"));
		assertEquals("DELETE ORDERS {} where {ID=2, NAME=a;b}", rows.get(2).toString());
		// The header value 123 is copied onto every row, including those after the semicolon.
		for (ParseredValue pv : rows)
			assertEquals(123, pv.getTimestamp());
	}

	/**
	 * The whole batch fails even though the delete before it is valid: no rows are returned
	 * because the update that follows has no WHERE clause.
	 */
	@Test(expected = MqReceiveException.class)
	public void badStatementThrows() {
		new AntlrTableParser().doBatchParser("delete from T where ID = 1\nupdate T set ID = 2");
	}
}
