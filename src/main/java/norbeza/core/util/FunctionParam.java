/*
 * Carries named arguments to a remote function as a serializable map; setting an existing name
 * replaces its value.
 */
package norbeza.core.util;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Named arguments sent to a function.
 */
public class FunctionParam implements Serializable {

	private static final long serialVersionUID = 2817410578402359170L;

	/**
	 * Each value must itself be serializable for the object to reach a server.
	 */
	private HashMap<String, Object> params = new HashMap<String, Object>();

	public void setParameter(String name, Object value) {
		params.put(name, value);
	}

	public Object getParameter(String name) {
		return params.get(name);
	}

	public String getString(String name) {
		Object v = params.get(name);
		// A missing name or a null value gives null; any other value is converted with toString.
		return v == null ? null : v.toString();
	}

	@Override
	public String toString() {
		return params.toString();
	}
}
