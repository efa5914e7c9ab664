// Stand-in for outside code: the data dictionary, one store shared by every instance in the process.
package com.protopas.CCDataDictionaryFW;

import com.protopas.util.PCHAR;
import com.protopas.util.ULONG;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CCDataDictionaryFW {

	/**
	 * Only element 0 of an item is used, so the index is not kept apart.
	 */
	private static final Map<String, String> items = new ConcurrentHashMap<>();

	/**
	 * Puts the item's text into value, "" when the item is unset.
	 */
	public short GetDataItem(PCHAR name, PCHAR value, ULONG index) {
		value.setString(items.getOrDefault(name.getString(), ""));
		return 0;
	}

	public short SetDataItem(String name, String value) {
		items.put(name, value);
		return 0;
	}

	public short SetDataItem(String name, String value, ULONG index) {
		return SetDataItem(name, value);
	}
}
