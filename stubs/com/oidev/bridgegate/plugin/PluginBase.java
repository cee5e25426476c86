// Stand-in for the host's plug-in base class (the host is not rebuilt): only what the plug-in
// calls, the calls the host makes on a plug-in, and the getter that reads the status messages back.
package com.oidev.bridgegate.plugin;

import com.oidev.bridgegate.BridgeGateException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class PluginBase implements Serializable {

	private final ArrayList<String> statusMessages = new ArrayList<String>();

	public abstract HashMap execute(HashMap args) throws BridgeGateException;

	public abstract String getPluginDescription();

	public abstract ArrayList getInboundArgumentNames();

	public abstract ArrayList getOutboundMapNames();

	public void appendStatusMessage(String message) {
		statusMessages.add(message);
	}

	public ArrayList<String> getStatusMessages() {
		return statusMessages;
	}
}
