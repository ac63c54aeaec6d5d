/*
 * Listener contract for metadata changes; the two constants name the FunctionParam entries
 * MetaDataFunction reads the key and value from.
 */
package norbeza.core.internal.function.change;

/**
 * <p>Title:IMetaDataChanged</p>
 * <p>Description:对元数据变化的处理接口</p>
 * 
 */
public interface IMetaDataChanged {
	public final static String CHANGE_KEY = "CHANGE_KEY"; 
	public final static String CHANGE_VALUE = "CHANGE_VALUE"; 
	
	/**
	 * 当注册监听到元数据变化的event时，对元数据进行实际的更新处理
	 * */
	public void doChange(ChangeEvent event);
}
