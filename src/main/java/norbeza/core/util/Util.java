/*
 * Small static helpers: resource lookup through one shared Spring resource loader, local IP lookup
 * with a loopback fallback, Base64 encoding and decoding, and reflective checks on classes.
 */
package norbeza.core.util;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Base64;

import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;

public class Util {

	private static final DefaultResourceLoader resourceLoader = new DefaultResourceLoader();

	/**
	 * A plain path is read from the classpath, file: from the file system.
	 */
	public static Resource toResource(String location) {
		return resourceLoader.getResource(location);
	}

	public static String getIp() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			LogUtil.getAppLog().warn("getIp failed", e);
			// When the local host cannot be resolved, the loopback address is returned instead of
			// an exception.
			return "127.0.0.1";
		}
	}

	public static String encodeToBASE64(byte[] bytes) {
		// Encoding uses the basic encoder with no line breaks. Decoding below uses the MIME
		// decoder, which skips line separators, so wrapped input is also accepted.
		return Base64.getEncoder().encodeToString(bytes);
	}

	public static String decodeFromBASE64(String str, String charset) {
		try {
			return new String(Base64.getMimeDecoder().decode(str), charset);
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name is reported as IllegalArgumentException carrying that name.
			throw new IllegalArgumentException(charset, e);
		}
	}

	/**
	 * Compared by name, since the class may come from another class loader.
	 */
	public static boolean isInterface(Class cls, String interfaceName) {
		// Walks the class and each superclass and recurses into every interface, so interfaces
		// inherited through a superinterface or a parent class are found. For example, if A
		// implements B and B extends C, isInterface(A, C's name) is true.
		for (Class c = cls; c != null; c = c.getSuperclass()) {
			for (Class i : c.getInterfaces()) {
				if (i.getName().equals(interfaceName) || isInterface(i, interfaceName))
					return true;
			}
		}
		return false;
	}

	public static boolean isAbstractFunction(Class cls) {
		// Interfaces are treated as abstract here too.
		return cls.isInterface() || Modifier.isAbstract(cls.getModifiers());
	}

	public static boolean isPublicFunction(Class cls) {
		return Modifier.isPublic(cls.getModifiers());
	}
}
