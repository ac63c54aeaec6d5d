/*
 * Checks that MetaEventDispatcher.clearAll drops listeners on other keys but keeps the one on the
 * core key BATCH_MODE.
 */
package norbeza.core.internal.function.change;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MetaEventDispatcherTest {

	@Test
	public void clearAllKeepsCoreListeners() {
		final List<String> seen = new ArrayList<String>();
		IMetaDataChanged l = new IMetaDataChanged() {
			public void doChange(ChangeEvent event) {
				seen.add(event.getKey() + "=" + event.getValue());
			}
		};
		// One listener on both keys records key=value pairs in arrival order.
		MetaEventDispatcher.addEventListener("BATCH_MODE", l);
		MetaEventDispatcher.addEventListener("logic", l);
		MetaEventDispatcher.dispatchEvent(new ChangeEvent("BATCH_MODE", true));
		MetaEventDispatcher.dispatchEvent(new ChangeEvent("logic", 1));
		MetaEventDispatcher.clearAll();
		assertTrue(MetaEventDispatcher.hasEventListener("BATCH_MODE"));
		assertFalse(MetaEventDispatcher.hasEventListener("logic"));
		MetaEventDispatcher.dispatchEvent(new ChangeEvent("logic", 2));
		MetaEventDispatcher.dispatchEvent(new ChangeEvent("BATCH_MODE", false));
		// After clearAll the logic event reaches no listener, so logic=2 is missing while
		// BATCH_MODE=false still arrives.
		assertEquals("[BATCH_MODE=true, logic=1, BATCH_MODE=false]", seen.toString());
	}
}
