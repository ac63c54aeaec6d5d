/*
 * Starts the server in a child JVM and blocks until its output reports that it is up. The
 * constructor builds a java command with module opens, the port as SERVER_PORT and any extra
 * arguments, then runs it in the work directory with stderr merged into stdout. A daemon thread
 * echoes each line with a [server] prefix and releases a latch on "is up.". If that does not
 * happen within 90 seconds, the process is stopped and the constructor throws. Callers must call
 * stop to end the child.
 */
package norbeza.core.test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs StartServer in its own JVM, in a new work directory, on the given port.
 */
public class GridServer {

	private Process process;
	private File workDir;

	public GridServer(int port, String... args) throws Exception {
		// Prefers the class path Surefire reports for tests so the child sees the same classes;
		// otherwise it uses the current JVM's class path.
		this(port, Files.createTempDirectory("grid").toFile(), System.getProperty("surefire.test.class.path",
				System.getProperty("java.class.path")), args);
	}

	public GridServer(int port, File workDir, String classPath, String... args) throws Exception {
		this.workDir = workDir;
		// The --add-opens options require a java launcher of version 9 or later.
		List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java")
				.getPath(), "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.math=ALL-UNNAMED",
				"--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/sun.util.calendar=ALL-UNNAMED",
				"--add-opens", "java.base/java.net=ALL-UNNAMED", "--add-opens", "java.base/jdk.internal.loader=ALL-UNNAMED",
				"-DSERVER_PORT=" + port, "-cp", classPath, "norbeza.core.commands.StartServer"));
		cmd.addAll(Arrays.asList(args));
		// Merging stderr lets the single reader thread drain both streams, so neither pipe can
		// fill and block the child.
		process = new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true).start();
		final CountDownLatch up = new CountDownLatch(1);
		final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		Thread t = new Thread() {
			public void run() {
				try {
					// Reading continues after the latch is released, so the child's output keeps
					// draining for its whole life.
					for (String line; (line = out.readLine()) != null;) {
						System.out.println("[server] " + line);
						if (line.contains("is up."))
							up.countDown();
					}
				} catch (Exception e) {
				}
			}
		};
		// As a daemon, the reader thread does not keep the test JVM alive.
		t.setDaemon(true);
		t.start();
		if (!up.await(90, TimeUnit.SECONDS)) {
			stop();
			throw new IllegalStateException("grid server did not start");
		}
	}

	public File getWorkDir() {
		return workDir;
	}

	public void stop() throws InterruptedException {
		process.destroy();
		// Waits at most 30 seconds and does not throw if the child is still running after that.
		process.waitFor(30, TimeUnit.SECONDS);
	}
}
