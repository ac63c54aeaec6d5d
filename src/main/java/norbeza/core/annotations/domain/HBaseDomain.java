/*
 * Annotation kept at run time on types that names a region and a hbase meta class, both required,
 * and a column family that defaults to "f".
 */
package norbeza.core.annotations.domain;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface HBaseDomain {
	public String columnFamily() default "f";
	public String regionName();
	public String hbaseMetaClass();
}
