// Stand-in for the host's log (the host is not rebuilt): debug lines go to standard error.
package com.oidev.util.log;

public class Log {

	public static void debug(Class source, String message) {
		System.err.println(source.getSimpleName() + " DEBUG " + message);
	}
}
