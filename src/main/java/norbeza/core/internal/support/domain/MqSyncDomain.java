/*
 * Serializable record of one change as it passes from parsing to the region or HBase task. op
 * holds a SyncType value. For a delete, only key is set. For an update whose key changed, oldKey
 * lets the task remove the old entry.
 */
package norbeza.core.internal.support.domain;

import java.io.Serializable;

/**
 * One mapped row change: its operation, key, old key (an update that changes the key), value and
 * region.
 */
public class MqSyncDomain implements Serializable {

	private static final long serialVersionUID = -5290874411364237816L;

	private String op;
	private Object key;
	private Object oldKey;
	private Object value;
	private String regionName;

	public String getOp() {
		return op;
	}

	public void setOp(String op) {
		this.op = op;
	}

	public Object getKey() {
		return key;
	}

	public void setKey(Object key) {
		this.key = key;
	}

	public Object getOldKey() {
		return oldKey;
	}

	public void setOldKey(Object oldKey) {
		this.oldKey = oldKey;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getRegionName() {
		return regionName;
	}

	public void setRegionName(String regionName) {
		this.regionName = regionName;
	}

	@Override
	public String toString() {
		// Example: "UPDATE Orders 7(5) {…}" when the key moved from 5 to 7. The brackets are left
		// out when oldKey is null.
		return op + " " + regionName + " " + key + (oldKey == null ? "" : "(" + oldKey + ")") + " " + value;
	}
}
