/*
 * Tests call the plug-in's execute with a map holding FILE_LOCATION. They then check the returned
 * counts and result text, and the plug-in's status messages. Those messages pile up over every
 * execute on one plug-in, so a test that calls it twice can match text from either call.
 */
package com.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;

/**
 * Calls the plug-in as the host does; the build lays the validator stand-in where execute runs it.
 */
public class CCDAValidatorPluginTest {

	/**
	 * JUnit 4 makes a new test instance for each test method, so each test starts with its own
	 * plug-in and an empty status list.
	 */
	private final CCDAValidatorPlugin plugin = new CCDAValidatorPlugin();

	private HashMap execute(String fileLocation) throws Exception {
		HashMap args = new HashMap();
		args.put("FILE_LOCATION", fileLocation);
		return plugin.execute(args);
	}

	private String resource(String name) {
		// The relative folder resolves against the working directory, so the tests must run from
		// the project root.
		return new File("src/test/resources", name).getAbsolutePath();
	}

	private boolean statusContains(String text) {
		return plugin.getStatusMessages().stream().anyMatch(message -> message.contains(text));
	}

	@Test
	public void validDocumentReturnsTheOutboundNames() throws Exception {
		HashMap result = execute(resource("ccda-r21.xml"));
		// ArrayList equality is ordered, so this holds only when the map's key order matches the
		// order of the outbound names.
		assertEquals(plugin.getOutboundMapNames(), new ArrayList<Object>(result.keySet()));
		assertEquals(0, result.get("NUMBER_OF_VALIDATION_ERRORS"));
		assertEquals(0, result.get("NUMBER_OF_WARNINGS"));
		assertEquals(3, result.get("NUMBER_OF_INFO"));
		assertTrue(statusContains("NUMBER_OF_INFO :: 3"));
	}

	@Test
	public void faultyDocumentReturnsItsErrorAndWarning() throws Exception {
		HashMap result = execute(resource("ccda-faults.xml"));
		assertEquals(1, result.get("NUMBER_OF_VALIDATION_ERRORS"));
		assertEquals(1, result.get("NUMBER_OF_WARNINGS"));
		String results = result.get("VALIDATION_RESULTS").toString();
		assertTrue(results, results.contains("Root element Document is not ClinicalDocument"));
		assertTrue(results, results.contains("has no extension 2015-08-01"));
	}

	@Test(timeout = 60000)
	public void validatorLoggingMoreThanAPipeHoldsStillReturns() throws Exception {
		File file = File.createTempFile("ccda-many", ".xml");
		file.deleteOnExit();
		// Each of the 2000 templateIds gives one info finding, each logged as its own line on the
		// validator's standard error. The timeout turns a stalled execute into a failure.
		Files.writeString(file.toPath(), "<ClinicalDocument xmlns=\"urn:hl7-org:v3\">"
				+ String.join("", Collections.nCopies(2000, "<templateId root=\"2.16.840.1.113883.10.20.22.2.6.1\"/>"))
				+ "</ClinicalDocument>");
		assertEquals(2000, execute(file.getAbsolutePath()).get("NUMBER_OF_INFO"));
	}

	@Test
	public void unreadableFileAfterAValidOneReturnsNoCountsAndTheValidatorError() throws Exception {
		// The first run fills in counts, so the second must still return an empty map rather than
		// those values.
		execute(resource("ccda-r21.xml"));
		assertTrue(execute(resource("no-such.xml")).isEmpty());
		assertTrue(statusContains("Stable Error: ValidatorFile cannot read"));
	}

	@Test
	public void blankFileLocationStartsNoProcess() throws Exception {
		assertTrue(execute(" ").isEmpty());
		assertTrue(statusContains("File not found"));
		// A blank path is turned away before any process starts, since "calling Execute" is never
		// logged.
		assertFalse(statusContains("calling Execute"));
	}

	@Test
	public void missingFileLocationIsReportedNotThrown() throws Exception {
		// With no FILE_LOCATION key, the failure shows up in the status messages instead of being
		// thrown.
		assertTrue(plugin.execute(new HashMap()).isEmpty());
		assertTrue(statusContains("Exception ::"));
	}
}
