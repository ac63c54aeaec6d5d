/*
 * Base for shell commands that read options one line at a time. A subclass must assign parser
 * before it calls printMenu or waitUserInput.
 */
package norbeza.core.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;

/**
 * Base of interactive commands: a menu from the parser's usage, and one line of options read from
 * standard input per round.
 */
public class CommandBase {

	protected CmdLineParser parser;

	private BufferedReader reader;

	public void printMenu() {
		parser.printUsage(System.out);
	}

	/**
	 * Returns false on x or at the end of input; a line that does not parse is reported and read
	 * again.
	 */
	public boolean waitUserInput() throws IOException {
		// The reader is created once and kept, so lines that are already buffered are not lost
		// between rounds.
		if (reader == null)
			reader = new BufferedReader(new InputStreamReader(System.in));
		while (true) {
			String line = reader.readLine();
			if (line == null || line.trim().equalsIgnoreCase("x"))
				return false;
			try {
				// Whitespace runs split the tokens. For example, " -queue q1  -batchSize 5 "
				// becomes four arguments, which set the parser's bound fields.
				parser.parseArgument(line.trim().split("\\s+"));
				return true;
			} catch (CmdLineException e) {
				System.out.println(e.getMessage());
			}
		}
	}
}
