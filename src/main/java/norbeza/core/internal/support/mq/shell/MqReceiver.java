/*
 * Builds a fresh HARabbitClient for each start or clear and forwards pause, resume and status to
 * the latest one. start and clear block until that client stops, so those calls come from other
 * threads.
 */
package norbeza.core.internal.support.mq.shell;

import norbeza.core.internal.support.mq.ISqlProcessor;

public class MqReceiver {
	
	private HARabbitClient client;
	
	/**
	 * 启动MQ连接，接收并处理消息
	 * @param param
	 * @param sqlProcessor
	 */
	public void start(MqShellParameter param, ISqlProcessor sqlProcessor) {
		
		client = new HARabbitClient();
		client.setParam(param);
		client.setProcessor(sqlProcessor);
		client.start();
		
	}
	
	/**
	 * 清除MQ队列消息
	 * @param param
	 */
	public void clear(MqShellParameter param) {
		client = new HARabbitClient();
		client.setParam(param);
		client.clear();
	}
	
	public void pause() {
		client.pause();
	}
	
	public void resume() {
		client.resume();
	}
	
	public String status() {
		return client.status();
	}
	
}
