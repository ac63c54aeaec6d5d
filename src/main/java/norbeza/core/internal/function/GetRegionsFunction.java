package norbeza.core.internal.function;

import com.gemstone.gemfire.cache.execute.Function;
import com.gemstone.gemfire.cache.execute.FunctionContext;

public class GetRegionsFunction implements Function {

	private static final long serialVersionUID = -427090676794999297L;

	public boolean hasResult() {
		return true;
	}

	public void execute(FunctionContext fc) {
		
	}

	/**
	 * The id is the class name, so the function is registered and invoked under its fully
	 * qualified name.
	 */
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
