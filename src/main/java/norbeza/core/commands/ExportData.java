/*
 * Command-line entry that reads batch-common.xml from the classpath into a validating Spring
 * context and refreshes it, so the beans declared in that file are created. The class also keeps
 * one eagerly built instance, which getInstance returns; its constructor is private.
 */
package norbeza.core.commands;

import java.io.IOException;
import java.io.InputStream;

import org.kohsuke.args4j.Option;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.util.FileCopyUtils;

public class ExportData {

	@Option(name = "-name", usage = "work path")
	private String serverName;
	
	@Option(name = "-configXml", usage = "work path")
	private String configXml;


	private static ExportData instance = new ExportData();

	private ClassPathXmlApplicationContext mainContext;

	private ExportData() {
	}

	public final static ExportData getInstance() {
		return instance;
	}

	/**
	 * Builds a Spring context from batch-common.xml, which is read whole from the classpath into a
	 * byte array first.
	 */
	public static void main(String[] args) throws IOException {
		InputStream in = ExportData.class.getClassLoader().getResourceAsStream("batch-common.xml");
		Resource resource = new ByteArrayResource(FileCopyUtils.copyToByteArray(in));
		
		GenericXmlApplicationContext ctx = new GenericXmlApplicationContext();
		// Validation is switched on before load, so the XML is checked against its declared schema
		// or DTD while it is parsed.
		ctx.setValidating(true);
		ctx.load(new Resource[] { resource });
		// refresh creates the singleton beans; nothing here closes the context afterwards.
		ctx.refresh();
		
	}

}
