// Stand-in for outside code: the transaction types of a posting.
package com.asai.helpers;

public class ContractTransactionTypes {

	public final String CreditCashAdvance = "CreditCashAdvance";
	public final String DebitCashAdvance = "DebitCashAdvance";
	public final String QuickCACredit = "QuickCACredit";
	public final String QuickCADebit = "QuickCADebit";
	public final String POSTicketDebit = "POSTicketDebit";
	public final String QuickPOSDebit = "QuickPOSDebit";
}
