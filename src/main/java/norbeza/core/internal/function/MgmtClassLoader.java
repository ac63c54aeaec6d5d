/*
 * A single shared ClassLoader that forwards class and resource lookups to GCJarLoaderUtil, which
 * falls back to its own class's loader when no jar loader is registered.
 */
package norbeza.core.internal.function;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

/**
 * ClassLoader that delegates to the loaders registered in GCJarLoaderUtil.
 */
public class MgmtClassLoader extends ClassLoader{
	public static final MgmtClassLoader getInstance(){
		return instance;
	}
	
	@Override
	public Class<?> loadClass(String name) throws ClassNotFoundException{
		// Goes through the first loader the map yields, which then asks its peers on a miss.
		return GCJarLoaderUtil.loadClass(name);
	}

	@Override
	public URL getResource(String name) {
		return GCJarLoaderUtil.getResource(name);
	}

	@Override
	public Enumeration<URL> getResources(String name) throws IOException {
		return GCJarLoaderUtil.getResources(name);
	}

	private static final MgmtClassLoader instance  = new MgmtClassLoader();
}
