// Stand-in for outside code: a cash-advance transaction as the frameworks keep it.
package com.asai.helpers;

import java.util.List;

public class CATransaction {

	public long LocalSeqNumber;
	public float Total;
	public String PAN;
	public int TrnType;
	public String HostSeqNumber;
	public String OrderId;
	public int ErrorCode;
	public String ApprovalCode;
	public float Fee;
	public List<Dispensing> bills;

	/**
	 * The sum of denomination times number of notes over the dispensed bills.
	 */
	public float TotalDispensed() {
		float total = 0;
		if (bills != null)
			for (Dispensing bill : bills)
				total += bill.denomination * bill.numberOfNotes;
		return total;
	}

	public static class Dispensing {
		public int denomination;
		public int numberOfNotes;
	}

	public enum TransactionType {
		Credit, Debit, QuickCACredit, QuickCADebit, POSTicketPurchase, QuickPOSDebit;

		public int GetValue() {
			return ordinal();
		}
	}
}
