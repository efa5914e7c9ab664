// Stand-in for outside code: the dispute journal; each entry is one line on standard output.
package com.protopas.ASAiDisputeJournaling;

import com.asai.helpers.CATransaction;
import com.asai.helpers.Translator;

public class ASAIDisputeJournaling {

	public int SendQuickCATransaction(CATransaction transaction, String sender, int messageId) {
		System.out.println("DISPUTE " + messageId + " " + sender + " " + Translator.SerializeJSON(transaction));
		return 0;
	}
}
