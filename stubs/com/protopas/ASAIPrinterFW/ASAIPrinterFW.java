// Stand-in for outside code: the receipt printer, a device; it prints to standard output.
package com.protopas.ASAIPrinterFW;

import com.asai.helpers.CATransaction;
import com.asai.helpers.Translator;
import com.protopas.CCDataDictionaryFW.CCDataDictionaryFW;
import com.protopas.util.PCHAR;
import com.protopas.util.ULONG;

public class ASAIPrinterFW {

	private final CCDataDictionaryFW dataDictionary = new CCDataDictionaryFW();

	/**
	 * Prints the ticket of the transaction in ASAICASHADV_TRANSACTION; 1 with none.
	 */
	public int PrintPOSTicket() {
		PCHAR json = new PCHAR(9000);
		dataDictionary.GetDataItem(new PCHAR("ASAICASHADV_TRANSACTION"), json, new ULONG(0));
		CATransaction transaction = (CATransaction) Translator.DeserializeJSON(json.getString(), CATransaction.class);
		if (transaction == null)
			return 1;
		System.out.println(String.format("POS TICKET Seq %d Total %.2f Approval %s", transaction.LocalSeqNumber, transaction.Total, transaction.ApprovalCode));
		return 0;
	}
}
