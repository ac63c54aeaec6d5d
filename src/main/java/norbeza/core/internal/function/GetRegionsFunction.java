/*
 * A cache function that replies with the names of the cache's root regions, sent as one list in a
 * single last result.
 */
package norbeza.core.internal.function;

import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.execute.Function;
import com.gemstone.gemfire.cache.execute.FunctionContext;

import java.util.ArrayList;

public class GetRegionsFunction implements Function {

	private static final long serialVersionUID = -427090676794999297L;

	public boolean hasResult() {
		return true;
	}

	public void execute(FunctionContext fc) {
		ArrayList<String> names = new ArrayList<String>();
		// Only root regions are listed; their subregions are not walked, so a nested region never
		// appears.
		for (Region r : CacheFactory.getAnyInstance().rootRegions())
			names.add(r.getName());
		fc.getResultSender().lastResult(names);
	}

	public String getId() {
		return getClass().getName();
	}

	@Override
	public boolean optimizeForWrite() {
		return false;
	}

	@Override
	public boolean isHA() {
		return false;
	}
}
