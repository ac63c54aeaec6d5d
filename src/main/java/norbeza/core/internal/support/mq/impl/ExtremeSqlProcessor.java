/*
 * Parses message packages in parallel and syncs their rows to GemFire regions by executing
 * MqDataFunction on each region, filtered to the changed keys. Each ItemParserTask turns one
 * package into a map from region name to an ordered map from root key to MqSyncFilter, whose
 * values list collects that key's MqSyncDomain rows. waitParserEnd merges the package maps into
 * sendMap in submission order. remoteProcess then runs one RemoteSyncTask per region, waits for
 * all of them and clears the shared state whether they succeed or fail. taskList holds parse
 * futures from parserOnePkg until waitParserEnd, then holds the send futures during sendToServer.
 */
package norbeza.core.internal.support.mq.impl;

import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.GemFireCache;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.execute.Execution;
import com.gemstone.gemfire.cache.execute.FunctionException;
import com.gemstone.gemfire.cache.execute.FunctionService;
import com.gemstone.gemfire.cache.execute.ResultCollector;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.gemstone.gemfire.distributed.DistributedSystem;

import norbeza.core.internal.support.domain.DomainRegistry;
import norbeza.core.internal.support.domain.MqSyncDomain;
import norbeza.core.internal.support.mq.IMapperDao;
import norbeza.core.internal.support.mq.ISqlProcessor;
import norbeza.core.internal.support.mq.ITableParser;
import norbeza.core.internal.support.mq.MqReceiveException;
import norbeza.core.internal.support.mq.ParseredValue;
import norbeza.core.internal.support.mq.SyncType;
import norbeza.core.internal.support.mq.extreme.MqDataFunction;
import norbeza.core.internal.support.mq.extreme.MqSyncFilter;
import norbeza.core.util.IEventProcessor;
import norbeza.core.util.LogUtil;
import norbeza.core.util.ShutdownController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

public class ExtremeSqlProcessor implements ISqlProcessor {

	private ThreadPoolExecutor workPool;
	private ITableParser parser;
	private IMapperDao dao;

	/**
	 * Runs on the pool and uses the outer dao through pvToMqSyncDomain. Its result is merged only
	 * by waitParserEnd.
	 */
	class ItemParserTask implements
			Callable<Map<String, LinkedHashMap<Object, MqSyncFilter>>> {

		private String pkg;
		private ITableParser parser;
		private Map<String, LinkedHashMap<Object, MqSyncFilter>> subSendMap;

		public ItemParserTask(String pkg, ITableParser parser) {
			this.pkg = pkg;
			this.parser = parser;
		}

		@Override
		public Map<String, LinkedHashMap<Object, MqSyncFilter>> call()
				throws Exception {
			// rootMap lives per package, so key-change chains are tracked only within one package.
			// Example: UPDATE A->B then UPDATE B->C in one package both go under filter key A, and so
			// does a later row keyed by B with no key change.
			subSendMap = new HashMap<String, LinkedHashMap<Object, MqSyncFilter>>();
			List<ParseredValue> subList = parser.doBatchParser(pkg);

			Map rootMap = new HashMap();
			for (ParseredValue pv : subList) {
				// Rows whose table maps to no region name, null or empty, are skipped before any
				// mapping.
				String regionName = DomainRegistry
						.regionNameFrom(pv.getTableName());
				if (StringUtils.isEmpty(regionName))
					continue;
				LinkedHashMap<Object, MqSyncFilter> lm = subSendMap
						.get(regionName);
				if (null == lm) {
					lm = new LinkedHashMap<Object, MqSyncFilter>();
					subSendMap.put(regionName, lm);
				}
				MqSyncDomain md = pvToMqSyncDomain(pv);
				if (null == md)
					continue;
				boolean pkChanged = SyncType.UPDATE.equals(md.getOp())
						&& null != md.getOldKey()
						&& !md.getOldKey().equals(md.getKey());
				Object pk = (pkChanged) ? md.getOldKey() : md.getKey();
				Object rootKey = rootMap.get(pk);
				if (null == rootKey)
					rootKey = pk;
				rootMap.put(md.getKey(), rootKey);
				pk = rootKey;

				// Each root key has one filter per region. The filter's first appearance fixes its
				// position in the LinkedHashMap, and later rows on the chain are appended to its
				// values.
				MqSyncFilter msf = lm.get(pk);
				if (null == msf) {
					msf = new MqSyncFilter();
					msf.setRegionName(regionName);
					msf.setKey(pk);
					msf.setValues(new ArrayList<>());
					lm.put(pk, msf);
				}
				msf.getValues().add(md);
			}
			return subSendMap;
		}

	}

