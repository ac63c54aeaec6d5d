/*
 * Answers bean and listener lookups from the DeployRegistry that one deployment filled, and
 * empties that registry on clean().
 */
package norbeza.core.internal.context;

import norbeza.core.internal.support.listener.AsyncListenerAdapter;

/**
 * 该类维护部署模块中的Bean对象、Listener，以及Deploy启动过程中创建的对象
 * 
 */
public class SimpleDeployContext implements IDeployContext{

	/**
	 * 部署模块中的Function、Bean以及Listener等，都记录于该对象中，便于部署更新
	 */
	private DeployRegistry registry;

	@Override
	public void setDeployRegistry(DeployRegistry registry) {
		this.registry = registry;
	}

	@Override
	public Object getBean(String beanName) {
		// Needs setDeployRegistry first; an unknown name gives null.
		return registry.getBeanMap().get(beanName);
	}

	@Override
	public AsyncListenerAdapter getListener(String regionName) {
		return registry.getListenerMap().get(regionName);
	}

	/**
	 * 清空IDeployContext
	 */
	@Override
	public void clean(){
		// Tolerates a context that never got a registry.
		if(registry!=null){
			registry.clean();
		}
	}

}
