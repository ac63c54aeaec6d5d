/*
 * Checks that Util.isInterface, given a class and an interface name, finds interfaces declared on
 * superclasses and inherited through superinterfaces, and returns false for an interface the
 * hierarchy lacks.
 */
package norbeza.core.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilTest {

	interface I extends Runnable {
	}

	static abstract class A implements I {
	}

	static abstract class B extends A {
	}

	@Test
	public void isInterfaceFollowsSuperclassesAndSuperinterfaces() {
		assertTrue(Util.isInterface(B.class, I.class.getName()));
		assertTrue(Util.isInterface(A.class, "java.lang.Runnable"));
		assertTrue(Util.isInterface(B.class, "java.lang.Runnable"));
		assertFalse(Util.isInterface(B.class, "java.io.Serializable"));
	}
}
