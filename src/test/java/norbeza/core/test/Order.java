/*
 * A serializable value kept in the order region. Tests read back its id, name and amount after
 * rows pass through the mappers and processors.
 */
package norbeza.core.test;

import norbeza.core.annotations.domain.TableMapper;

import java.io.Serializable;

/**
 * Test domain class of table ORDERS, region order, key id.
 */
@TableMapper(tableName = "ORDERS", regionName = "order", keyProperty = "id")
public class Order implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Being an Integer, the key stays null when a row has no ID column, which is the case
	 * falseResultThrows relies on.
	 */
	private Integer id;
	private String name;
	/**
	 * Being a primitive, the amount defaults to 0 when a row gives no AMOUNT.
	 */
	private double amount;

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

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}
}
