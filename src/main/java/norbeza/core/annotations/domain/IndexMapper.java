/*
 * Annotation kept at run time on types that pairs a region name with an index region name, plus an
 * autoMapping flag that defaults to false.
 */
package norbeza.core.annotations.domain;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface IndexMapper {
	String regionName();
	String indexRegionName();
	//it is not implemented
	boolean autoMapping() default false;
}
