/*
 * Replicated region factory bean that clears the disk store name for non-persistent regions before
 * the parent initialisation runs.
 */
package org.springframework.data.gemfire.config;

import org.springframework.data.gemfire.ReplicatedRegionFactoryBean;

public class ReplicatedRegionFactoryBean2 extends ReplicatedRegionFactoryBean {
  public void afterPropertiesSet() throws Exception {
	  if(!this.isPersistent()) this.setDiskStoreName(null);
	  super.afterPropertiesSet();
  }
}
