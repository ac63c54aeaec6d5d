/*
 * Routes shutdown notifications through EventController under the single SHUT_DOWN event name, so
 * listeners added here receive whatever value dispatchEvent passes.
 */
package norbeza.core.util;

public class ShutdownController{
	public static final String SHUT_DOWN = "SHUT_DOWN";
	/**
	 * Synchronized on the class, so concurrent add and remove calls run one at a time.
	 */
	public synchronized static void addEventListener(IEventProcessor changer)
	{
		EventController.addEventListener(SHUT_DOWN, changer);
	}

	public synchronized static void removeEventListener(IEventProcessor changer)
	{
		EventController.removeEventListener(SHUT_DOWN, changer);
	}

    public static boolean hasEventListener(String name){
    	return EventController.hasEventListener(SHUT_DOWN);
    }

	public static void dispatchEvent(Object value)
	{
		EventController.dispatchEvent(SHUT_DOWN,value);
	}
}
