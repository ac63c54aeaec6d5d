/*
 * Base for async queue listeners: processEvents returning true tells GemFire the batch is handled,
 * so the queue drops it.
 */
package norbeza.core.internal.support.listener;

import com.gemstone.gemfire.cache.asyncqueue.AsyncEvent;
import com.gemstone.gemfire.cache.asyncqueue.AsyncEventListener;

import java.util.List;

/**
 * Base of deployed Listener classes; every callback does nothing until overridden.
 */
public abstract class AsyncListenerAdapter implements AsyncEventListener {

	@Override
	public boolean processEvents(List<AsyncEvent> events) {
		return true;
	}

	@Override
	public void close() {
	}
}
