// Stand-in for outside code: the statuses of a posting.
package com.asai.helpers;

public class ContractStatus {

	public final String Status_Approved = "Approved";
	public final String Status_Denied = "Denied";
	public final String Status_Completed = "Completed";
	public final String Status_PartialDispensing = "PartialDispensing";
}
