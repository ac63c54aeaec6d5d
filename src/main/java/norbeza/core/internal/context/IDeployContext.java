package norbeza.core.internal.context;

import norbeza.core.internal.support.listener.AsyncListenerAdapter;

/**
 * IDeployContext节点部署上下文，每一次代码部署，都会生成一个部署上下文存储于GridContext<String,IDeployContext>中<br/>
 * <li>清理当前IDeployContext中的资源</li> <li>根据name获取Bean对象</li> <li>根据regionName获取LisenerAdapter</li>
 * <li>设置DeplyRegistry</li>
 *
 */
public interface IDeployContext {

	/**
	 * 设置DeplyRegistry
	 * 
	 * @param registry
	 */
	public void setDeployRegistry(DeployRegistry registry);

	/**
	 * 根据name获取Bean对象
	 * 
	 * @param name
	 * @return
	 */
	public Object getBean(String name);

	/**
	 * 根据regionName获取LisenerAdapter
	 * 
	 * @param regionName
	 * @return
	 */
	public AsyncListenerAdapter getListener(String regionName);

	/**
	 * 清理当前IDeployContext中的资源
	 */
	public void clean();

}
