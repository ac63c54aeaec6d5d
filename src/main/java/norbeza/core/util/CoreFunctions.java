/*
 * Sends a metadata change from this JVM to the grid by running MetaDataFunction remotely.
 * batchModeOn and batchModeOff fix the key to CoreMetaData.BATCH_MODE and pass true or false.
 * metaDataFunction finds the open cache, packs key and value into a FunctionParam, picks servers
 * or members by cache kind, and blocks until the replies are collected.
 */
package norbeza.core.util;

import com.gemstone.gemfire.cache.CacheClosedException;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.GemFireCache;
import com.gemstone.gemfire.cache.client.ClientCache;
import com.gemstone.gemfire.cache.execute.Execution;
import com.gemstone.gemfire.cache.execute.FunctionService;
import com.gemstone.gemfire.internal.cache.GemFireCacheImpl;

import norbeza.core.internal.function.MetaDataFunction;
import norbeza.core.internal.function.change.IMetaDataChanged;
import norbeza.core.internal.support.domain.CoreMetaData;

import java.util.List;

/**
 * Client-side calls of the core functions.
 */
public class CoreFunctions {

	public static void batchModeOn() {
		metaDataFunction(CoreMetaData.BATCH_MODE, true);
	}

	public static void batchModeOff() {
		metaDataFunction(CoreMetaData.BATCH_MODE, false);
	}

	/**
	 * Sends a metadata change to every server of the client pool, or to every member from a peer;
	 * returns the "host:node" replies, or null when this JVM has no cache.
	 */
	public static List metaDataFunction(String key, Object value) {
		GemFireCache cache;
		try {
			// getAnyInstance throws CacheClosedException when no cache is open, so a JVM without a
			// grid logs and returns instead of failing; every caller must null-check the result.
			cache = CacheFactory.getAnyInstance();
		} catch (CacheClosedException e) {
			LogUtil.getAppLog().info("No GemFire cache, metaDataFunction " + key + " skipped.");
			return null;
		}
		FunctionParam param = new FunctionParam();
		// Key and value travel together in one serializable FunctionParam, so a single argument
		// object reaches each target.
		param.setParameter(IMetaDataChanged.CHANGE_KEY, key);
		param.setParameter(IMetaDataChanged.CHANGE_VALUE, value);
		Execution exec;
		// The cast to the internal GemFireCacheImpl is what tells a client from a peer; a client
		// must go through its default pool, while a peer or server has no pool and targets its
		// distributed system.
		if (((GemFireCacheImpl) cache).isClient())
			exec = FunctionService.onServers(((ClientCache) cache).getDefaultPool());
		else
			exec = FunctionService.onMembers(cache.getDistributedSystem());
		// getResult blocks until every target has answered and gives one list entry per reply, so
		// one server yields a one-element list.
		List result = (List) exec.withArgs(param).execute(MetaDataFunction.class.getName()).getResult();
		LogUtil.getAppLog().info("metaDataFunction " + key + "=" + value + " replies:" + result);
		return result;
	}
}
