package norbeza.core.internal.support.mq.shell;

import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * MQ管理模块MBean
 * 
 */
@ManagedResource(objectName = "bean:name=MqManageMXBean", description = "MqManageMXBean" )
public class MqManageMBean {

	/**
	 * Must be set, and its client started, before any operation is invoked; otherwise the calls
	 * fail on a null reference.
	 */
	private MqReceiver mqReceiver;
	
	/**
	 * 获取 NorbeZa Main 运行状态
	 * @return 运行状态
	 */
	@ManagedOperation
	public String status() {
		return mqReceiver.status();
	}

	/**
	 * 不可用，直接返回 unavialiable。
	 */
	@ManagedOperation
	public String start() {
		return "unavialiable";
	}
	
	/**
	 * 不可用，直接返回 unavialiable。
	 */
	@ManagedOperation
	public String stop() {
		return "unavialiable";
	}

	/**
	 * 挂起 NorbeZa Main 运行，在接收循环到达检查点后才会真正暂停。
	 * @return paused
	 */
	@ManagedOperation
	public String pause() {
		// The JMX call blocks until the receive loop reaches its checkpoint.
		mqReceiver.pause();
		return "paused";
	}
	
	/**
	 * 恢复 NorbeZa Main 正常运行。
	 * @return resumed
	 */
	@ManagedOperation
	public String resume() {
		mqReceiver.resume();
		return "resumed";
	}

	/////////////////////////////////////////////////////////////
	
	public MqReceiver getMqReceiver() {
		return mqReceiver;
	}

	public void setMqReceiver(MqReceiver mqReceiver) {
		this.mqReceiver = mqReceiver;
	}

}
