// Stand-in for outside code: the frameworks' unsigned long, here an item's index.
package com.protopas.util;

public class ULONG {

	private final long value;

	public ULONG(long value) {
		this.value = value;
	}
}
