/*
 * Converts a ParseredValue into a MqSyncDomain. It finds the region and mapper tool from the table
 * name, turns the column maps into domain objects through a field set, and reads keys from those
 * objects. Tables with no registered domain give null, so the caller can skip them.
 */
package norbeza.core.internal.support.mq.impl;

import norbeza.core.internal.support.domain.DomainRegistry;
import norbeza.core.internal.support.domain.IMapperTool;
import norbeza.core.internal.support.domain.MqSyncDomain;
import norbeza.core.internal.support.mq.IMapperDao;
import norbeza.core.internal.support.mq.ParseredValue;
import norbeza.core.internal.support.mq.SyncType;

import java.util.Map;

import org.springframework.batch.item.file.transform.DefaultFieldSet;

/**
 * Maps a parsed row through the mapper tool of its table's region; null for an unknown table.
 */
public class SimpleMapperDao implements IMapperDao {

	@Override
	public MqSyncDomain mapperPV(ParseredValue pv) {
		String regionName = DomainRegistry.regionNameFrom(pv.getTableName());
		IMapperTool tool = DomainRegistry.getMapperTool(regionName);
		if (tool == null)
			return null;
		MqSyncDomain md = new MqSyncDomain();
		md.setOp(pv.getOp());
		md.setRegionName(regionName);
		if (SyncType.DELETE.equals(pv.getOp())) {
			// A delete has no values, so the key comes from a domain object built from the where
			// columns only. For example, WHERE ID='5' gives an object with id 5, whose key is
			// read.
			md.setKey(tool.getKey(map(tool, pv.getWhere())));
		} else {
			// The new value holds only the columns the statement lists. For an update, that means
			// the assigned columns, and other properties keep their defaults.
			md.setValue(map(tool, pv.getValues()));
			md.setKey(tool.getKey(md.getValue()));
			if (SyncType.UPDATE.equals(pv.getOp()))
				md.setOldKey(tool.getKey(map(tool, pv.getWhere())));
		}
		return md;
	}

	/**
	 * Maps column values to a domain object through a FieldSet named by the columns.
	 */
	private Object map(IMapperTool tool, Map<String, Object> row) {
		// Names and values are taken in the map's order, so position i of both arrays is the same
		// column. Null column values stay null in the field set.
		String[] names = row.keySet().toArray(new String[row.size()]);
		String[] values = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			Object v = row.get(names[i]);
			values[i] = v == null ? null : v.toString();
		}
		return tool.mapperValue(new DefaultFieldSet(values, names), row.keySet());
	}
}
