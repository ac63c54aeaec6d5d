/*
 * Pulls messages from a RabbitMQ queue, turns each into text for an ISqlProcessor, and runs the
 * processor once per batch before acknowledging that batch. start() connects through initRecv and
 * loops on receive(). receive() takes deliveries through waitMessage and parses each with
 * receiveOnePkg. After batchSize messages, or one empty wait, it calls remoteProcess and sends one
 * cumulative ack. Errors from receive go to reConnect, which replaces the channel or the whole
 * connection and retries every 10 seconds. Other threads end or hold the loop through
 * notifyConsumer, pause and resume, which share the volatile stop and isPaused flags.
 */
package norbeza.core.internal.support.mq.shell;

import com.rabbitmq.client.Address;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ConsumerCancelledException;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownSignalException;

import norbeza.core.internal.support.Constant;
import norbeza.core.internal.support.mq.ISqlProcessor;
import norbeza.core.internal.support.mq.MqReceiveException;
import norbeza.core.util.DateUtil;
import norbeza.core.util.LogUtil;
import norbeza.core.util.Util;

import java.io.IOException;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutionException;

import org.springframework.util.Assert;

/**
 * 
 * HARabbitClient
 */
public class HARabbitClient {

	private ConnectionFactory factory;
	private Connection connection;
	private Channel channel;
	/**
	 * Built from the host list by initRecv or clear and kept so reConnect can open a new
	 * connection to the same hosts.
	 */
	private Address[] address;
	/**
	 * Set only by notifyConsumer and never cleared, so once set a later start or clear on this
	 * instance connects and then closes at once.
	 */
	private volatile boolean stop = false;
	private MqShellParameter param;
	private ISqlProcessor processor;
	
	/**
	 * param 和 processor 是否设置好
	 */
	private void checkWorkable() {
		// Assert.notNull throws IllegalArgumentException, so start fails before any connection is
		// opened when param, its queue or the processor is missing.
		Assert.notNull(processor);
		Assert.notNull(param);
		Assert.notNull(param.getQueue());
	}
	
	/**
	 * 初始化MQ Client，连接MQ Server。
	 */
	protected void initRecv() {
		
		this.checkWorkable();
		
		//获取MQ的IP、Port
		String[] hpArr = param.getHostsAndPorts().split(",");
		
		// hostsAndPorts is a comma list of host:port pairs; "hostA:5672,hostB:5673" gives two
		// addresses. An entry without a colon throws ArrayIndexOutOfBoundsException, and a
		// non-numeric port throws NumberFormatException.
		address = new Address[hpArr.length];
		for (int i = 0; i < address.length; i++) {
			address[i] = new Address(hpArr[i].split(":")[0], Integer.parseInt(hpArr[i].split(":")[1]));
		}
		
		//创建一个工厂
		factory = new ConnectionFactory();
		//设置用户名
		factory.setUsername(param.getUserName());
		//设置用户密码
		factory.setPassword(param.getPassward());
		//设置vhost
		factory.setVirtualHost(param.getVhost());
		//─────────────────────────────连接参数设置完毕，开始通过地址列表连接集群─────────────────────────	
		
		//然后就是通过地址创建一个连接和通道
		try {
			connection = factory.newConnection(address);
			channel = connection.createChannel();
			// Prefetch of batchSize caps the unacked messages the broker pushes on this channel,
			// so one full batch fits and the batch ack lets the next one in; reConnect sets it
			// again on every new channel.
			channel.basicQos(param.getBatchSize());
		} catch (IOException e) {
			throw new MqReceiveException(e);
		}
		
		LogUtil.getAppLog().info(" Connection and Channel Create Complete. ");

	}
	
	/**
	 * 关闭
	 */
	protected void close(){
		LogUtil.getAppLog().info(" MQ Client closing ... ");
		
		// Needs initRecv or clear to have set channel and connection first; a failed channel close
		// is ignored so the connection is still closed.
		if(channel.isOpen()){
			try {
				channel.close();
			} catch (IOException e) {}
			
		}
		if(connection.isOpen()){
			try {
				// Waits at most 5000 ms for the close to complete.
				connection.close(5000);
			} catch (IOException e) {}
		}
		
		LogUtil.getAppLog().info(" MQ Client closed. ");
		
	}
	
