/*
 * Writes one group of changes to the HBase table named after the region, in list order. It uses
 * one JVM-wide connection that is created lazily. Row keys are the text of the change key, and
 * columns are the domain object's fields, each stored as text in a single column family.
 */
package norbeza.core.internal.support.mq.turbo;

import norbeza.core.annotations.domain.HBaseDomain;
import norbeza.core.internal.support.domain.MqSyncDomain;
import norbeza.core.internal.support.domain.MqSyncKey;
import norbeza.core.internal.support.mq.SyncType;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RowMutations;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Applies the changes of one key group as rows of the HBase table named by the region.
 */
public class RemoteHBaseTask implements Runnable {

	/**
	 * Shared by all tasks. It is created once under the class lock by getConnection and reused
	 * after that.
	 */
	private static Connection connection;

	private MqSyncKey key;
	private List<MqSyncDomain> list;

	public RemoteHBaseTask(MqSyncKey key, List<MqSyncDomain> list) {
		this.key = key;
		this.list = list;
	}

	private static synchronized Connection getConnection() throws IOException {
		if (connection == null)
			connection = ConnectionFactory.createConnection(HBaseConfiguration.create());
		return connection;
	}

	@Override
	public void run() {
		// The table handle is opened per run and closed by try-with-resources. The connection
		// stays open.
		try (Table table = getConnection().getTable(TableName.valueOf(key.getRegionName()))) {
			for (MqSyncDomain md : list) {
				if (SyncType.DELETE.equals(md.getOp())) {
					// String.valueOf turns key 42 into row "42", and a null key into the row
					// "null".
					table.delete(new Delete(Bytes.toBytes(String.valueOf(md.getKey()))));
					continue;
				}
				// A key change removes the old row first, so the record does not also stay under
				// its previous row.
				if (SyncType.UPDATE.equals(md.getOp()) && md.getOldKey() != null
						&& !md.getOldKey().equals(md.getKey()))
					table.delete(new Delete(Bytes.toBytes(String.valueOf(md.getOldKey()))));
				// mutateRow applies the put and the delete of null columns together on that one
				// row.
				table.mutateRow(toMutations(md));
			}
		} catch (Exception e) {
			// The first failure stops the group; rows written before it remain in the table.
			throw new RuntimeException(e);
		}
	}

	/**
	 * A put of the non-null fields, and a delete of the columns of null fields so an update leaves
	 * no stale column.
	 */
	private RowMutations toMutations(MqSyncDomain md) throws IllegalAccessException, IOException {
		// The value must be non-null here. Only deletes, which return before this point, have no
		// value.
		Object value = md.getValue();
		HBaseDomain hd = value.getClass().getAnnotation(HBaseDomain.class);
		// The family is "f" unless the class carries HBaseDomain.
		byte[] family = Bytes.toBytes(hd == null ? "f" : hd.columnFamily());
		byte[] row = Bytes.toBytes(String.valueOf(md.getKey()));
		Put put = new Put(row);
		Delete nulls = new Delete(row);
		// Walks up to Object, so inherited fields are written as well. A field that has the same
		// name in a subclass and a superclass writes to the same column.
		for (Class c = value.getClass(); c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()))
					continue;
				f.setAccessible(true);
				Object v = f.get(value);
				if (v != null)
					put.addColumn(family, Bytes.toBytes(f.getName()), Bytes.toBytes(v.toString()));
				else
					nulls.addColumns(family, Bytes.toBytes(f.getName()));
			}
		}
		RowMutations rm = new RowMutations(row);
		rm.add(put);
		// The delete is added only when some field was null.
		if (!nulls.isEmpty())
			rm.add(nulls);
		return rm;
	}
}
