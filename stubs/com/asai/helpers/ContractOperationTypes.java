// Stand-in for outside code: the operation types of a posting.
package com.asai.helpers;

public class ContractOperationTypes {

	public final String OperationTypes_CashAdvance = "CashAdvance";
	public final String OperationTypes_QuickCA = "QuickCA";
	public final String OperationTypes_POSTicketPurchase = "POSTicketPurchase";
	public final String OperationTypes_QuickPOSDebit = "QuickPOSDebit";
}
