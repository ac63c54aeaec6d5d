/*
 * Looks up three log4j2 loggers once by name, so the log configuration for app, norbeza and mqsync
 * decides where each kind of message goes.
 */
package norbeza.core.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Named log4j2 loggers: app, norbeza and mqsync.
 */
public class LogUtil {

	private static final Logger appLog = LogManager.getLogger("app");
	private static final Logger logger = LogManager.getLogger("norbeza");
	private static final Logger mqSyncLog = LogManager.getLogger("mqsync");

	public static Logger getAppLog() {
		return appLog;
	}

	public static Logger getLogger() {
		return logger;
	}

	public static Logger getMqSyncLog() {
		return mqSyncLog;
	}
}
