/*
 * Function sent to the members that hold the keys of its filter. For each MqSyncFilter in the
 * filter set, it rebuilds a region and key group and applies that filter's changes through
 * RemoteGFTask. It sends one boolean: true after all filters, false on the first failure.
 */
package norbeza.core.internal.support.mq.extreme;

import com.gemstone.gemfire.cache.execute.Function;
import com.gemstone.gemfire.cache.execute.FunctionContext;
import com.gemstone.gemfire.cache.execute.RegionFunctionContext;

import norbeza.core.internal.support.domain.MqSyncKey;
import norbeza.core.internal.support.mq.turbo.RemoteGFTask;
import norbeza.core.util.LogUtil;

/**
 * Applies the changes carried by its MqSyncFilter filters on the member that holds their keys.
 */
public class MqDataFunction implements Function {

	private static final long serialVersionUID = 6208430547924578930L;

	@Override
	public void execute(FunctionContext fc) {
		try {
			// The cast needs the function to be executed on a region with a filter set. The filter
			// objects must be MqSyncFilter instances.
			for (Object o : ((RegionFunctionContext) fc).getFilter()) {
				MqSyncFilter f = (MqSyncFilter) o;
				MqSyncKey key = new MqSyncKey();
				key.setKey(f.getKey());
				key.setRegionName(f.getRegionName());
				new RemoteGFTask(key, f.getValues()).run();
			}
			fc.getResultSender().lastResult(true);
		} catch (Exception e) {
			LogUtil.getMqSyncLog().error("MqDataFunction failed", e);
			// Filters already applied before the failure stay applied. The caller only learns that
			// the call as a whole failed.
			fc.getResultSender().lastResult(false);
		}
	}

	@Override
	public String getId() {
		// The id is the class name, so the same class must be registered on the members that run
		// it.
		return getClass().getName();
	}

	@Override
	public boolean hasResult() {
		return true;
	}

	@Override
	public boolean optimizeForWrite() {
		// optimizeForWrite true runs the function on the primary copies of the buckets, and isHA
		// false means a failed member does not cause a retry.
		return true;
	}

	@Override
	public boolean isHA() {
		return false;
	}
}