	/**
	 * sendToServer sets regionName and filters before submitting the task; run only reads them.
	 */
	class RemoteSyncTask implements Runnable {
		private LinkedHashSet<MqSyncFilter> filters;
		private String regionName;
		private GemFireCache cache;

		@Override
		public void run() {
			cache = CacheFactory.getAnyInstance();
			Region r = cache.getRegion(regionName);
			// A missing region is logged at debug level and the task returns normally, so that
			// region's rows are dropped without failing the batch.
			if (r == null) {
				LogUtil.getMqSyncLog()
						.debug(new StringBuilder(
								"Sync Debug:Region is null,region name is ")
								.append(regionName).append("!").toString());
				return;
			}

			Execution exec = FunctionService.onRegion(r);

			// The filter set limits execution to the members that hold those keys, and passes the
			// keys to MqDataFunction.
			exec = exec.withFilter(filters);

			// ORs the members' answers. If the members report false then true, the result is true,
			// so the batch counts as a success when at least one member succeeds. The timed
			// getResult returns the same flag without waiting.
			exec = exec.withCollector(new ResultCollector<Boolean, Boolean>() {
				private Boolean flag = false;

				@Override
				public void addResult(DistributedMember member,
						Boolean success) {
					flag = flag || success;
				}

				@Override
				public Boolean getResult() throws FunctionException {

					return flag;
				}

				@Override
				public Boolean getResult(long timeout, TimeUnit unit)
						throws FunctionException, InterruptedException {
					return flag;
				}

				public void endResults() {
				}

				// Resets the flag so a cleared collector starts from false again.
				public void clearResults() {
					flag = false;
				}
			});
			// The result is false when no member reported true. The RuntimeException that follows
			// reaches sendToServer through Future.get.
			boolean blSuccess = ((Boolean) exec.execute(new MqDataFunction())
					.getResult()).booleanValue();
			if (!blSuccess)
				throw new RuntimeException(
						"MqSyncTask execute done,but has error ,result is false");
		}
	}

	/**
	 * Typed for parse results; sendToServer also adds raw send futures to it after waitParserEnd
	 * has emptied it.
	 */
	private List<Future<Map<String, LinkedHashMap<Object, MqSyncFilter>>>> taskList = new ArrayList<Future<Map<String, LinkedHashMap<Object, MqSyncFilter>>>>();
	/**
	 * Region name mapped to root key mapped to filter, merged across all packages of the current
	 * batch.
	 */
	private Map<String, LinkedHashMap<Object, MqSyncFilter>> sendMap = new HashMap<String, LinkedHashMap<Object, MqSyncFilter>>();

	public ExtremeSqlProcessor() {
		// With a SynchronousQueue nothing is buffered: 64 to 512 threads are created on demand,
		// extra threads stop after 10 idle seconds, and past 512 the submitting thread runs the
		// task itself.
		workPool = new ThreadPoolExecutor(64, 512, 10L, TimeUnit.SECONDS,
				new SynchronousQueue<Runnable>(),
				new ThreadPoolExecutor.CallerRunsPolicy());
		// After shutdown, new submissions are refused with an exception; CallerRunsPolicy would
		// silently discard them and leave their futures waiting forever.
		ShutdownController.addEventListener(new IEventProcessor() {
			public void process(Object obj) {
				if (null != workPool) {
					workPool.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
					workPool.shutdown();
				}
			}
		});
	}

