/*
 * Validates a C-CDA file by running an external Java validator as a child process and turning the
 * JSON it prints into an output map. execute builds a classpath under the controller root's
 * ext/ccda-validator folder and starts the validator with the path taken from FILE_LOCATION. It
 * drains standard error on a second thread while reading standard output, then passes the text
 * between the start and end markers to jsonConstructor, which fills retVal with three counts and a
 * results string. Any exception is logged and execute returns whatever retVal holds at that point.
 */
package com.plugin;

import com.oidev.bridgegate.BridgeGateController;
import com.oidev.bridgegate.BridgeGateException;
import com.oidev.bridgegate.plugin.PluginBase;
import com.oidev.util.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class CCDAValidatorPlugin extends PluginBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Key under which execute expects the file path in its argument map; getInboundArgumentNames
	 * reports the same key.
	 */
	public final String file_location = "FILE_LOCATION";
	
	public String results = "RESULTS";
	
	public String messages = "";

	/**
	 * The result map is an instance field that execute starts anew on each call, so no entries of an
	 * earlier call are returned. LinkedHashMap keeps the insertion order of the keys.
	 */
	HashMap<String, Object> retVal = new LinkedHashMap<String, Object>();

	public HashMap execute(HashMap args) throws BridgeGateException {

		// A new formatter is made on each call and is used only to timestamp the status messages.
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		retVal = new LinkedHashMap<String, Object>();

		try {
			this.appendStatusMessage("CCDAValidatorPlugin Execute In: " + dateFormat.format(new Date()));

			// The trailing asterisk is a classpath wildcard, so java itself adds every jar in that
			// folder; no shell expands it, because exec receives an argument array.
			String appLocation = new File(BridgeGateController.getRootDir()) + File.separator + "ext" + File.separator
					+ "ccda-validator" + File.separator + "*";
			
			this.appendStatusMessage("CCDAValidatorPlugin Application Location :: " + appLocation);
			
			Runtime runTime = Runtime.getRuntime();

			String mainclass = "org.sitenv.referenceccda.controllers.ValidatorFile";

			// If the key is absent, get returns null and toString throws; the catch block logs
			// this and execute returns the empty map.
			String ccdaFile = args.get(this.file_location).toString();
			
			this.appendStatusMessage("CCDAValidatorPlugin CCDA File Location :: " + ccdaFile);
			
			// An empty or whitespace-only path ends the call early with an empty map, and no
			// process is started.
			if(ccdaFile.trim().length() <= 0)
			{
				this.appendStatusMessage("CCDAValidatorPlugin File not found");
				return retVal;
			}
			
			String space = " ";

			// This joined command string is only written to the status log.
			StringBuffer cmd = new StringBuffer().append("java -cp").append(space).append(appLocation).append(space)
					.append(mainclass).append(space).append(ccdaFile);

			this.appendStatusMessage("CCDAValidatorPlugin calling Execute :: " + cmd);
			
			// Pass each argument separately so paths containing spaces stay intact
			Process process = runTime.exec(new String[] { "java", "-cp", appLocation, mainclass, ccdaFile });
			
			this.appendStatusMessage("CCDAValidatorPlugin App Response : " + dateFormat.format(new Date()));

			// Standard error is read on its own thread, so a full error pipe cannot stall the validator.
			FutureTask<String> errorOutput = new FutureTask<String>(() -> processStream(process.getErrorStream()));
			new Thread(errorOutput).start();

			// Blocks until the child closes standard output.
			String text = processStream(process.getInputStream());

			// The validator prints its JSON result between <Start> and </End>
			messages = StringUtils.substringBetween(text, "<Start>", "</End>");
			
			this.appendStatusMessage("CCDAValidatorPlugin Prepared Messages : " + dateFormat.format(new Date()));

			jsonConstructor(messages, retVal);
			
			this.appendStatusMessage("CCDAValidatorPlugin JSON Responses are prepared : " + dateFormat.format(new Date()));
			
			// get waits until the reader thread has consumed all of standard error, so execute
			// does not return while the child still writes there.
			String errors = errorOutput.get();
			this.appendStatusMessage("CCDAValidatorPlugin Stable Error: " + errors);
		} catch (Exception e) {
			this.appendStatusMessage("CCDAValidatorPlugin Exception :: " + e.getMessage());
			Log.debug(CCDAValidatorPlugin.class, "Exception: " + e);
			e.printStackTrace();
		}
		return retVal;

	}

	/**
	 * Copies the three counts as they are and stores VALIDATION_RESULTS as text with some inner
	 * quotes changed.
	 */
	private void jsonConstructor(String messages, HashMap<String, Object> retVal) {

		if (messages != null) {
			// Collapses doubled quotes, e.g. ""a"" becomes "a", so the text can be parsed as JSON.
			messages = StringUtils.replace(messages, "\"\"", "\"");

			// Malformed text throws here, and the exception reaches the catch block in execute.
			JSONObject json = new JSONObject(messages);

			retVal.put("NUMBER_OF_VALIDATION_ERRORS", json.get("NUMBER_OF_VALIDATION_ERRORS"));
			retVal.put("NUMBER_OF_WARNINGS", json.get("NUMBER_OF_WARNINGS"));
			retVal.put("NUMBER_OF_INFO", json.get("NUMBER_OF_INFO"));

			// Turn double quotes around embedded words or numbers into single quotes
			String validationResult = RegExUtils.replaceAll(json.get("VALIDATION_RESULTS").toString(),
					"([^:\"][^,\"])([^,\"])([\"])([\\w\\s]+|[\\d.-]+)([\"])", "$1$2'$4'");
			
			retVal.put("VALIDATION_RESULTS", validationResult);
			
			this.appendStatusMessage("NUMBER_OF_VALIDATION_ERRORS :: " + json.get("NUMBER_OF_VALIDATION_ERRORS"));
			this.appendStatusMessage("NUMBER_OF_WARNINGS :: " + json.get("NUMBER_OF_WARNINGS"));
			this.appendStatusMessage("NUMBER_OF_INFO :: " + json.get("NUMBER_OF_INFO"));
		}
	}

	/**
	 * Reads the whole stream into one string and closes it; on a read error it logs and returns an
	 * empty string.
	 */
	private String processStream(InputStream inputStream) {

		InputStreamReader isr = null;
		BufferedReader bufferedReader = null;
		String output = "";
		try {
			isr = new InputStreamReader(inputStream);
			bufferedReader = new BufferedReader(isr);
			// Lines are joined with no separator, so line breaks in the output disappear.
			output = bufferedReader.lines().collect(Collectors.joining());
			
		} catch (Exception e) {
			this.appendStatusMessage("CCDAValidatorPlugin processStreams Exception :: " + e.getMessage());
			Log.debug(CCDAValidatorPlugin.class, "processStreams Exception: " + e);
			e.printStackTrace();
		} finally {
			try{
				if (bufferedReader != null) {
					bufferedReader.close();
				}
				if (isr != null) {
					isr.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			}catch (Exception e) {
				this.appendStatusMessage("CCDAValidatorPlugin Exception While closing the Streams:: " + e.getMessage());
				Log.debug(CCDAValidatorPlugin.class, "Exception: " + e);
				e.printStackTrace();
			}
		}
		return output;
	}


	public String getPluginDescription() {
		return "This plugin validates a C-CDA R2.1 and will return any Info, Warnings or Validation Errors if exists. \n \n "
				+ "In Arg: \n\n "
				+ "FILE_LOCATION - The exact Directory and File Name of the CCD to validate. \n \n "
				+ "Out Value: \n\n "
				+ "NUMBER_OF_WARNINGS - The total number of warnings if the validator finds warnings. \n"
				+ "NUMBER_OF_VALIDATION_ERRORS - The total number of validation errors if the validator finds errors. \n"
				+ "NUMBER_OF_INFO - total number of info returned. \n"
				+ "VALIDATION_RESULTS - JSON structure containing detailed Warnings, Validation Errors and Info messages.";
	}

	/**
	 * Lists the single argument key that execute reads.
	 */
	public ArrayList getInboundArgumentNames() {
		ArrayList inboundArgumentNames = new ArrayList();
		inboundArgumentNames.add(this.file_location);
		return inboundArgumentNames;
	}

	/**
	 * Lists the same four keys that jsonConstructor puts into the result map.
	 */
	public ArrayList getOutboundMapNames() {
		ArrayList outboundMapNames = new ArrayList();
		outboundMapNames.add("NUMBER_OF_VALIDATION_ERRORS");
		outboundMapNames.add("NUMBER_OF_WARNINGS");
		outboundMapNames.add("NUMBER_OF_INFO");
		outboundMapNames.add("VALIDATION_RESULTS");

		return outboundMapNames;
	}

	/**
	 * Runs execute once on a sample file path and prints the resulting map.
	 */
	public static void main(String[] args) {

		HashMap hm = new HashMap();
		hm.put("FILE_LOCATION", "C:/gitrepo/Code_backup/files/CCDv2_Errors.xml");
		try {
			CCDAValidatorPlugin ccdaValidatorPlugin = new CCDAValidatorPlugin();
			HashMap<String, Object> results = ccdaValidatorPlugin.execute(hm);
			System.out.println("Stable Error: " + results);

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

}
