/*
 * Hash map key that groups changes by region and row key. hashCode and equals both use the two
 * fields, and null values compare equal.
 */
package norbeza.core.internal.support.domain;

/**
 * Groups row changes by region and key.
 */
public class MqSyncKey {

	private Object key;
	private String regionName;

	public Object getKey() {
		return key;
	}

	public void setKey(Object key) {
		this.key = key;
	}

	public String getRegionName() {
		return regionName;
	}

	public void setRegionName(String regionName) {
		this.regionName = regionName;
	}

	@Override
	public int hashCode() {
		// Example: key "7" and region "R" hash to "7".hashCode() * 31 + "R".hashCode(). Changes to
		// the same row of the same region always land in one group.
		return (key == null ? 0 : key.hashCode()) * 31 + (regionName == null ? 0 : regionName.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MqSyncKey))
			return false;
		MqSyncKey o = (MqSyncKey) obj;
		return (key == null ? o.key == null : key.equals(o.key))
				&& (regionName == null ? o.regionName == null : regionName.equals(o.regionName));
	}
}
