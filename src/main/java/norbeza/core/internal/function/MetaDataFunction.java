/*
 * Runs on each member it targets: it reads a change key and value from the FunctionParam argument,
 * wraps them in a ChangeEvent and hands it to the local listeners in MetaEventDispatcher. It then
 * replies with this member's host and node name, so the caller can tell which members handled the
 * change.
 */
package norbeza.core.internal.function;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.execute.Function;
import com.gemstone.gemfire.cache.execute.FunctionContext;
import com.gemstone.gemfire.distributed.DistributedMember;

import norbeza.core.internal.function.change.ChangeEvent;
import norbeza.core.internal.function.change.IMetaDataChanged;
import norbeza.core.internal.function.change.MetaEventDispatcher;
import norbeza.core.internal.support.system.ServerConfigHelper;
import norbeza.core.util.FunctionParam;

/**
 * <p>
 * Title:MetaDataFunction
 * </p>
 * <p>
 * Description:对集群服务器发送一个元数据变更的事件
 * </p>
 */
public class MetaDataFunction implements Function {
	private static final long serialVersionUID = 3900141170086421847L;
	
	public boolean hasResult() {
		return true;
	}

	public void execute(FunctionContext fc) {
		// The argument must be a FunctionParam; anything else fails this cast with
		// ClassCastException.
		FunctionParam param = (FunctionParam)fc.getArguments();
		String key = param.getString(IMetaDataChanged.CHANGE_KEY);
		Object value = param.getParameter(IMetaDataChanged.CHANGE_VALUE);
		
		ChangeEvent event = new ChangeEvent(key,value);
		// Dispatch is synchronous, so the reply goes out only after every listener's doChange
		// returns; an exception from a listener skips the reply.
		MetaEventDispatcher.dispatchEvent(event);
		
		Cache cache = CacheFactory.getAnyInstance();
		DistributedMember member = cache.getDistributedSystem().getDistributedMember(); 
		// Gives host:node, e.g. "srv1:node2"; if the node-name system property is unset, the part
		// after the colon reads "null".
		String name = new StringBuilder().append(member.getHost()).append(":").append(System.getProperty(ServerConfigHelper.ITEMS.NODE_NAME.name())).toString();
		fc.getResultSender().lastResult(name);
	}

	public String getId() {
		return getClass().getName();
	}

	@Override
	public boolean optimizeForWrite() {
		return false;
	}

	@Override
	public boolean isHA() {
		return false;
	}
}
