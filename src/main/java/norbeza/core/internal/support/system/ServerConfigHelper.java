/*
 * Copies a classpath properties file into system properties without replacing values that are
 * already set, so -D options on the command line win. getConfig then reads the ITEMS settings by
 * their enum name.
 */
package norbeza.core.internal.support.system;

import norbeza.core.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings read from a properties file on the classpath into system properties; a system property
 * that is already set wins.
 */
public class ServerConfigHelper {

	public enum ITEMS {
		NODE_NAME, GS_LOGIC_JAR_DIR
	}

	public static void initConfig(String file) {
		InputStream in = ServerConfigHelper.class.getClassLoader().getResourceAsStream(file);
		// A missing file only logs a warning and sets nothing. The same holds for a file that
		// cannot be read.
		if (in == null) {
			LogUtil.getAppLog().warn("Config file " + file + " not found.");
			return;
		}
		Properties props = new Properties();
		try {
			props.load(in);
			in.close();
		} catch (IOException e) {
			LogUtil.getAppLog().warn("Config file " + file + " can not be read.", e);
			return;
		}
		for (String name : props.stringPropertyNames()) {
			if (System.getProperty(name) == null)
				System.setProperty(name, props.getProperty(name));
		}
	}

	/**
	 * Returns null when neither the file nor the command line set the item.
	 */
	public static String getConfig(ITEMS item) {
		return System.getProperty(item.name());
	}
}
