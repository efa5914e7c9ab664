// Stand-in for outside code: the journal; each entry is one line on standard output.
package com.protopas.CCJournalFW;

import com.protopas.CCDataDictionaryFW.CCDataDictionaryFW;
import com.protopas.util.PCHAR;
import com.protopas.util.ULONG;

public class CCJournalFW {

	private final CCDataDictionaryFW dataDictionary = new CCDataDictionaryFW();

	/**
	 * Writes the text in ASAICASHADV_JOURNAL under messageId.
	 */
	public int Write(int messageId) {
		PCHAR text = new PCHAR(3000);
		dataDictionary.GetDataItem(new PCHAR("ASAICASHADV_JOURNAL"), text, new ULONG(0));
		System.out.println("JOURNAL " + messageId + " " + text);
		return 0;
	}
}
