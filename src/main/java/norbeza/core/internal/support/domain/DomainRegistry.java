/*
 * Keeps two static maps shared by the whole JVM. One maps an upper-cased table name to its region,
 * and the other maps a region to the mapper tool of its domain class. They are filled from the
 * TableMapper annotation and read by the batch writer and the MQ mapping code.
 */
package norbeza.core.internal.support.domain;

import norbeza.core.annotations.domain.TableMapper;
import norbeza.core.util.LogUtil;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Domain classes by table and region; a client XML registers them through the domainClasses
 * property.
 */
public class DomainRegistry {

	private static ConcurrentHashMap<String, String> tableToRegion = new ConcurrentHashMap<String, String>();
	private static ConcurrentHashMap<String, IMapperTool> tools = new ConcurrentHashMap<String, IMapperTool>();

	/**
	 * A class without TableMapper is skipped with a warning. Registering a second class for the
	 * same table or region replaces the earlier entry.
	 */
	public static void registerDomain(Class domainClass) {
		TableMapper tm = (TableMapper) domainClass.getAnnotation(TableMapper.class);
		if (tm == null) {
			LogUtil.getAppLog().warn("No TableMapper on " + domainClass.getName());
			return;
		}
		// Upper-casing the table name makes lookups case-insensitive: "orders" and "ORDERS" find
		// the same region.
		tableToRegion.put(tm.tableName().toUpperCase(), tm.regionName());
		tools.put(tm.regionName(), new SimpleMapperTool(domainClass));
		LogUtil.getAppLog().info("registerDomain:" + tm.tableName() + "->" + tm.regionName());
	}

	/**
	 * This instance setter fills the static maps, so defining the bean in XML is enough to
	 * register its classes.
	 */
	public void setDomainClasses(Class[] domainClasses) {
		for (Class c : domainClasses)
			registerDomain(c);
	}

	/**
	 * Gives null for a null or unregistered table name, and getMapperTool gives null in the same
	 * cases.
	 */
	public static String regionNameFrom(String tableName) {
		return tableName == null ? null : tableToRegion.get(tableName.toUpperCase());
	}

	public static IMapperTool getMapperTool(String regionName) {
		return regionName == null ? null : tools.get(regionName);
	}
}
