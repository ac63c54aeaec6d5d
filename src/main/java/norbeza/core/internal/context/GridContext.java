/*
 * Process-wide, thread-safe lookup from a deploy context name to the latest deployment's
 * IDeployContext, plus the name of the logic module's context.
 */
package norbeza.core.internal.context;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 逻辑上下文
 */
public class GridContext {

	private static ConcurrentHashMap<String, IDeployContext> deployMap = new ConcurrentHashMap<String, IDeployContext>();

	public static String logicContextName;

	/**
	 * Throws NullPointerException while logicContextName is unset, because ConcurrentHashMap
	 * rejects null keys.
	 */
	public final static IDeployContext getLogicDeployContext() {
		return deployMap.get(logicContextName);
	}

	public final static IDeployContext getDeployContext(String name) {
		return deployMap.get(name);
	}

	public final static void setDeployContext(String name, IDeployContext idc) {
		deployMap.put(name, idc);
	}

}
