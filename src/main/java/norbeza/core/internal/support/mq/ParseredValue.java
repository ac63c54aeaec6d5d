/*
 * Mutable carrier of one parsed statement from the parser to the mapper. values holds inserted or
 * assigned columns, and where holds the conditions of an update or delete.
 */
package norbeza.core.internal.support.mq;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One parsed row change: table, operation (a SyncType), values in statement order, where values
 * and the package timestamp.
 */
public class ParseredValue {

	private String tableName;
	private String op;
	/**
	 * Linked maps keep columns in statement order, and the mapper relies on that when it builds
	 * field sets from keySet.
	 */
	private Map<String, Object> values = new LinkedHashMap<String, Object>();
	private Map<String, Object> where = new LinkedHashMap<String, Object>();
	/**
	 * Stays -1 when the package has no timestamp header.
	 */
	private long timestamp;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getOp() {
		return op;
	}

	public void setOp(String op) {
		this.op = op;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public void setValues(Map<String, Object> values) {
		this.values = values;
	}

	public Map<String, Object> getWhere() {
		return where;
	}

	public void setWhere(Map<String, Object> where) {
		this.where = where;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		// Example: "UPDATE T {NAME=a} where {ID=5}"; an insert prints an empty where map.
		return op + " " + tableName + " " + values + " where " + where;
	}
}
