/*
 * Wraps one TableMapper class. It maps JDBC rows by property name through BeanPropertyRowMapper,
 * maps field sets by name through BeanWrapperFieldSetMapper, and reads the key through the
 * property named by keyProperty.
 */
package norbeza.core.internal.support.domain;

import norbeza.core.annotations.domain.TableMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import org.springframework.batch.item.file.mapping.BeanWrapperFieldSetMapper;
import org.springframework.batch.item.file.transform.FieldSet;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.validation.BindException;

/**
 * Mapper tool of one domain class annotated with TableMapper.
 */
public class SimpleMapperTool implements IMapperTool {

	private Class domainClass;
	private String keyProperty;
	private BeanWrapperFieldSetMapper fieldSetMapper = new BeanWrapperFieldSetMapper();
	private BeanPropertyRowMapper rowMapper;

	/**
	 * The class must carry TableMapper, or reading keyProperty throws. DomainRegistry checks for
	 * it before it builds a tool.
	 */
	public SimpleMapperTool(Class domainClass) {
		this.domainClass = domainClass;
		this.keyProperty = ((TableMapper) domainClass.getAnnotation(TableMapper.class)).keyProperty();
		fieldSetMapper.setTargetType(domainClass);
		// With strict off, field names that match no property are ignored instead of failing the
		// mapping.
		fieldSetMapper.setStrict(false);
		rowMapper = new BeanPropertyRowMapper(domainClass);
	}

	@Override
	public Object mapperValue(ResultSet rs, Set<String> columns) throws SQLException {
		return rowMapper.mapRow(rs, rs.getRow());
	}

	@Override
	public Object mapperValue(FieldSet fs, Set<String> names) {
		try {
			return fieldSetMapper.mapFieldSet(fs);
		} catch (BindException e) {
			// BindException is checked, and the interface method does not declare it, so it is
			// rethrown unchecked.
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public Object getKey(Object value) {
		// Example: with keyProperty "id", this returns value.getId(). A property name that does
		// not exist throws from the bean wrapper.
		return new BeanWrapperImpl(value).getPropertyValue(keyProperty);
	}
}
