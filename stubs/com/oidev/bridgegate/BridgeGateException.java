// Stand-in for the host's exception type (the host is not rebuilt).
package com.oidev.bridgegate;

public class BridgeGateException extends Exception {
}
