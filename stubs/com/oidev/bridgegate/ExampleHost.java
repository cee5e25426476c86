// Example start, standing in for the host: loads the plug-in, shows its names, runs it on the
// document named on the command line, and prints the returned map and the status messages.
package com.oidev.bridgegate;

import com.oidev.bridgegate.plugin.PluginBase;
import com.plugin.CCDAValidatorPlugin;

import java.util.HashMap;

public class ExampleHost {

	public static void main(String[] args) throws BridgeGateException {
		PluginBase plugin = new CCDAValidatorPlugin();
		System.out.println(plugin.getPluginDescription());
		System.out.println("Inbound: " + plugin.getInboundArgumentNames());
		System.out.println("Outbound: " + plugin.getOutboundMapNames());
		HashMap<String, Object> pluginArgs = new HashMap<String, Object>();
		pluginArgs.put("FILE_LOCATION", args[0]);
		System.out.println("Returned: " + plugin.execute(pluginArgs));
		plugin.getStatusMessages().forEach(System.out::println);
	}
}
