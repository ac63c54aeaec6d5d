/*
 * Names the two core metadata keys. isCoreMeta tests a name against them with an exact,
 * case-sensitive match, and null gives false.
 */
package norbeza.core.internal.support.domain;

/**
 * Metadata keys handled by the core; their listeners survive a redeploy of logic jars.
 */
public class CoreMetaData {
	public static final String BATCH_MODE = "BATCH_MODE";
	public static final String META_ASYNC_INDEX = "META_ASYNC_INDEX";

	public static boolean isCoreMeta(String name) {
		return BATCH_MODE.equals(name) || META_ASYNC_INDEX.equals(name);
	}
}
