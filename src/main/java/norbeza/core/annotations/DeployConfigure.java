/*
 * Annotation kept at run time on types that carries a required name and a logicModule flag, which
 * defaults to true.
 */
package norbeza.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DeployConfigure {
	public String name();
	public boolean logicModule() default true;
	
}
