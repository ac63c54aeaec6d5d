package norbeza.core.annotations.domain;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ExtraField {
	/**
	 * By default a marked field is skipped by the mapper but is still serialized and still written
	 * to and read from HBase.
	 */
	public boolean skipMapper() default true;
	public boolean skipSerialize() default false;
	//it's not a option if you want to skip toHabse and you can not skip fromHabse.
	public boolean skipToHbase() default false;
	//it's a option that hbase record do not have a field and domain class do not skip serialize
	public boolean skipFromHbase() default false;
}
