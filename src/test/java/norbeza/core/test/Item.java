/*
 * A serializable test domain with an Integer key and a name, mapped by TableMapper to a table and
 * region and by HBaseDomain to an HBase column family. Its HBase meta class names this class
 * itself.
 */
package norbeza.core.test;

import norbeza.core.annotations.domain.HBaseDomain;
import norbeza.core.annotations.domain.TableMapper;

import java.io.Serializable;

/**
 * Test domain class of table ITEMS, region item, key id, HBase family c.
 */
@TableMapper(tableName = "ITEMS", regionName = "item", keyProperty = "id")
@HBaseDomain(columnFamily = "c", regionName = "item", hbaseMetaClass = "norbeza.core.test.Item")
public class Item implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Being an Integer, the key stays null until it is set.
	 */
	private Integer id;
	private String name;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
