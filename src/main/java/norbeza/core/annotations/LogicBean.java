/*
 * Annotation kept at run time on types that carries one required name value, which reflection can
 * read.
 */
package norbeza.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface LogicBean {
	public String name();
}
