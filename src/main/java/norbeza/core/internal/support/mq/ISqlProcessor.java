/*
 * Collects packages one by one, then applies the whole batch.
 */
package norbeza.core.internal.support.mq;

/**
 * Takes the packages of one batch, then applies them all.
 */
public interface ISqlProcessor {
	public void parserOnePkg(String pkg);

	public void remoteProcess();
}
