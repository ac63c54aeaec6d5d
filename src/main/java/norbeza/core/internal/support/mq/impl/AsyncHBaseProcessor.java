/*
 * Collects parsed change rows from message packages and sends them to remote tasks, grouped by row
 * key and region. parserOnePkg queues one ParserTask per package on the pool and keeps its future.
 * remoteProcess then waits for all those futures, maps each parsed value to an MqSyncDomain
 * through the dao, groups the rows so that each key-change chain shares one group, and submits one
 * RemoteHBaseTask per group. The pending futures and the parsed rows are fields reused from batch
 * to batch, so the expected order is parserOnePkg for each package and then one remoteProcess
 * call.
 */
package norbeza.core.internal.support.mq.impl;

import norbeza.core.internal.support.domain.MqSyncDomain;
import norbeza.core.internal.support.domain.MqSyncKey;
import norbeza.core.internal.support.mq.IMapperDao;
import norbeza.core.internal.support.mq.ISqlProcessor;
import norbeza.core.internal.support.mq.ITableParser;
import norbeza.core.internal.support.mq.MqReceiveException;
import norbeza.core.internal.support.mq.ParseredValue;
import norbeza.core.internal.support.mq.SyncType;
import norbeza.core.internal.support.mq.turbo.ParserTask;
import norbeza.core.internal.support.mq.turbo.RemoteHBaseTask;
import norbeza.core.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AsyncHBaseProcessor implements ISqlProcessor {

	/**
	 * Parse tasks and send tasks share this pool, so at most ten of them run at once and the rest
	 * wait in the fixed pool's unbounded queue.
	 */
	private ExecutorService workPool = Executors.newFixedThreadPool(10);
	private ITableParser parser;
	private IMapperDao dao;
	/**
	 * Parse futures in submission order; waitParserEnd reads them in that order, which keeps rows
	 * in package order.
	 */
	private List<Future<List<ParseredValue>>> taskList = new ArrayList<Future<List<ParseredValue>>>();
	/**
	 * Rebuilt from the parse results on every waitParserEnd call.
	 */
	private List<ParseredValue> pvList = new ArrayList<ParseredValue>();

	@Override
	public void remoteProcess() {
		waitParserEnd();
		if (null == pvList || pvList.size() == 0)
			return;
		try {
			sendToServer(makeListOnKey(pvList));
		} catch (Exception e) {
			throw new MqReceiveException(e);
		}
	}

	private void sendToServer(Map<MqSyncKey, List<MqSyncDomain>> map)
			throws Exception {
		// Every group is submitted before any is awaited, so groups run in parallel. The first
		// failed get rethrows as ExecutionException, which remoteProcess wraps, and later futures
		// are then not awaited.
		List<Future> taskList = new ArrayList<Future>();
		for (Iterator<Entry<MqSyncKey, List<MqSyncDomain>>> it = map.entrySet()
				.iterator(); it.hasNext();) {
			Entry<MqSyncKey, List<MqSyncDomain>> e = it.next();
			// One group's rows go to a single task as one list in arrival order.
			taskList.add(workPool.submit(new RemoteHBaseTask(e.getKey(), e.getValue())));
		}
		for (Future f : taskList) {
			f.get();
		}
	}

	private MqSyncDomain pvToMqSyncDomain(ParseredValue pv) {
		MqSyncDomain md = dao.mapperPV(pv);
		// A row the dao cannot map is logged with its full value and dropped by makeListOnKey.
		if (null == md) {
			LogUtil.getAppLog().error(
					new StringBuilder("md is null:").append(pv).toString());
			return null;
		}
		return md;
	}

	/**
	 * A chain of key changes stays in one group under the first key seen. Example: UPDATE A->B
	 * then UPDATE B->C maps both B and C to A, so both rows land in group A in arrival order. Every
	 * row records the root of its key, so a later row on B with no key change joins group A too.
	 */
	private Map<MqSyncKey, List<MqSyncDomain>> makeListOnKey(
			List<ParseredValue> pvList) {
		Map<MqSyncKey, List<MqSyncDomain>> mergeMap = new LinkedHashMap<MqSyncKey, List<MqSyncDomain>>();
		// rootMap is keyed by the key value alone, so the chain lookup ignores region.
		Map rootMap = new HashMap();
		for (ParseredValue pv : pvList) {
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
			// A fresh MqSyncKey is built per row, so rows merge only through MqSyncKey's equals
			// and hashCode, and the LinkedHashMap keeps groups in first-seen order.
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
		// Returns at once; the package's rows are collected only by the next remoteProcess.
		taskList.add(workPool.submit(new ParserTask(pkg, parser)));
	}

	private void waitParserEnd() {
		try {
			pvList.clear();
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

	public void setWorkPool(ExecutorService workPool) {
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
