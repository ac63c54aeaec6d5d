/*
 * Runs one ITableParser on one package so packages can be parsed in parallel. A parse failure
 * reaches the caller through the Future, wrapped in an ExecutionException.
 */
package norbeza.core.internal.support.mq.turbo;

import norbeza.core.internal.support.mq.ITableParser;
import norbeza.core.internal.support.mq.ParseredValue;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Parses one package on a worker thread.
 */
public class ParserTask implements Callable<List<ParseredValue>> {

	private String pkg;
	private ITableParser parser;

	public ParserTask(String pkg, ITableParser parser) {
		this.pkg = pkg;
		this.parser = parser;
	}

	@Override
	public List<ParseredValue> call() throws Exception {
		return parser.doBatchParser(pkg);
	}
}
