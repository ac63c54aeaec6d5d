/*
 * Keeps a static registry of listeners by event name. Adding and removing edit it under the class
 * lock, and dispatchEvent calls each listener for a name in insertion order.
 */
package norbeza.core.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static listeners per event name, called in the order they were added.
 */
public class EventController {

	/**
	 * A name stays in the map only while its list is non-empty, because removeEventListener drops
	 * emptied lists.
	 */
	private static Map<String, List<IEventProcessor>> eventMap = new HashMap<String, List<IEventProcessor>>();

	public synchronized static void addEventListener(String name, IEventProcessor changer) {
		List<IEventProcessor> l = eventMap.get(name);
		if (l == null) {
			l = new ArrayList<IEventProcessor>();
			eventMap.put(name, l);
		}
		// Adding the same listener twice makes it run twice per dispatch; each remove takes off
		// one occurrence.
		l.add(changer);
	}

	public synchronized static void removeEventListener(String name, IEventProcessor changer) {
		List<IEventProcessor> l = eventMap.get(name);
		if (l != null) {
			l.remove(changer);
			if (l.isEmpty())
				eventMap.remove(name);
		}
	}

	public synchronized static boolean hasEventListener(String name) {
		List<IEventProcessor> l = eventMap.get(name);
		return l != null && !l.isEmpty();
	}

	public static void dispatchEvent(String name, Object value) {
		List<IEventProcessor> l;
		synchronized (EventController.class) {
			l = eventMap.get(name);
			if (l == null)
				return;
			// Listeners run on a copy made under the lock and are called outside it. A listener
			// can therefore add or remove listeners without a ConcurrentModificationException or
			// holding the lock, and such changes apply from the next dispatch.
			l = new ArrayList<IEventProcessor>(l);
		}
		for (IEventProcessor p : l) {
			p.process(value);
		}
	}
}
