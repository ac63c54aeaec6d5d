/*
 * Smoke test that ExportData.main runs with no arguments without throwing.
 */
package norbeza.core.commands;

import org.junit.Test;

public class ExportDataTest {

	@Test
	public void startsFromBatchCommon() throws Exception {
		ExportData.main(new String[0]);
	}
}
