/*
 * Runs the same parse-then-send pipeline against GemFire: parserOnePkg queues one ParserTask per
 * package, and remoteProcess waits for them, maps and groups the rows by key-change chain and
 * region, and submits one RemoteGFTask per group. Sending runs under a per-thread socket policy
 * that is set before the sends and released in a finally block. The elastic pool is shut down
 * through a ShutdownController listener registered in the constructor. Pending futures and parsed
 * rows are fields reused from batch to batch.
 */
package norbeza.core.internal.support.mq.impl;

import com.gemstone.gemfire.distributed.DistributedSystem;

import norbeza.core.internal.support.domain.MqSyncDomain;
import norbeza.core.internal.support.domain.MqSyncKey;
import norbeza.core.internal.support.mq.IMapperDao;
import norbeza.core.internal.support.mq.ISqlProcessor;
import norbeza.core.internal.support.mq.ITableParser;
import norbeza.core.internal.support.mq.MqReceiveException;
import norbeza.core.internal.support.mq.ParseredValue;
import norbeza.core.internal.support.mq.SyncType;
import norbeza.core.internal.support.mq.turbo.ParserTask;
import norbeza.core.internal.support.mq.turbo.RemoteGFTask;
import norbeza.core.util.IEventProcessor;
import norbeza.core.util.LogUtil;
import norbeza.core.util.ShutdownController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsyncSqlProcessor implements ISqlProcessor {

	private ThreadPoolExecutor workPool;
	private ITableParser parser;
	private IMapperDao dao;
	private List<Future<List<ParseredValue>>> taskList = new ArrayList<Future<List<ParseredValue>>>();
	private List<ParseredValue> pvList = new ArrayList<ParseredValue>();

	public AsyncSqlProcessor() {
		// The SynchronousQueue holds no tasks, so each submission needs an idle thread or a new
		// one. From 64 up to 512 threads are created on demand, and threads above 64 stop after 10
		// idle seconds. Past 512, CallerRunsPolicy runs the task on the submitting thread.
		workPool = new ThreadPoolExecutor(64, 512, 10L, TimeUnit.SECONDS,
				new SynchronousQueue<Runnable>(),
				new ThreadPoolExecutor.CallerRunsPolicy());
		
		// shutdown lets running tasks finish. Once the pool is shut down, further submissions are
		// refused with an exception; CallerRunsPolicy would silently discard them and leave their
		// futures waiting forever.
		ShutdownController.addEventListener(new IEventProcessor() {
			// Reads the workPool field when the event fires, so it shuts down whichever pool is
			// set at that moment.
			public void process(Object obj) {
				if(null!=workPool){
					workPool.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
					workPool.shutdown();
				}
			}
		});
	}
	@Override
	public void remoteProcess() {
		waitParserEnd();
		if (null == pvList || pvList.size() == 0)
			return;
		try {
			// The policy is set on the calling thread only. The finally block releases that
			// thread's sockets whether sending succeeds or not.
			DistributedSystem.setThreadsSocketPolicy(false);
			sendToServer(makeListOnKey(pvList));

		} catch (Exception e) {

			throw new MqReceiveException(e);
		} finally {
			DistributedSystem.releaseThreadsSockets();// 归还连接到~1.tcp线程池
		}
	}

	private void sendToServer(Map<MqSyncKey, List<MqSyncDomain>> map)
			throws Exception {
		// All groups are submitted before any is awaited. The first failure stops the waiting and
		// surfaces as MqReceiveException through remoteProcess.
		List<Future> taskList = new ArrayList<Future>();
		for (Iterator<Entry<MqSyncKey, List<MqSyncDomain>>> it = map.entrySet()
				.iterator(); it.hasNext();) {
			Entry<MqSyncKey, List<MqSyncDomain>> e = it.next();
			taskList.add(workPool.submit(new RemoteGFTask(e.getKey(), e.getValue())));
		}
		for (Future f : taskList) {
			f.get();
		}
	}

	private MqSyncDomain pvToMqSyncDomain(ParseredValue pv) {
		MqSyncDomain md = dao.mapperPV(pv);
		if (null == md) {
			// Only the table name of an unmapped row is logged; the row is then dropped.
			LogUtil.getAppLog().error(
					new StringBuilder("md is null:").append(pv.getTableName())
							.toString());
			return null;
		}
		return md;
	}

	/**
	 * Example: INSERT K1 has root K1. UPDATE K1->K2 looks up K1, gets K1 and records K2->K1.
	 * DELETE K2 then finds root K1. All three rows land in one group keyed by K1 and the row's
	 * region, in arrival order.
	 */
	private Map<MqSyncKey, List<MqSyncDomain>> makeListOnKey(
			List<ParseredValue> pvList) {
		Map<MqSyncKey, List<MqSyncDomain>> mergeMap = new LinkedHashMap<MqSyncKey, List<MqSyncDomain>>();
		Map rootMap = new HashMap();
		for (ParseredValue pv : pvList) {
			MqSyncDomain md = pvToMqSyncDomain(pv);
			if (null == md)
				continue;
			boolean pkChanged = SyncType.UPDATE.equals(md.getOp())
					&& null != md.getOldKey()
					&& !md.getOldKey().equals(md.getKey());
			Object pk = (pkChanged) ? md.getOldKey() : md.getKey();
			Object rootKey = null;
			// Both branches look up the same key that pk already holds, and both fall back to that
			// key when it has no recorded root.
			if (pkChanged) {
				rootKey = rootMap.get(md.getOldKey());
				if (null == rootKey)
					rootKey = md.getOldKey();
			} else {
				rootKey = rootMap.get(md.getKey());
				if (null == rootKey)
					rootKey = md.getKey();
			}
			// The new key inherits the chain root, so later rows on it join the same group.
			rootMap.put(md.getKey(), rootKey);
			pk = rootKey;
			MqSyncKey key = new MqSyncKey();
			key.setKey(pk);
			key.setRegionName(md.getRegionName());
			List<MqSyncDomain> list = mergeMap.get(key);
			if (null == list) {
				list = new ArrayList<MqSyncDomain>();
				mergeMap.put(key, list);
			}
			list.add(md);
		}
		return mergeMap;
	}

	@Override
	public void parserOnePkg(String pkg) {
		// Returns at once; results are read only by the next remoteProcess.
		taskList.add(workPool.submit(new ParserTask(pkg, parser)));
	}

	private void waitParserEnd() {
		try {
			pvList.clear();
			// The first failing future throws, and the futures after it are not read.
			for (Future<List<ParseredValue>> f : taskList) {
				pvList.addAll(f.get());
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
	 * Replacing the pool after construction keeps the shutdown listener working, because the
	 * listener reads this field when it fires.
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
