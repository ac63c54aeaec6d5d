/*
 * Partitioned region factory bean that clears the disk store name for non-persistent regions
 * before the parent initialisation runs.
 */
package org.springframework.data.gemfire.config;

import org.springframework.data.gemfire.PartitionedRegionFactoryBean;

public class PartitionedRegionFactoryBean2<K, V> extends PartitionedRegionFactoryBean<K, V> {
  public void afterPropertiesSet() throws Exception {
	  if(!this.isPersistent()) this.setDiskStoreName(null);
	  super.afterPropertiesSet();
  }
	
}
