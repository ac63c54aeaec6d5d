package norbeza.core.internal.support.batch;

import norbeza.core.internal.support.domain.DomainRegistry;
import norbeza.core.internal.support.domain.IMapperTool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps each row with the IMapperTool of the region of tableName, passing the column names present
 * in the result.
 */
public class CommonDBMapper implements RowMapper {
	private String tableName;
	@Override
	public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
		// The name set is rebuilt for every row, and duplicate column names collapse into one
		// entry.
		Set<String> colNames = new HashSet<String>();
		// JDBC column indexes start at 1
		for(int i = 1;i<=rs.getMetaData().getColumnCount();i++){
		  colNames.add(rs.getMetaData().getColumnName(i));
		}
		IMapperTool tool=DomainRegistry.getMapperTool(DomainRegistry.regionNameFrom(tableName));
		return tool.mapperValue(rs, colNames);
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
}
