// Stand-in for outside code: the frameworks' trace, one line a call to standard error.
package com.protopas.util;

public class CCTrcErrEx {

	/**
	 * {0}, {1}… in the text are replaced by the arguments as plain text.
	 */
	public void traceEntry(int level, String text, Object... args) {
		for (int i = 0; i < args.length; i++)
			text = text.replace("{" + i + "}", String.valueOf(args[i]));
		System.err.println("TRACE " + level + " " + text);
	}

	public void traceExit(int level, String text) {
		traceEntry(level, text);
	}
}
