/*
 * Swaps in custom parsers for the partitioned and replicated region elements.
 */
package org.springframework.data.gemfire.config;

public class NorbezaNamespaceHandler extends GemfireNamespaceHandler{
	@Override
	public void init() {
		// Runs first so the two registrations below overwrite the parent's parsers for those
		// names.
		super.init();
		registerBeanDefinitionParser("partitioned-region", new PartitionedRegionParser2());
		registerBeanDefinitionParser("replicated-region", new ReplicatedRegionParser2());
	}
}
