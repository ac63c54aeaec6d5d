/*
 * Disk store factory bean that runs the parent initialisation only when enable is set; enable
 * defaults to false, so nothing happens unless set.
 */
package org.springframework.data.gemfire.config;

import org.springframework.data.gemfire.DiskStoreFactoryBean;

public class DiskStoreFactoryBean2 extends DiskStoreFactoryBean{
	private boolean enable;
	public void afterPropertiesSet() throws Exception {
		if(enable) super.afterPropertiesSet();
	}
	public boolean isEnable() {
		return enable;
	}
	public void setEnable(boolean enable) {
		this.enable = enable;
	}	
	
}
