// Stand-in for the host's controller (the host is not rebuilt): the root folder is the setting
// (system property) bridgegate.root, which the build sets for the tests and the example.
package com.oidev.bridgegate;

public class BridgeGateController {

	public static String getRootDir() {
		return System.getProperty("bridgegate.root");
	}
}
