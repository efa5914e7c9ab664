// Stand-in for outside code: the account types of a posting.
package com.asai.helpers;

public class ContractAccountTypes {

	public final String AccountTypes_CreditAccount = "CreditAccount";
	public final String AccountTypes_CheckingAccount = "CheckingAccount";
}
