/*
 * Converts a JDBC row or a file field set into a domain object, and reads the key out of such an
 * object; SimpleMapperTool implements it.
 */
package norbeza.core.internal.support.domain;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import org.springframework.batch.item.file.transform.FieldSet;

/**
 * Maps a database row or a file line to a domain object, and reads its key.
 */
public interface IMapperTool {
	public Object mapperValue(ResultSet rs, Set<String> columns) throws SQLException;

	public Object mapperValue(FieldSet fs, Set<String> names);

	public Object getKey(Object value);
}
