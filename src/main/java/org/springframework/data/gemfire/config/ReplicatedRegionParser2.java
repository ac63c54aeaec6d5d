/*
 * Replicated region parser whose regions are built by ReplicatedRegionFactoryBean2.
 */
package org.springframework.data.gemfire.config;

public class ReplicatedRegionParser2 extends ReplicatedRegionParser{
  protected Class<?> getRegionFactoryClass() {
    return ReplicatedRegionFactoryBean2.class;
  }	
}
