/*
 * Callback that EventController.dispatchEvent invokes with the dispatched value.
 */
package norbeza.core.util;

public interface IEventProcessor {
	public void process(Object obj);
}
