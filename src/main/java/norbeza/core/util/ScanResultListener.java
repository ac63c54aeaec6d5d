/*
 * Receives HBase scan Results one at a time through onGetResult and returns processed output as a
 * list, set or map.
 */
package norbeza.core.util;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.hbase.client.Result;

public interface ScanResultListener {
	public void onGetResult(Result result);
	public List getProcessedResult();
	public Set getProcessedResultSet();
	public HashMap getProcessedResultMap();
	public void setParameter(Object para);
}
