package norbeza.core.internal.function;

/**
 * <p>Title:ModuleInitializer</p>
 * <p>Description:module初始化的接口</p>
 * 
 */
public interface ModuleInitializer {
	
	/**
	 * 当模块取得元数据后，进行的后初始化。
	 * */
	public void initialize();
}
