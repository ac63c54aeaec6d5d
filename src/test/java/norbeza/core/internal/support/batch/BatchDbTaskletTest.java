/*
 * Checks the SQL text that BatchDbPrepare and BatchDbClean issue. A JdbcTemplate subclass replaces
 * execute so that each statement is only recorded in sql and no database is touched.
 */
package norbeza.core.internal.support.batch;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class BatchDbTaskletTest {

	private List<String> sql = new ArrayList<String>();
	private JdbcTemplate jt = new JdbcTemplate() {
		@Override
		public void execute(String s) {
			sql.add(s);
		}
	};

	private List<String> prepare(String preparetable, String trainNo, String trainCode) throws Exception {
		// Cleared on each call so an assertion sees only one prepare's statements.
		sql.clear();
		BatchDbPrepare p = new BatchDbPrepare();
		p.setJdbcTemplate(jt);
		p.setSchema("db");
		p.setTable("T");
		p.setToschema("tmp");
		p.setPreparetable(preparetable);
		p.setTrainNo(trainNo);
		p.setTrainCode(trainCode);
		p.execute(null, null);
		return sql;
	}

	@Test
	public void prepareSql() throws Exception {
		String drop = "IF EXISTS (select * from tmp..sysobjects where name ='p') drop table tmp..p";
		String copy = "select id=identity(10),* into tmp..p from db..T";
		// The quote in G'1 is doubled to G''1 inside the like literal.
		assertEquals(Arrays.asList(drop, copy + " where train_no like 'G''1'"), prepare("p", "G'1", "C"));
		// An empty trainNo falls through to trainCode.
		assertEquals(Arrays.asList(drop, copy + " where train_code like 'C''1'"), prepare("p", "", "C'1"));
		// A null preparetable defaults to batch_prepare, and with neither trainNo nor trainCode no
		// where clause is added.
		assertEquals(Arrays.asList("IF EXISTS (select * from tmp..sysobjects where name ='batch_prepare')"
				+ " drop table tmp..batch_prepare", "select id=identity(10),* into tmp..batch_prepare from db..T"),
				prepare(null, null, null));
	}

	@Test
	public void cleanSql() throws Exception {
		BatchDbClean c = new BatchDbClean();
		c.setJdbcTemplate(jt);
		c.setSchema("tmp");
		c.execute(null, null);
		// Clean drops only batch_prepare in the given schema.
		assertEquals(Arrays.asList("IF EXISTS (select * from tmp..sysobjects where name ='batch_prepare')"
				+ " drop table tmp..batch_prepare"), sql);
	}
}
