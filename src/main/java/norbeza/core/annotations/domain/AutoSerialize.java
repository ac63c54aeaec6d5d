/*
 * Annotation kept at run time on types that selects one of two serialization kinds, PDX or DS.
 */
package norbeza.core.annotations.domain;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AutoSerialize {
	public enum Type{
		PDX,DS;
	}
	/**
	 * When this is omitted, PDX applies.
	 */
	public Type type() default Type.PDX;
	
}
