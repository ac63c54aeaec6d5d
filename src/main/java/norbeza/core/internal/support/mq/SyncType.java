/*
 * The three operation names compared by the mapper and the region and HBase tasks; any other op
 * value is skipped by RemoteGFTask.
 */
package norbeza.core.internal.support.mq;

/**
 * Row change operations.
 */
public interface SyncType {
	public static final String INSERT = "INSERT";
	public static final String UPDATE = "UPDATE";
	public static final String DELETE = "DELETE";
}
