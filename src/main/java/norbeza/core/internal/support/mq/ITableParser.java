/*
 * Splits a package into row changes, keeping statement order.
 */
package norbeza.core.internal.support.mq;

import java.util.List;

/**
 * Parses one package of SQL row changes into rows, in order.
 */
public interface ITableParser {
	public List<ParseredValue> doBatchParser(String pkg);
}
