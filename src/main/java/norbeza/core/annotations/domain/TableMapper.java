package norbeza.core.annotations.domain;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface TableMapper {
	String tableName();
	String regionName();
	/**
	 * Defaults to false, so the ":" join of keyProperty values below only happens when it is set
	 * to true.
	 */
	boolean isFullColumnKey() default false;
	//if isFullColumnKey is true and keyProperty is not empty ,
        //the value of hbase column qualifier will be settled string join by ":"
        String keyProperty() default "";
}
