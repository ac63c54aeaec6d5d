/*
 * Annotation kept at run time on fields whose required type marks the field as either DATE or
 * STRING.
 */
package norbeza.core.annotations.domain;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DateField {
	public enum Type{
		DATE,STRING
	}
	public Type type();
}
