// Stand-in for outside code: the record posted to the LO server.
package com.asai.helpers;

public class PostData {

	public long seqNumber;
	public String type;
	public String accountType;
	public OperationInfo Operation;
	public TransactionDetailInfo TransactionDetail;
	public TransactionAuthorizationInfo Authorization;

	public class OperationInfo {
		public long SequenceNumber;
		public float Amount;
		public float BillDespensed;
		public String CardNumber;
		public String Status;
		public String HostIP;
		public String RegistrationDatetime;
	}

	public class TransactionDetailInfo {
		public String TransactionType;
		public float Amount;
		public float ManualPay;
		public float DispensedTotal;
		public int BillDenom_01, BillDenom_02, BillDenom_03, BillDenom_04, BillDenom_05, BillDenom_06;
		public int CoinDenom_01, CoinDenom_02, CoinDenom_03, CoinDenom_04;
		public int BillCount_01, BillCount_02, BillCount_03, BillCount_04, BillCount_05, BillCount_06;
		public int CoinCount_01, CoinCount_02, CoinCount_04;
	}

	public class TransactionAuthorizationInfo {
		public String AuthNumber;
		public float Fee;
		public String RegisterTime;
		public String OrderId;
		public Long TransactionNumber;
		public String ErrorCode;
		public String ErrorDescription;
	}
}
