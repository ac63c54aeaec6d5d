/*
 * Annotation kept at run time on types whose orderNo integer defaults to zero when it is not
 * given.
 */
package norbeza.core.annotations.domain;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface RowKeyField {
	
	int orderNo() default 0;
	
}