	@Override
	public void remoteProcess() {
		waitParserEnd();
		if (null == sendMap || sendMap.size() == 0)
			return;
		try {
			// The policy applies to the calling thread only; it is released in the finally block
			// below.
			DistributedSystem.setThreadsSocketPolicy(false);
			sendToServer();

		} catch (Exception e) {

			throw new MqReceiveException(e);
		} finally {
			// Cleared even when sending fails, so a failed send does not fail the next call.
			sendMap.clear();
			taskList.clear();
			DistributedSystem.releaseThreadsSockets();// 归还连接到~1.tcp线程池
		}
	}

	private void sendToServer() throws Exception {
		// Regions are sent in parallel, one task each. Within a region, every key's rows travel
		// together in its filter.
		for (Iterator<Entry<String, LinkedHashMap<Object, MqSyncFilter>>> it = sendMap
				.entrySet().iterator(); it.hasNext();) {
			Entry<String, LinkedHashMap<Object, MqSyncFilter>> e = it.next();
			RemoteSyncTask task = new RemoteSyncTask();
			task.regionName = e.getKey();
			// The LinkedHashSet keeps the first-seen key order of the region's map.
			task.filters = new LinkedHashSet<MqSyncFilter>(e.getValue().values());
			Future f = workPool.submit(task);
			taskList.add(f);
		}
		// The first failed region stops the waiting and propagates as ExecutionException, which
		// remoteProcess wraps.
		for (Future f : taskList) {
			f.get();
		}
		taskList.clear();
	}

	private MqSyncDomain pvToMqSyncDomain(ParseredValue pv) {
		MqSyncDomain md = dao.mapperPV(pv);
		if (null == md) {
			LogUtil.getAppLog().error(
					new StringBuilder("Can not mapping:")
							.append(pv.getTableName()).toString());
			return null;
		}
		return md;
	}

	@Override
	public void parserOnePkg(String pkg) {
		// The package is parsed and grouped entirely on the pool; parserOnePkg returns at once.
		taskList.add(workPool.submit(new ItemParserTask(pkg, parser)));
	}

	private void waitParserEnd() {
		try {
			sendMap.clear();
			for (Future<Map<String, LinkedHashMap<Object, MqSyncFilter>>> f : taskList) {
				Map<String, LinkedHashMap<Object, MqSyncFilter>> subMap = f
						.get();
				if (null != subMap) {
					// Packages are merged per region and key, so a key seen in several packages
					// keeps all their rows in package order.
					for (Entry<String, LinkedHashMap<Object, MqSyncFilter>> e : subMap.entrySet()) {
						LinkedHashMap<Object, MqSyncFilter> lm = sendMap.get(e.getKey());
						if (null == lm) {
							// The first package to mention a region contributes its inner map
							// itself, and later packages' filters are merged into it.
							sendMap.put(e.getKey(), e.getValue());
							continue;
						}
						for (MqSyncFilter msf : e.getValue().values()) {
							// Example: package 1 has key K with rows [r1], and package 2 has K
							// with [r2]. put swaps in package 2's filter and prepends [r1], giving
							// [r1, r2]. K keeps its original LinkedHashMap position, because
							// re-inserting a key does not change its order.
							MqSyncFilter old = lm.put(msf.getKey(), msf);
							if (null != old)
								msf.getValues().addAll(0, old.getValues());
						}
					}
				} else {
					// A null package map is logged and the JVM exits with status -1.
					LogUtil.getMqSyncLog().error("ERROR!!!! taskList is null!");
					System.exit(-1);
				}
			}
		} catch (Exception e) {

			throw new MqReceiveException(e);
		} finally {
			// A failed package is dropped too, so it does not fail every later call.
			taskList.clear();
		}
	}

	public ExecutorService getWorkPool() {
		return workPool;
	}

	/**
	 * The shutdown listener reads this field when it fires, so a replacement pool is the one that
	 * gets shut down.
	 */
	public void setWorkPool(ThreadPoolExecutor workPool) {
		this.workPool = workPool;
	}

	public IMapperDao getDao() {
		return dao;
	}

	public void setDao(IMapperDao dao) {
		this.dao = dao;
	}

	public ITableParser getParser() {
		return parser;
	}

	public void setParser(ITableParser parser) {
		this.parser = parser;
	}

}
