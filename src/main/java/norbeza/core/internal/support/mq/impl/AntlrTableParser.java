/*
 * Splits a package into a header part and a statement part. Header lines are matched with a regex
 * until the first line that is not a header; only the timestamp header is kept. The rest is lexed
 * and parsed with the SqlChange grammar, whose error listeners are replaced so the first error
 * throws. Each statement becomes one ParseredValue, carrying the package timestamp, in the order
 * it appears.
 */
package norbeza.core.internal.support.mq.impl;

import norbeza.core.internal.support.Constant;
import norbeza.core.internal.support.mq.ITableParser;
import norbeza.core.internal.support.mq.MqReceiveException;
import norbeza.core.internal.support.mq.ParseredValue;
import norbeza.core.internal.support.mq.SyncType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

/**
 * Parses a package of SQL row changes with the SqlChange grammar: header lines name:::value first
 * (the timestamp goes into every row), then the statements, in order.
 */
public class AntlrTableParser implements ITableParser {

	/**
	 * Group 1 is the header name and group 2 runs to the end of the line, because '.' does not
	 * match a newline. For example, "  TS:::123" gives "TS" and "123". The leading \s* consumes
	 * the newline left by the previous header.
	 */
	private static final Pattern HEADER = Pattern.compile("\\s*(\\w+):::(.*)");

	/**
	 * Fails the package on the first lexer or parser error.
	 */
	private static final BaseErrorListener THROWER = new BaseErrorListener() {
		@Override
		public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
				int charPositionInLine, String msg, RecognitionException e) {
			throw new MqReceiveException("line " + line + ":" + charPositionInLine + " " + msg);
		}
	};

	@Override
	public List<ParseredValue> doBatchParser(String pkg) {
		long timestamp = -1;
		int pos = 0;
		Matcher m = HEADER.matcher(pkg);
		// Setting the region each round anchors lookingAt at pos, so headers are only read at the
		// top. The first line that does not match ends the loop, and the statements start at pos.
		while (m.region(pos, pkg.length()).lookingAt()) {
			if (Constant.TIMESTAMP.equals(m.group(1)))
				timestamp = Long.parseLong(m.group(2).trim());
			pos = m.end();
		}
		SqlChangeLexer lexer = new SqlChangeLexer(CharStreams.fromString(pkg.substring(pos)));
		// Removing the default listeners stops ANTLR from printing errors and recovering, so a
		// malformed package never yields partial rows.
		lexer.removeErrorListeners();
		lexer.addErrorListener(THROWER);
		SqlChangeParser parser = new SqlChangeParser(new CommonTokenStream(lexer));
		parser.removeErrorListeners();
		parser.addErrorListener(THROWER);

		List<ParseredValue> list = new ArrayList<ParseredValue>();
		for (SqlChangeParser.StatementContext st : parser.changes().statement()) {
			ParseredValue pv = new ParseredValue();
			pv.setTimestamp(timestamp);
			if (st instanceof SqlChangeParser.InsertContext) {
				SqlChangeParser.InsertContext ins = (SqlChangeParser.InsertContext) st;
				// Example: INSERT INTO T (A, B) VALUES (1) has two names and one value, so it is
				// rejected before any column is paired up.
				if (ins.NAME().size() != ins.value().size())
					throw new MqReceiveException("columns and values differ in number: " + ins.getText());
				pv.setOp(SyncType.INSERT);
				pv.setTableName(tableName(ins.table()));
				for (int i = 0; i < ins.NAME().size(); i++)
					pv.getValues().put(ins.NAME(i).getText(), value(ins.value(i)));
			} else if (st instanceof SqlChangeParser.UpdateContext) {
				SqlChangeParser.UpdateContext up = (SqlChangeParser.UpdateContext) st;
				pv.setOp(SyncType.UPDATE);
				pv.setTableName(tableName(up.table()));
				put(pv.getValues(), up.assigns().pair());
				put(pv.getWhere(), up.conds().pair());
			} else {
				// Every statement that is neither an insert nor an update is cast to a delete.
				SqlChangeParser.DeleteContext del = (SqlChangeParser.DeleteContext) st;
				pv.setOp(SyncType.DELETE);
				pv.setTableName(tableName(del.table()));
				put(pv.getWhere(), del.conds().pair());
			}
			list.add(pv);
		}
		return list;
	}

	/**
	 * Takes the last dotted part, so "db.schema.ORDERS" gives "ORDERS", which matches the table
	 * names DomainRegistry holds.
	 */
	private static String tableName(SqlChangeParser.TableContext t) {
		return t.NAME(t.NAME().size() - 1).getText();
	}

	private static void put(Map<String, Object> map, List<SqlChangeParser.PairContext> pairs) {
		for (SqlChangeParser.PairContext p : pairs)
			map.put(p.NAME().getText(), value(p.value()));
	}

	/**
	 * The literal's text: null for NULL, a string without its quotes and with '' unescaped.
	 */
	private static String value(SqlChangeParser.ValueContext v) {
		if (v.NULL() != null)
			return null;
		String s = v.getText();
		if (v.STRING() != null)
			return s.substring(1, s.length() - 1).replace("''", "'");
		return s;
	}
}
