// Stand-in for outside code: the frameworks' text buffer.
package com.protopas.util;

public class PCHAR {

	private String text;

	/**
	 * The size of the host's buffer; this stand-in keeps any length.
	 */
	public PCHAR(int size) {
		this("");
	}

	public PCHAR(String text) {
		this.text = text;
	}

	public String getString() {
		return text;
	}

	public void setString(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
