/*
 * Turns one template text into many job definitions. prepareTemplate must run first: it loads the
 * template and the properties and splits the jobs list. generateAllJob then fills the template
 * once per job name with that job's file, table, columns and delimiter. Before prepareTemplate,
 * jobNames is empty, so generateAllJob returns an empty list.
 */
package norbeza.core.internal.support.batch;

import norbeza.core.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.util.FileCopyUtils;
import org.springframework.util.PropertyPlaceholderHelper;

/**
 * Builds one job definition per job of the properties file from the batch template: jobs=a,b with
 * a.file, a.table, a.columns and a.delimiter for each job.
 */
public class FileImportTemplate {

	private String templateFile;
	private String propertyFile;
	private String template;
	private Properties props = new Properties();
	private String[] jobNames = new String[0];

	/**
	 * Reads the template from the classpath, the properties from the classpath or else the file
	 * system.
	 */
	public void prepareTemplate() throws IOException {
		// Both files are read as UTF-8. The template comes from the resource that Util.toResource
		// gives for templateFile.
		template = new String(FileCopyUtils.copyToByteArray(Util.toResource(templateFile).getInputStream()), "UTF-8");
		Resource res = Util.toResource(propertyFile);
		if (!res.exists())
			res = new FileSystemResource(propertyFile);
		InputStream in = res.getInputStream();
		props.load(in);
		in.close();
		// Blanks around names are stripped. For example, "jobs= a , b" gives ["a", "b"], and a
		// missing jobs key gives an empty array.
		jobNames = StringUtils.stripAll(StringUtils.split(props.getProperty("jobs", ""), ","));
	}

	public List<Resource> generateAllJob() throws IOException {
		PropertyPlaceholderHelper helper = new PropertyPlaceholderHelper("${", "}");
		List<Resource> list = new ArrayList<Resource>();
		for (final String job : jobNames) {
			Properties jobProps = new Properties();
			jobProps.setProperty("name", job);
			for (String item : new String[] { "file", "table", "columns", "delimiter" })
				jobProps.setProperty(item, props.getProperty(job + "." + item, ""));
			// With the two-argument helper, a placeholder that jobProps does not hold is left in
			// the text as it is, and no error is raised.
			list.add(new ByteArrayResource(helper.replacePlaceholders(template, jobProps).getBytes("UTF-8")) {
				@Override
				public String getDescription() {
					// The resource reports its job name as its description, so each generated
					// definition can be told apart.
					return job;
				}
			});
		}
		return list;
	}

	public String[] getJobNames() {
		return jobNames;
	}

	/**
	 * Numbers the jobs from 1, one per line. For example, jobs a and b give "1: a\n2: b\n".
	 */
	public String getJobNamesStr() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < jobNames.length; i++)
			sb.append(i + 1).append(": ").append(jobNames[i]).append("\n");
		return sb.toString();
	}

	public void setTemplateFile(String templateFile) {
		this.templateFile = templateFile;
	}

	public void setPropertyFile(String propertyFile) {
		this.propertyFile = propertyFile;
	}
}
