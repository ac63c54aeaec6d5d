/*
 * Turns each parsed flat-file line into a domain object. It collects the line's field names into a
 * set and hands the FieldSet to the IMapperTool of the region derived from tableName.
 */
package norbeza.core.internal.support.batch;

import norbeza.core.internal.support.domain.DomainRegistry;
import norbeza.core.internal.support.domain.IMapperTool;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.springframework.batch.item.file.mapping.FieldSetMapper;
import org.springframework.batch.item.file.transform.FieldSet;
import org.springframework.validation.BindException;

public class CommonFileMapper implements FieldSetMapper{
	private String tableName;
	@Override
	public Object mapFieldSet(FieldSet fieldSet) throws BindException {
		String[] names = fieldSet.getNames();
		// A set keeps no column order and merges duplicate names.
		Set<String> set = new HashSet<String>(Arrays.asList(names));
		// The tool is looked up by the region name derived from tableName.
		IMapperTool tool=DomainRegistry.getMapperTool(DomainRegistry.regionNameFrom(tableName));
		return tool.mapperValue(fieldSet, set);
	}
	
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
}
