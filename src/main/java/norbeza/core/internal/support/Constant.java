/*
 * Holds shared string keys for sync messages, their fields and control values, and inherits the
 * constants of SyncType.
 */
package norbeza.core.internal.support;

import norbeza.core.internal.support.mq.SyncType;

public interface Constant extends SyncType{

	public static final String OP = "op";
	public static final String VALUE = "value";
	public static final String TABLE = "table";
	public static final String TIMESTAMP = "timestamp";
	public static final String CONTROL_STOP_CONNECTION="StopConnection";
	public static final String LBC_BATCH_MODE="batch";
	
	

}
