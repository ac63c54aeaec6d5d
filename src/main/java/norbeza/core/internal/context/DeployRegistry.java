/*
 * Holds what one deployed jar registered: bean instances by name, async listener adapters by
 * region name, and the ids of functions put into GemFire's FunctionService. The whole set can then
 * be dropped when the jar is redeployed. The deployer fills the collections through the getters,
 * and clean() later empties them and unregisters the functions.
 */
package norbeza.core.internal.context;

import com.gemstone.gemfire.cache.execute.FunctionService;

import norbeza.core.internal.support.listener.AsyncListenerAdapter;
import norbeza.core.util.LogUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DeployRegistry {

	public Map<String, AsyncListenerAdapter> getListenerMap() {
		return listenerMap;
	}

	private Set<String> functionNames = new HashSet<String>();

	private Map<String, Object> beanMap = new HashMap<String, Object>();
	private Map<String, AsyncListenerAdapter> listenerMap = new HashMap<String, AsyncListenerAdapter>();

	public Set<String> getFunctionNames() {
		return functionNames;
	}

	public void setFunctionNames(Set<String> functionNames) {
		this.functionNames = functionNames;
	}

	public Map<String, Object> getBeanMap() {
		return beanMap;
	}

	public void setBeanMap(Map<String, Object> beanMap) {
		this.beanMap = beanMap;
	}

	protected void clean() {
		// 清理Bean map
		if (beanMap != null) {
			LogUtil.getAppLog().info("clearBean size:" + beanMap.size());
			beanMap.clear();
		} else
			LogUtil.getAppLog().info("clearBean size:0!");

		// 清理Listener map
		if (listenerMap != null) {
			LogUtil.getAppLog().info("clearListener size:" + listenerMap.size());
			listenerMap.clear();
		} else
			LogUtil.getAppLog().info("clearListener size:0!");

		// 卸载function map
		if (functionNames != null) {
			Iterator<String> iter = functionNames.iterator();
			while (iter.hasNext()) {
				String funcId = iter.next();
				// An id that is no longer registered is only logged, not passed to
				// unregisterFunction.
				if (FunctionService.isRegistered(funcId))
					FunctionService.unregisterFunction(funcId);
				LogUtil.getAppLog().info("clearFunction:" + funcId);
			}
			LogUtil.getAppLog().info("clearFunction size:" + functionNames.size());
			// Cleared only after the loop, so the size logged above is the number of ids just
			// handled.
			functionNames.clear();
		} else {
			LogUtil.getAppLog().info("clearFunction size:0!");
		}

	}

}
