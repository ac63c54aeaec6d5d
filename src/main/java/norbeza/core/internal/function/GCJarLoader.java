package norbeza.core.internal.function;

import norbeza.core.util.LogUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.jar.JarFile;

/**
 * <p>
 * Title:GCJarLoader.java
 * </p>
 * <p>
 * Description:自定义的ClassLoader
 * </p>
 */
public class GCJarLoader extends URLClassLoader {
	/**
	 * Class loading locks each class name, not the whole loader, so two loaders that ask each
	 * other for classes at once do not block each other.
	 */
	static {
		ClassLoader.registerAsParallelCapable();
	}

	private JarItem jarItem;

	public GCJarLoader(URL[] urls) {
		super(urls);
	}
	
	public GCJarLoader(JarItem jarItem,URL url){
		super(new URL[]{url});
		this.jarItem = jarItem;
	}

	/**
	 * Closes the JarFile held by each entry in URLClassLoader's private "ucp" loader list, reached
	 * by reflection, so the jar can be deleted afterwards. A failure on one entry is printed and
	 * the remaining entries are still closed. URLClassLoader's own close runs last, so the jar is
	 * closed even where reflection fails.
	 */
	public void close() {
		
		try {
	        Field ucpField= URLClassLoader.class.getDeclaredField("ucp");
	        ucpField.setAccessible(true);          
	        Object urlClassPath = ucpField.get(this);
	        Field loadersField = urlClassPath.getClass().getDeclaredField("loaders");
	        loadersField.setAccessible(true);
	        Object[] loaders = ((Collection) loadersField.get(urlClassPath)).toArray();
	        for (Object loader : loaders) {
	            try {
	                Field jarfile = loader.getClass().getDeclaredField("jar");
	                jarfile.setAccessible(true);
	                ((JarFile) jarfile.get(loader)).close();
	            } 
	            catch(Throwable t){
	           	 t.printStackTrace();
	            }
	         }
		}
		catch(Throwable e){
			LogUtil.getAppLog().warn("Closing jar files by reflection failed", e);
		}
		try {
			super.close();
		} catch (IOException e) {
			LogUtil.getAppLog().error("", e);
		}
	}

	public JarItem getJarItem() {
		return jarItem;
	}

	public void setJarItem(JarItem jarItem) {
		this.jarItem = jarItem;
	}

	/**
	 * Searches this jar first. On a miss, each other registered loader is asked through
	 * findClass0, which does not fan out again, so lookups never bounce back and forth between
	 * loaders. A class that no jar holds throws ClassNotFoundException.
	 */
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		Class<?> c = null;
		try {
			c = super.findClass(name);
			return c;
		} catch (ClassNotFoundException e) {
			for (GCJarLoader cl : GCJarLoaderUtil.loaderMap.values()) {
				if (cl.equals(this))
					continue;
				c = cl.findClass0(name);
				if (c != null)
					return c;
			}
		}
		throw new ClassNotFoundException(name);
	}

	/**
	 * Single-jar lookup. A class this loader has already defined is handed back as it is. A miss
	 * gives null rather than an exception, so the caller's loop moves on to the next loader.
	 */
	protected Class<?> findClass0(String name) throws ClassNotFoundException {
		Class<?> c = findLoadedClass(name);
		try {
			if (c == null)
				c = super.findClass(name);
			return c;
		} catch (ClassNotFoundException e) {
		}
		return c;
	}

	/**
	 * Same fan-out as findClass: normal parent delegation plus this jar first, then peers through
	 * loadClass0, and the same ClassNotFoundException when none has the class.
	 */
	protected Class<?> loadClass(String name, boolean resolve)
			throws ClassNotFoundException {
		Class<?> c = null;
		try {
			c = super.loadClass(name, resolve);
			return c;
		} catch (ClassNotFoundException e) {
			for (GCJarLoader cl : GCJarLoaderUtil.loaderMap.values()) {
				if (cl.equals(this))
					continue;
				c = cl.loadClass0(name, resolve);
				if (c != null)
					return c;
			}
		}
		throw new ClassNotFoundException(name);
	}

	protected Class<?> loadClass0(String name, boolean resolve)
			throws ClassNotFoundException {
		Class<?> c = null;
		try {
			c = super.loadClass(name, resolve);
			return c;
		} catch (ClassNotFoundException e) {
		}
		return c;
	}
}