	/**
	 * 断线重连
	 * @param hardError
	 */
	protected void reConnect(boolean hardError) {
		LogUtil.getAppLog().info(" MQ Client reConnecting ... ");
		
		// Runs until a channel is ready; stop is not checked here, so while the broker is
		// unreachable the caller stays in this loop.
		while(true){
			try {
				if(hardError){
					
					// A hard error means the connection itself failed, so both channel and
					// connection are closed and rebuilt from the saved address list.
					close();
						
					//然后就是通过地址创建一个连接和通道
					connection = factory.newConnection(address);
					channel = connection.createChannel();
				}else{
					// A soft error closes only the channel; the connection is kept and a fresh
					// channel is opened on it.
					if(channel.isOpen()){
						channel.close();
					}
					channel = connection.createChannel();
				}
				
				channel.basicQos(param.getBatchSize());

				LogUtil.getAppLog().info(" MQ Client reConnected. ");
				return;
			}catch (IOException e) {
				// Discards the current connection within 5000 ms, swallowing errors, before
				// waiting to retry, so the retry builds a new connection.
				connection.abort(5000);
				// Forces the next attempt down the full rebuild path even if this call began with
				// a soft error.
				hardError = true;
				// 10秒后重新连接
				LogUtil.getAppLog().info("Wait 10s to retry the connection");
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e1) {
					// An interrupt only cuts the wait short; the retry starts at once.
					LogUtil.getAppLog().warn("Wake up less 10000 seconds!");
				}
			}
		}
		
	}

	/**
	 * Only the stop-connection control value has an effect; other ops are ignored. The loops see
	 * the flag after the current wait returns, so stopping can take up to the wait time.
	 */
	public void notifyConsumer(String op) {
		if(op.equals(Constant.CONTROL_STOP_CONNECTION)) {
			stop = true;
		}
	}
	
	/**
	 * 循环等待消息，直到收到消息或收到停止命令
	 * 如果正在接收某个pkg，则只等待一次
	 * 
	 * @param consumer
	 * @param recvCount
	 * @return
	 * @throws ShutdownSignalException
	 * @throws ConsumerCancelledException
	 * @throws InterruptedException
	 */
	private QueueingConsumer.Delivery waitMessage(
			QueueingConsumer consumer, 
			int recvCount) 
		throws ShutdownSignalException, ConsumerCancelledException, InterruptedException {

		QueueingConsumer.Delivery delivery = null;
		
		// nextDelivery returns null when waitTime passes with no message. With no batch open
		// (recvCount 0) the wait repeats until a message or stop; mid-batch it waits once, so with
		// batchSize 100 and 30 messages already taken, the next null makes receive process those
		// 30.
		do {
			delivery = consumer.nextDelivery(param.getWaitTime());
		} while (recvCount == 0 && delivery == null && !stop);
		
		return delivery;
	}
	
	/////////////////////////////////////////////////////////////////
	
	private Object pauseFlag = new Object();
	/**
	 * Guards the handshake in which checkPaused tells a waiting pause() that the loop has reached
	 * its checkpoint.
	 */
	private Object signalFlag = new Object();
	/**
	 * Read by status, pause and checkPaused on different threads; resume clears it before it
	 * notifies pauseFlag.
	 */
	private volatile boolean isPaused = false;
	
	protected String status() {
		if (isPaused)
			return "paused";
		return "running";
	}
	
	/**
	 * Clearing the flag before taking pauseFlag lets checkPaused's recheck skip its wait if resume
	 * arrives before the loop parks.
	 */
	protected void resume() {
		isPaused = false;
		synchronized(pauseFlag) {
			pauseFlag.notifyAll();
		}
	}
	
	/**
	 * Blocks the caller until the receive loop reaches checkPaused, which happens only at the
	 * start of its next iteration. The flag is set under signalFlag, so the loop's signal cannot
	 * come before this waits.
	 */
	protected void pause() {
		// Only receive calls checkPaused, and with no batch open its wait lasts until a message or
		// stop arrives, so this call can block that long; clear never reaches the checkpoint.
		synchronized(signalFlag) {
			isPaused = true;
			waitStatusChangeOK();
		}
	}
	
	/**
	 * 状态改变OK
	 */
	private void setStatusChangeOK() {
		synchronized(signalFlag) {
			signalFlag.notifyAll();
		}
	}
	
	/**
	 * 等待改变OK
	 */
	private void waitStatusChangeOK() {
		// A single wait with no recheck; an interrupt is logged and pause() returns as if the loop
		// had answered.
		synchronized(signalFlag) {
			try {
				signalFlag.wait();
			} catch (InterruptedException e) {
				LogUtil.getAppLog().warn("waitStatusChange failed", e);
			}
		}
	}
	
	/**
	 * 每次接收消息前的检查点，用于接受更改状态操作
	 */
	private void checkPaused() {
		// Signals the waiting pause() first, then parks the receive loop until resume() notifies
		// pauseFlag, unless resume() came first; an interrupt also ends the pause.
		if (isPaused) {
			setStatusChangeOK();
			synchronized(pauseFlag) {
				try {
					if (isPaused)
						pauseFlag.wait();
				} catch (InterruptedException e) {
					LogUtil.getAppLog().warn("checkPaused failed", e);
				}
			}
		}
	}
	
	public void start() {
		// 初始化
		initRecv();
		
		try {
			// Every Exception is caught, so close runs when stop is set or an Error escapes. I/O,
			// shutdown, cancellation and interrupts rebuild the link before receive starts a new
			// consumer; other exceptions replace the channel, so the broker delivers the unacked
			// package again.
			while (!stop) {
				try {
					receive();
					
				} catch (IOException e) {
					LogUtil.getAppLog().error("IOException and Reason is ",e);
					reConnect(true);
				} catch (ShutdownSignalException e) {
					LogUtil.getAppLog().error("ShutdownSignalException and Reason is ",e);                                          
					reConnect(e.isHardError());
				} catch (ConsumerCancelledException e) {
					LogUtil.getAppLog().error("ConsumerCancelledException and Reason is ",e);
					reConnect(true);
				} catch (InterruptedException e) {
					LogUtil.getAppLog().error("InterruptedException and Reason is ",e);
					reConnect(true);
				} catch (MqReceiveException e) {
					LogUtil.getAppLog().error("MqReceiveException ",e);
					reConnect(false);
				} catch (Exception e) {
					LogUtil.getAppLog().error("Unknow", e);
					reConnect(false);
				}
			}
		} finally {
			// Runs once stop ends the loop or an unchecked error escapes reConnect.
			close();
		}
		
	}
	
	/**
	 * 接收消息并按批次处理
	 * @throws IOException
	 * @throws ShutdownSignalException
	 * @throws ConsumerCancelledException
	 * @throws InterruptedException
	 * @throws ExecutionException
	 */
	protected void receive() 
			throws IOException, ShutdownSignalException, 
			ConsumerCancelledException, InterruptedException, ExecutionException {

		// A new consumer is registered on each call because reConnect may have replaced the
		// channel since the last one.
		QueueingConsumer consumer = new QueueingConsumer(channel);

		boolean autoAck = false;//取消自动ack
		// Manual ack: the broker keeps every delivery unacked until the cumulative basicAck after
		// its batch is processed.
		channel.basicConsume(param.getQueue(), autoAck, consumer);
		int recvCount = 0;
		QueueingConsumer.Delivery prevDelivery = null;
		QueueingConsumer.Delivery delivery = null;

		//如果MQ没有收到确认，就定位一个pkg
		//如果MQ收到了确认，则不一定恰好是一个pkg，有可能不足并且再接收，
		//如果形成连续则不需要再定位一个pkg。
		
		while(! stop){//如果收到了停止命令，则退出
			
			checkPaused();
			
			prevDelivery = delivery;//如果没有取到消息，就保留prevDelivery，因为prevDelivery是前一条有数据的
			delivery = waitMessage(consumer, recvCount);

			// With batchSize 3, the first two deliveries are only parsed and loop back; the third
			// brings recvCount to 3 and falls through to processing.
			if(delivery != null) {
				this.receiveOnePkg(delivery);
				recvCount++;
				if (recvCount < param.getBatchSize()) 
					continue;
			}
			
			//执行，每个PKG为一个事务
			processor.remoteProcess();
			recvCount = 0;
			
			//调试模式下先输出到屏幕，按键后再发送MQ确认消息，供AP调试使用
			if(delivery != null) {
				// getDebug must be non-null; in debug mode the ack waits for a line on standard
				// input.
				if(param.getDebug().equalsIgnoreCase("Y") || param.getDebug().equalsIgnoreCase("YES")) {
					printMessage(delivery);
					System.out.println("Press Any Key to Return ACK");
					new Scanner(System.in).nextLine();
				}
				
				//给mq发送确认，发送多条
				channel.basicAck(delivery.getEnvelope().getDeliveryTag(), true);
				// Acked now, so a stop during the next wait does not ack it again.
				delivery = null;
			} else {
				// After an empty wait delivery is null, so the last message of the partial batch
				// is acked through prevDelivery; multiple=true also acks every earlier tag on this
				// channel.
				if(prevDelivery != null) {
					channel.basicAck(prevDelivery.getEnvelope().getDeliveryTag(), true);
				}
			}
			
		}
		
	}

	/**
	 * 清除队列中的消息，供AP调试使用
	 */
	public void clear() {
		
		//获取MQ的IP、Port
		String[] hpArr = param.getHostsAndPorts().split(",");
		
		// Same setup as initRecv but without checkWorkable, since clearing needs no processor.
		address = new Address[hpArr.length];
		for (int i = 0; i < address.length; i++) {
			address[i] = new Address(hpArr[i].split(":")[0], Integer.parseInt(hpArr[i].split(":")[1]));
		}
		
		//创建一个工厂
		factory = new ConnectionFactory();
		//设置用户名
		factory.setUsername(param.getUserName());
		//设置用户密码
		factory.setPassword(param.getPassward());
		//设置vhost
		factory.setVirtualHost(param.getVhost());
		//─────────────────────────────连接参数设置完毕，开始通过地址列表连接集群─────────────────────────	
		
		//然后就是通过地址创建一个连接和通道
		try {
			connection = factory.newConnection(address);
			channel = connection.createChannel();
			channel.basicQos(param.getBatchSize());
		} catch (IOException e) {
			throw new MqReceiveException(e);
		}
		
		LogUtil.getAppLog().info(" Connection and Channel Create Complete. ");
		
		try {
			// Drains the queue: each message is acked as soon as it arrives and never reaches the
			// processor.
			while (!stop) {
				try {
					//不断接收消息
					QueueingConsumer consumer = new QueueingConsumer(channel);

					boolean autoAck = false;//取消自动ack
					channel.basicConsume(param.getQueue(), autoAck, consumer);
					int recvCount = 0;
					QueueingConsumer.Delivery prevDelivery = null;
					QueueingConsumer.Delivery delivery = null;

					//如果MQ没有收到确认，就定位一个pkg
					//如果MQ收到了确认，则不一定恰好是一个pkg，有可能不足并且再接收，
					//如果形成连续则不需要再定位一个pkg。
					
					while(! stop){//如果收到了停止命令，则退出
						
						prevDelivery = delivery;//如果没有取到消息，就保留prevDelivery，因为prevDelivery是前一条有数据的
						delivery = waitMessage(consumer, recvCount);
						// Kept at 0 so that waitMessage always waits until a message arrives or
						// stop is set.
						recvCount = 0;

						if(delivery != null) {
							//调试模式下先输出到屏幕，按键后再发送MQ确认消息，供AP调试使用
							if(param.getDebug().equalsIgnoreCase("Y") || param.getDebug().equalsIgnoreCase("YES")) {
								printMessage(delivery);
								System.out.println("Press Any Key to Return ACK");
								new Scanner(System.in).nextLine();
							}
							
							//给mq发送确认，发送多条
							channel.basicAck(delivery.getEnvelope().getDeliveryTag(), true);
							delivery = null;
						} else {
							if(prevDelivery != null) {
								channel.basicAck(prevDelivery.getEnvelope().getDeliveryTag(), true);
							}
						}
						
					}
					
					
				} catch (IOException e) {
					LogUtil.getAppLog().error("IOException and Reason is ",e);
					reConnect(true);
				} catch (ShutdownSignalException e) {
					LogUtil.getAppLog().error("ShutdownSignalException and Reason is ",e);                                          
					reConnect(e.isHardError());
				} catch (ConsumerCancelledException e) {
					LogUtil.getAppLog().error("ConsumerCancelledException and Reason is ",e);
					reConnect(true);
				} catch (InterruptedException e) {
					LogUtil.getAppLog().error("InterruptedException and Reason is ",e);
					reConnect(true);
				} catch (MqReceiveException e) {
					// These two cases keep the same channel; the outer loop then registers another
					// consumer on it.
					LogUtil.getAppLog().error("MqReceiveException ",e);
				} catch (Exception e) {
					LogUtil.getAppLog().error("Unknow", e);
				}
			}
		} finally {
			close();
		}
	}

	/**
	 * 将消息头和消息内容输出到屏幕
	 * @param delivery
	 */
	private void printMessage(
			QueueingConsumer.Delivery delivery) {
		
		if(delivery == null ||
		   delivery.getBody() == null ||
		   delivery.getProperties() == null) {
			System.out.println("delivery == null || delivery.getBody()==null || delivery.getProperties() ==null");
			return;
		}
		
		Map<String, Object> headers = delivery.getProperties().getHeaders();
		if (headers != null) {
			System.out.println(headers);
		}
		
		byte[] body = delivery.getBody();
		String message = "";
		// A base64 value of 1 means the body is Base64 text; otherwise it is decoded with the
		// configured charset, and a failure here prints an empty line instead of aborting.
		if(param.getBase64() != 1){
			try {
				message = new String(body, param.getEncoding());
			} catch (Exception e) {
				LogUtil.getAppLog().error("decodeFromBASE64 Error for the string: " + new String(body) + "with CharSet " + param.getEncoding(), e);
			}	
		}else{
			message = Util.decodeFromBASE64(new String(body), param.getEncoding());
		}
		
		System.out.println(message);
	}

	/**
	 * 接收并且转换成 消息对象
	 * @param delivery
	 */
	protected void receiveOnePkg(
			QueueingConsumer.Delivery delivery) {
		
		// The processor receives "\ntimestamp:::" plus the timestamp, a newline, then the decoded
		// body, e.g. "\ntimestamp:::-1\nhello" when no timestamp header is set.
		StringBuffer msgBuf = new StringBuffer();
		
		//规定第一行第一个字段是时间戳
		long timestamp = -1;	
		Map<String, Object> headers = delivery.getProperties().getHeaders();
		if (headers != null) {
			if(LogUtil.getAppLog().isDebugEnabled())
				LogUtil.getAppLog().debug(headers.toString());
			Object obj = headers.get("timestamp");
			if(obj != null){
				if(LogUtil.getAppLog().isDebugEnabled())
					LogUtil.getAppLog().debug(obj.toString());
			    // The header text must match yyyyMMdd HH:mm:ss.SSS; getTime turns the parsed date
			    // into milliseconds for the text.
			    timestamp = DateUtil.stringToDate(obj.toString(),"yyyyMMdd HH:mm:ss.SSS").getTime();
			    if(LogUtil.getAppLog().isDebugEnabled())
				    LogUtil.getAppLog().debug(String.valueOf(timestamp));
			}
		}
		//下面是发送的内容
		msgBuf.append("\ntimestamp:::"+ timestamp +"\n");
		timestamp =0;
	    
		byte[] body = delivery.getBody();
		String message = "";
		
		//判断内容 是否以Base64编码
		if(param.getBase64() != 1){
			try {
				message = new String(body, param.getEncoding());
			} catch (Exception e) {
				LogUtil.getAppLog().error("decodeFromBASE64 Error for the string: " + new String(body) + "with CharSet " + param.getEncoding(), e);
				// Rethrowing makes start replace the channel, so the batch goes back to the broker
				// unacked instead of being acked.
				throw new MqReceiveException(e);
			}	
		}else{
			message = Util.decodeFromBASE64(new String(body), param.getEncoding());
		}
		
		msgBuf.append(message);
		
		if(LogUtil.getAppLog().isDebugEnabled())
			LogUtil.getAppLog().debug(msgBuf.toString());
		
		// Only hands over the text; the batch is run later when receive calls remoteProcess.
		processor.parserOnePkg(msgBuf.toString());
		
	}

	public ISqlProcessor getProcessor() {
		return processor;
	}

	public void setProcessor(
			ISqlProcessor processor) {
		this.processor = processor;
	}

	public MqShellParameter getParam() {
		return param;
	}

	/**
	 * Must be set before start or clear; setProcessor is needed only for start.
	 */
	public void setParam(
			MqShellParameter param) {
		this.param = param;
	}
	
}
