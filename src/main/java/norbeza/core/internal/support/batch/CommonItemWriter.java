/*
 * Turns one chunk of imported items into INSERT changes and applies them at once. It looks up the
 * region and mapper tool of the configured table, wraps each item with its key, and runs all of
 * them as a single group, either on the region or on the HBase table.
 */
package norbeza.core.internal.support.batch;

import norbeza.core.internal.support.domain.DomainRegistry;
import norbeza.core.internal.support.domain.IMapperTool;
import norbeza.core.internal.support.domain.MqSyncDomain;
import norbeza.core.internal.support.domain.MqSyncKey;
import norbeza.core.internal.support.mq.SyncType;
import norbeza.core.internal.support.mq.turbo.RemoteGFTask;
import norbeza.core.internal.support.mq.turbo.RemoteHBaseTask;

import java.util.ArrayList;
import java.util.List;

import org.springframework.batch.item.ItemWriter;

/**
 * Writes imported items of one table to its region, or to HBase when sink is hbase.
 */
public class CommonItemWriter implements ItemWriter<Object> {
	private String tableName;
	private String sink = "gemfire";

	@Override
	public void write(List<? extends Object> items) throws Exception {
		// tableName must be registered in DomainRegistry. An unknown table gives a null region and
		// tool, and the first item then fails on tool.getKey.
		String regionName = DomainRegistry.regionNameFrom(tableName);
		IMapperTool tool = DomainRegistry.getMapperTool(regionName);
		// The group key carries only the region, so every item of the chunk goes into one task
		// whatever its own key is.
		MqSyncKey key = new MqSyncKey();
		key.setRegionName(regionName);
		List<MqSyncDomain> list = new ArrayList<MqSyncDomain>();
		for (Object item : items) {
			MqSyncDomain md = new MqSyncDomain();
			md.setOp(SyncType.INSERT);
			md.setRegionName(regionName);
			md.setKey(tool.getKey(item));
			md.setValue(item);
			list.add(md);
		}
		// Any sink value other than exactly "hbase", including null, writes to the region.
		if ("hbase".equals(sink))
			new RemoteHBaseTask(key, list).run();
		else
			new RemoteGFTask(key, list).run();
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getSink() {
		return sink;
	}

	public void setSink(String sink) {
		this.sink = sink;
	}
}
