/*
 * Parses partitioned-region elements like the parent parser, but takes the copies, recovery-delay,
 * startup-recovery-delay and total-buckets attributes out of its hands. They are read, blanked on
 * the DOM element and then written onto the nested partition attributes bean definition once the
 * parent has finished. Regions it defines are built by PartitionedRegionFactoryBean2.
 */
package org.springframework.data.gemfire.config;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

public class PartitionedRegionParser2 extends PartitionedRegionParser{
	/**
	 * Makes each parsed region use the subclass that drops the disk store name for non-persistent
	 * regions.
	 */
	protected Class<?> getRegionFactoryClass() {
	    return PartitionedRegionFactoryBean2.class;
	  }
	@Override
	protected void doParseRegion(Element element, ParserContext parserContext,
			BeanDefinitionBuilder builder, boolean subRegion) {
		// Values must be captured before the element is changed below; an absent attribute reads
		// as empty, which hasText later treats as unset.
		String copies = element.getAttribute("copies");
		String recoveryDelay = element.getAttribute("recovery-delay");
		String startupRecoveryDelay = element.getAttribute("startup-recovery-delay");
		String totalBuckets = element.getAttribute("total-buckets");
		// clear these attributes before the parent parser runs, then set them on the partition attributes directly
		element.setAttribute("copies",null);
		element.setAttribute("recovery-delay",null);
		element.setAttribute("startup-recovery-delay",null);
		element.setAttribute("total-buckets",null);
		super.doParseRegion(element, parserContext, builder, subRegion);
		// Relies on the parent having stored an inner BeanDefinition under attributes holding a
		// nested partitionAttributes definition; if either is missing or of another type, these
		// lookups throw.
		BeanDefinition attributes = (BeanDefinition) builder.getRawBeanDefinition().getPropertyValues()
				.getPropertyValue("attributes").getValue();
		BeanDefinition partitionAttributes = (BeanDefinition) attributes.getPropertyValues()
				.getPropertyValue("partitionAttributes").getValue();
		// The strings are stored unconverted; Spring converts them when the bean is created. An
		// attribute left out keeps the partition attributes' default.
		if (StringUtils.hasText(copies))
			partitionAttributes.getPropertyValues().addPropertyValue("redundantCopies", copies);
		// Same pattern for each attribute; copies and total-buckets are renamed, so copies="2"
		// becomes redundantCopies "2" and total-buckets becomes totalNumBuckets.
		if (StringUtils.hasText(recoveryDelay))
			partitionAttributes.getPropertyValues().addPropertyValue("recoveryDelay", recoveryDelay);
		if (StringUtils.hasText(startupRecoveryDelay))
			partitionAttributes.getPropertyValues().addPropertyValue("startupRecoveryDelay", startupRecoveryDelay);
		if (StringUtils.hasText(totalBuckets))
			partitionAttributes.getPropertyValues().addPropertyValue("totalNumBuckets", totalBuckets);
	}  
	  
}
