/*
 * Converts one parsed row into the change a region task applies.
 */
package norbeza.core.internal.support.mq;

import norbeza.core.internal.support.domain.MqSyncDomain;

/**
 * Maps a parsed row to its domain change; null when the row cannot be mapped.
 */
public interface IMapperDao {
	public MqSyncDomain mapperPV(ParseredValue pv);
}
