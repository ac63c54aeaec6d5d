/*
 * Serializable group of the changes of one region key, sent as a function filter. equals compares
 * key and region, while hashCode uses only the key, so equal filters always hash alike.
 */
package norbeza.core.internal.support.mq.extreme;

import norbeza.core.internal.support.domain.MqSyncDomain;

import java.io.Serializable;
import java.util.List;

/**
 * The changes of one key, used as a function filter: its hash is the key's, so it routes to the
 * key's bucket.
 */
public class MqSyncFilter implements Serializable {

	private static final long serialVersionUID = -3081531563380407126L;

	private String regionName;
	private Object key;
	private List<MqSyncDomain> values;

	public String getRegionName() {
		return regionName;
	}

	public void setRegionName(String regionName) {
		this.regionName = regionName;
	}

	public Object getKey() {
		return key;
	}

	public void setKey(Object key) {
		this.key = key;
	}

	public List<MqSyncDomain> getValues() {
		return values;
	}

	public void setValues(List<MqSyncDomain> values) {
		this.values = values;
	}

	@Override
	public int hashCode() {
		// A null key hashes to 0, so every null-keyed filter goes to the same place.
		return key == null ? 0 : key.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MqSyncFilter))
			return false;
		MqSyncFilter o = (MqSyncFilter) obj;
		return (key == null ? o.key == null : key.equals(o.key))
				&& (regionName == null ? o.regionName == null : regionName.equals(o.regionName));
	}
}
