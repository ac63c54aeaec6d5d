/*
 * Tests two paths that write into an HBase table named item. One is MqClient reading SQL messages
 * from a RabbitMQ queue with the hbase sink; the other is ImportData running job 1 from
 * hbase-batch.properties. createTable rebuilds the table with column family c once before the
 * tests, and row renders a row as text so each test compares end states as strings.
 */
package norbeza.core.commands;

import static norbeza.core.commands.MqClientTest.await;
import static org.junit.Assert.assertEquals;

import com.rabbitmq.client.Channel;

import java.io.ByteArrayInputStream;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MqClient -sink hbase and ImportData with an HBase client XML, against HBase table item.
 */
public class HBaseSinkTest {

	/**
	 * Shared handle to item, opened by createTable and read by row.
	 */
	static Table table;

	@BeforeClass
	public static void createTable() throws Exception {
		Admin a = ConnectionFactory.createConnection(HBaseConfiguration.create()).getAdmin();
		TableName t = TableName.valueOf("item");
		// HBase deletes only disabled tables, so the old table is disabled first; each run then
		// starts from an empty table.
		if (a.tableExists(t)) {
			a.disableTable(t);
			a.deleteTable(t);
		}
		a.createTable(TableDescriptorBuilder.newBuilder(t).setColumnFamily(ColumnFamilyDescriptorBuilder.of("c")).build());
		table = a.getConnection().getTable(t);
	}

	/** The row's cells as "family:qualifier=value". */
	static String row(int id) throws Exception {
		String s = "";
		// Rows are looked up by the id as a decimal string, so id 3 is the bytes of "3". A missing
		// row has no cells and renders as an empty string.
		for (Cell c : table.get(new Get(Bytes.toBytes("" + id))).rawCells())
			s += Bytes.toString(CellUtil.cloneFamily(c)) + ":" + Bytes.toString(CellUtil.cloneQualifier(c)) + "="
					+ Bytes.toString(CellUtil.cloneValue(c)) + " ";
		// Cells come back in qualifier order, so id precedes name. trim removes the trailing
		// space, giving text such as "c:id=3 c:name=pear".
		return s.trim();
	}

	@Test
	public void mqClientWritesRows() throws Exception {
		Channel ch = MqClientTest.open("hbase-sink");
		String[] args = { "-queue", "hbase-sink", "-sink", "hbase", "-configXml", "test-hbase-client.xml" };
		// MqClient runs on a daemon thread so the test can publish while it consumes, and the JVM
		// can exit without stopping it.
		Thread t = new Thread(() -> MqClient.getInstance().start(args));
		t.setDaemon(true);
		t.start();
		// a row of a table with no domain class is skipped
		for (String m : new String[] { "insert into NOPE (ID) values (9)",
				"insert into ITEMS (ID, NAME) values (1, 'apple'); insert into ITEMS (ID, NAME) values (2, 'plum')",
				"update ITEMS set ID = 3, NAME = 'pear' where ID = 1\ndelete from ITEMS where ID = 2",
				"insert into ITEMS (ID, NAME) values (4, 'fig')", "update ITEMS set ID = 4, NAME = null where ID = 4" })
			ch.basicPublish("", "hbase-sink", null, m.getBytes());
		// 20 chains in one message: a row on a renamed key runs in the group of the chain's first key
		String chains = "";
		// For k = 21 the chain inserts row 21 as new, renames it to 1021 as moved, then sets
		// 1021's name to final. The expected end state is no row 21 and row 1021 with c:id=1021
		// c:name=final.
		for (int k = 21; k <= 40; k++)
			chains += "insert into ITEMS (ID, NAME) values (" + k + ", 'new')\nupdate ITEMS set ID = " + (k + 1000)
					+ ", NAME = 'moved' where ID = " + k + "\nupdate ITEMS set ID = " + (k + 1000) + ", NAME = 'final' where ID = "
					+ (k + 1000) + "\n";
		ch.basicPublish("", "hbase-sink", null, chains.getBytes());
		// groups run in parallel, so the whole end state is awaited
		await(() -> {
			// Any chain that is unfinished, still holding row k or an intermediate name, fails the
			// check and await tries again.
			for (int k = 21; k <= 40; k++)
				if (!row(k).isEmpty() || !row(k + 1000).equals("c:id=" + (k + 1000) + " c:name=final"))
					return false;
			// Setting NAME to null leaves only c:id=4, so a null removes the name cell rather than
			// storing an empty value. Rows 1 and 2 must be gone after the rename and the delete.
			return row(4).equals("c:id=4") && row(3).equals("c:id=3 c:name=pear") && (row(1) + row(2)).isEmpty();
		});
	}

	@Test
	public void importDataWritesRows() throws Exception {
		// ImportData reads its menu choice from standard input, so a script choosing job 1
		// replaces System.in before execute.
		System.setIn(new ByteArrayInputStream("-id 1\n".getBytes()));
		new ImportData().execute(new String[] { "-m", "hbase-batch.properties", "-clientXml", "test-hbase-client.xml" });
		// Rows 11 and 12 depend on the data that job 1 of hbase-batch.properties reads.
		assertEquals("c:id=11 c:name=fig", row(11));
		assertEquals("c:id=12 c:name=kiwi", row(12));
	}
}
