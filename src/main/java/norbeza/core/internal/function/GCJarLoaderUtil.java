package norbeza.core.internal.function;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Title:GCJarLoaderUtil.java
 * </p>
 * <p>
 * Description:ClassLoaderUtil
 * </p>
 */
public class GCJarLoaderUtil {
	/**
	 * Current loader per jar name. prevLoaderMap holds the loader each one replaced, until clean()
	 * runs.
	 */
	protected static Map<String, GCJarLoader> loaderMap = new HashMap<>();
	protected static Map<String, GCJarLoader> prevLoaderMap = new HashMap<>();

	/**
	 * Registering a name again moves the old loader to prevLoaderMap. Only the most recently
	 * replaced loader per name is kept there.
	 */
	public static void addClassLoader(String jarName, GCJarLoader cl) {
		GCJarLoader old = loaderMap.get(jarName);
		if (old != null) {
			prevLoaderMap.put(jarName, old);
		}
		loaderMap.put(jarName, cl);
	}

	public static GCJarLoader getClassLoader(String jarName) {
		return loaderMap.get(jarName);
	}

	/**
	 * With no jars registered, this class's own loader is used. Otherwise any one registered
	 * loader will do, since it searches its peers on a miss.
	 */
	public static Class<?> loadClass(String name) throws ClassNotFoundException {
		if (loaderMap.size() == 0) {
			return GCJarLoaderUtil.class.getClassLoader().loadClass(name);
		}
		GCJarLoader loader = loaderMap.values().iterator().next();
		return loader.loadClass(name);
	}

	/**
	 * Asks every registered loader in turn, since a loader searches only its own jar for
	 * resources.
	 */
	public static URL getResource(String name) {
		if (loaderMap.size() == 0) {
			return GCJarLoaderUtil.class.getClassLoader().getResource(name);
		}
		for (GCJarLoader loader : loaderMap.values()) {
			URL url = loader.getResource(name);
			if (url != null)
				return url;
		}
		return null;
	}

	/**
	 * Gathers what every registered loader finds, each URL once, since a loader searches only its
	 * own jar and each one repeats what the parent finds.
	 */
	public static Enumeration<URL> getResources(String name) throws IOException {
		if (loaderMap.size() == 0) {
			return GCJarLoaderUtil.class.getClassLoader().getResources(name);
		}
		Set<URL> urls = new LinkedHashSet<>();
		for (GCJarLoader loader : loaderMap.values()) {
			urls.addAll(Collections.list(loader.getResources(name)));
		}
		return Collections.enumeration(urls);
	}

	/**
	 * Each loader is closed before its jar file is deleted, because an open JarFile can block
	 * deletion. The replaced loaders are then dropped.
	 */
	public static void clean() {
		for (GCJarLoader cl : prevLoaderMap.values()) {
			cl.close();
			cl.getJarItem().jarFile.delete();
		}
		prevLoaderMap.clear();
	}
}
