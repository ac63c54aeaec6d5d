/*
 * Applies one group of changes to the region named by its key, in list order, so a later change to
 * a key wins. Inserts put the value. Updates first remove an old key that differs, then put.
 * Deletes remove the key.
 */
package norbeza.core.internal.support.mq.turbo;

import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Region;

import norbeza.core.internal.support.domain.MqSyncDomain;
import norbeza.core.internal.support.domain.MqSyncKey;
import norbeza.core.internal.support.mq.SyncType;
import norbeza.core.util.LogUtil;

import java.util.List;

/**
 * Applies the changes of one key group to its region, in order.
 */
public class RemoteGFTask implements Runnable {

	private MqSyncKey key;
	private List<MqSyncDomain> list;

	public RemoteGFTask(MqSyncKey key, List<MqSyncDomain> list) {
		this.key = key;
		this.list = list;
	}

	@Override
	public void run() {
		// Uses whatever cache this JVM already has, so a cache must exist before run is called.
		Region r = CacheFactory.getAnyInstance().getRegion(key.getRegionName());
		if (r == null) {
			// A missing region drops the whole group, and this is logged only at debug level.
			LogUtil.getMqSyncLog().debug("Sync Debug:Region is null,region name is " + key.getRegionName() + "!");
			return;
		}
		for (MqSyncDomain md : list) {
			if (SyncType.INSERT.equals(md.getOp())) {
				r.put(md.getKey(), md.getValue());
			} else if (SyncType.UPDATE.equals(md.getOp())) {
				// Example: an update that moves a row from key 5 to 7 removes 5 and then puts 7.
				// When the keys are equal, only the put runs.
				if (md.getOldKey() != null && !md.getOldKey().equals(md.getKey()))
					r.remove(md.getOldKey());
				r.put(md.getKey(), md.getValue());
			} else if (SyncType.DELETE.equals(md.getOp())) {
				r.remove(md.getKey());
			}
		}
	}
}
