package norbeza.core.internal.function.change;

import norbeza.core.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetaDataEvents {
	/**
	 * Listeners per metadata key, kept in registration order. Adding the same listener twice makes
	 * it run twice.
	 */
	private Map<String, List<IMetaDataChanged>> eventMap = new HashMap<String, List<IMetaDataChanged>>();
	
	public synchronized void clearAll(){
		eventMap.clear();
	}
	
	public synchronized void addEventListener(String name,IMetaDataChanged changer){
		List<IMetaDataChanged> l = eventMap.get(name);
		if(l==null){
			l = new ArrayList<IMetaDataChanged>();
			eventMap.put(name, l);
		}
		l.add(changer);
	}
	
	public synchronized void removeEventListener(String name,IMetaDataChanged changer){
		List<IMetaDataChanged> l = eventMap.get(name);
		if(l!=null){
			if(l.size()>0){
				l.remove(changer);
			}else
				eventMap.remove(name);
		}
	}
	
	public boolean hasEventListener(String name){
		List<IMetaDataChanged> list = eventMap.get(name);
		if(list == null || list.size() <= 0){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Calls every listener for the event's key in order, and does nothing for unknown keys. The
	 * debug line is logged once per listener. The listeners are copied under the lock first, so
	 * adding or removing one meanwhile does not disturb the loop.
	 */
	public void dispatchEvent(ChangeEvent event){
		List<IMetaDataChanged> l;
		synchronized (this) {
			l = eventMap.get(event.getKey());
			if (l != null)
				l = new ArrayList<IMetaDataChanged>(l);
		}
		if(l!=null){
			for(int i = 0;i<l.size();i++){
				if(LogUtil.getAppLog().isDebugEnabled()){
					LogUtil.getAppLog().debug(event.toString());
				}
				l.get(i).doChange(event);
			}
		}
	}
}
