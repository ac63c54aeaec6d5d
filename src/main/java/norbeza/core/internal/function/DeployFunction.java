/*
 * GemFire function that receives a jar as bytes, hot-deploys it on this member through
 * GCJarDeployer, and answers with one result naming the member. Callers pass a FunctionParam
 * holding the jar bytes and file name. Success and failure both end in exactly one lastResult, so
 * a caller waiting on results gets one per member.
 */
package norbeza.core.internal.function;

import com.gemstone.gemfire.cache.execute.Function;
import com.gemstone.gemfire.cache.execute.FunctionContext;

import norbeza.core.internal.support.system.ServerConfigHelper;
import norbeza.core.util.FunctionParam;
import norbeza.core.util.LogUtil;
import norbeza.core.util.Util;

import java.io.IOException;

/**
 * 热部署Jar包
 *
 */
public class DeployFunction implements Function {

	private static final long serialVersionUID = -1304023479095874644L;

	@Override
	public void execute(FunctionContext context) {
		try {
			LogUtil.getAppLog().info("Start deploy Jars...");

			// get parameter
			FunctionParam param = (FunctionParam) context.getArguments();
			byte[] jarFileBytes = (byte[]) param.getParameter("jarFileBytes");
			String jarFileName = (String) param.getParameter("jarFileName");

			// A jar whose MD5 matches the one already loaded is skipped inside the deployer, but
			// it is still reported as done here.
			doDeploy(jarFileName, jarFileBytes);

			context.getResultSender().lastResult(Util.getIp() + ":"
					+ System.getProperty(ServerConfigHelper.ITEMS.NODE_NAME.name()) + " done.\n");

			LogUtil.getAppLog().info("Finish deploy Jars!");
		} catch (Exception e) {
			LogUtil.getAppLog().error("CoreContext refresh error ", e);
			// Failures are sent back as a result string instead of being thrown, so the caller
			// sees which member failed and why.
			context.getResultSender().lastResult(
					Util.getIp()
							+ ":"
							+ System.getProperty(ServerConfigHelper.ITEMS.NODE_NAME.name())
							+ "CoreContext refresh error ."
							+ e.getMessage());
		}
	}

	/**
	 * 部署逻辑：部署jar包文件
	 * 
	 * @param jarFileName
	 *            --jar文件名
	 * @param jarFileBytes
	 *            --Jar包内容
	 * @throws IOException
	 */
	public void doDeploy(String jarFileName, byte[] jarFileBytes) throws IOException {
		new GCJarDeployer().deployJarBytes(jarFileName, jarFileBytes);
	}

	@Override
	public String getId() {
		return getClass().getName();
	}

	@Override
	public boolean hasResult() {
		return true;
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
