/*
 * Routes metadata listeners and events to one of two static MetaDataEvents registries by key: keys
 * CoreMetaData.isCoreMeta accepts go to the core registry, all others to the logic one.
 * Registration and dispatch use the same test, so a listener hears only events with its own key.
 */
package norbeza.core.internal.function.change;

import norbeza.core.internal.support.domain.CoreMetaData;

public class MetaEventDispatcher {
	
	private static MetaDataEvents 	logicEvents 	= new MetaDataEvents();
	
	private static MetaDataEvents 	coreEvents	= new MetaDataEvents();
	
	/**
	 * Only the logic registry is emptied; core listeners stay registered.
	 */
	public static void clearAll(){
		logicEvents.clearAll();
	}
	
	public static synchronized void addEventListener(String name,IMetaDataChanged changer){
		if( CoreMetaData.isCoreMeta(name)){
			coreEvents.addEventListener(name, changer);
		}else{
			logicEvents.addEventListener(name, changer);
		}
	}
	
	public static synchronized void removeEventListener(String name,IMetaDataChanged changer){
		if( CoreMetaData.isCoreMeta(name)){
			coreEvents.removeEventListener(name, changer);
		}else{
			logicEvents.removeEventListener(name, changer);
		}
	}
	
	public static boolean hasEventListener(String name){
		if (CoreMetaData.isCoreMeta(name)) {
			return coreEvents.hasEventListener(name);
		} else {
			return logicEvents.hasEventListener(name);
		}
	}
	
	public static void dispatchEvent(ChangeEvent event){
		if( CoreMetaData.isCoreMeta(event.getKey()) ){
			coreEvents.dispatchEvent(event);
		}else{
			logicEvents.dispatchEvent(event);
		}
	}
}
