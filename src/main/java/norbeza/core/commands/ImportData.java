/*
 * Interactive command that runs Spring Batch import jobs. It reads env.properties and parses the
 * options into its own fields, then expands a job template from a properties file into one
 * resource per job and writes those resources to disk. One Spring context is built from the client
 * XML, batch-context.xml and the generated jobs. A menu loop then lists the job names and runs the
 * chosen job, or every job when the choice is -1, until waitUserInput returns false. CoreFunctions
 * batch mode is switched on for each menu round and off after it.
 */
package norbeza.core.commands;

import norbeza.core.internal.support.batch.FileImportTemplate;
import norbeza.core.internal.support.system.ServerConfigHelper;
import norbeza.core.util.CommandBase;
import norbeza.core.util.CoreFunctions;
import norbeza.core.util.LogUtil;
import norbeza.core.util.Util;

import java.io.File;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.JobParametersInvalidException;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.batch.core.repository.JobExecutionAlreadyRunningException;
import org.springframework.batch.core.repository.JobInstanceAlreadyCompleteException;
import org.springframework.batch.core.repository.JobRestartException;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.util.FileCopyUtils;

public class ImportData extends CommandBase {

	@Option(name = "-m", usage = "batch mode,no interactive")
	private String metaFile = "batch-file.properties";
	/**
	 * This number counts from 1 against the menu, and -1 runs every job in order.
	 */
	@Option(name = "-id")
	private int jobIndex = 0;
	
	/**
	 * Hbase: client-hbase.xml
	 * GemFire: client-gemfire.xml
	 */
	@Option(name = "-clientXml")
	private String clientXml;

	private static ImportData instance = new ImportData();

	/**
	 * This stays null until the first execute builds it, and it is closed when the menu loop ends.
	 */
	private GenericXmlApplicationContext context;

	public final static ImportData getInstance() {
		return instance;
	}

	public static void main(String[] args) throws Exception {
		new ImportData().execute(args);
	}

	public void execute(String[] args) throws Exception {
		ServerConfigHelper.initConfig("env.properties");
		// parser is inherited, and parsing fills the option fields of this object before the
		// template reads metaFile.
		parser = new CmdLineParser(this);
		parser.parseArgument(args);

		// add batchTemplateContext
		FileImportTemplate template = new FileImportTemplate();
		
		template.setTemplateFile("batch/batch-file-template.xml");
		template.setPropertyFile(metaFile);
		// This is called after the template file and property file are set, and before jobs are
		// generated from the template.
		template.prepareTemplate();

		Resource resCommon = Util.toResource("batch/batch-context.xml");
		Resource resGfClient = Util.toResource(clientXml);

		JobLauncher jobLauncher = null;
		// The context is put together only once. Each add(0, …) puts its resource at the front, so
		// the final order is clientXml, then batch-context.xml, then the generated jobs.
		if (context == null) {
			List<Resource> list = template.generateAllJob();
			// The job resources are written before the two fixed resources are put in front, so
			// only the generated job files go to disk.
			genBatchFile(list);
			list.add(0, resCommon);
			list.add(0, resGfClient);

			context = new GenericXmlApplicationContext(list.toArray(new Resource[list.size()]));
			context.setValidating(false);
			jobLauncher = context.getBean(JobLauncher.class);
		}
		boolean stop = false;
		do {
			CoreFunctions.batchModeOn();
			System.out.print("*************************************************************\ninput your chose:x to exit\n");
			System.out.println(template.getJobNamesStr());
			printMenu();

			// A false result ends the loop. Batch mode is switched off here because the break
			// skips the off call at the bottom of the loop.
			if (!waitUserInput()) {
				stop = true;
				CoreFunctions.batchModeOff();
				break;
			}
			if (jobIndex == -1) {
				// i counts from 1 to match the menu numbers. Each job runs on its own, so a
				// failure is printed and the remaining jobs still run.
				for (int i = 1; i <= template.getJobNames().length; i++) {
					String jobName = template.getJobNames()[i - 1];
					try {
						Job job = context.getBean(jobName, Job.class);
						executeOneJob(jobLauncher, job);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {

				// Menu numbers start at 1, so job 1 is getJobNames()[0]; a number off the menu is
				// printed like a failing job.
				try {
					String jobName = template.getJobNames()[jobIndex - 1];
					Job job = context.getBean(jobName, Job.class);
					executeOneJob(jobLauncher, job);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			CoreFunctions.batchModeOff();
		} while (!stop);
		// Closing the context destroys the singleton beans it created.
		context.close();
	}

	private void executeOneJob(JobLauncher jobLauncher, Job job)
			throws JobExecutionAlreadyRunningException, JobRestartException, JobInstanceAlreadyCompleteException,
			JobParametersInvalidException {
		LogUtil.getAppLog().info(job.getName() + " running...");
		// Each run gets a new jobTime date parameter, so Spring Batch sees a new job instance and
		// the same job can be launched again from the menu.
		jobLauncher.run(job, new JobParametersBuilder().addDate("jobTime", new Date()).toJobParameters());
		LogUtil.getAppLog().info(job.getName() + " done.");
	}

	/**
	 * This overload prints the base menu, then each key of metas on its own line; execute calls
	 * the no-argument printMenu instead.
	 */
	public void printMenu(Map<String, String> metas) {
		super.printMenu();
		for (String key : metas.keySet()) {
			System.out.println(key);
		}
	}

	/**
	 * Copies each resource into a batchFile folder under the GS_HOME system property, or under the
	 * classpath root when that property is empty or unset. Each file is named
	 * batch-<description>-file.xml; for example, GS_HOME=/opt/gs gives the folder
	 * /opt/gs/batchFile/.
	 */
	public void genBatchFile(List<Resource> resList) throws Exception {
		String path = System.getProperty("GS_HOME");
		// fall back to the classpath root
		if (StringUtils.isEmpty(path)) {
			URL url = this.getClass().getResource("/");
			path = url.getPath();
		}
		// A separator is added only when it is missing, so both /opt/gs and /opt/gs/ lead to
		// /opt/gs/batchFile/.
		if (!path.endsWith(File.separator)) {
			path += File.separator;
		}
		path += "batchFile" + File.separator;
		File file = new File(path);
		if (!file.exists()) {
			// mkdirs also creates any parent folders that are missing.
			file.mkdirs();
		}
		for (Resource resource : resList) {
			// FileCopyUtils reads the whole resource and closes both streams, also on failure.
			byte[] bt = FileCopyUtils.copyToByteArray(resource.getInputStream());
			FileCopyUtils.copy(bt, new File(path + "batch-" + resource.getDescription() + "-file.xml"));
		}
	}

}
