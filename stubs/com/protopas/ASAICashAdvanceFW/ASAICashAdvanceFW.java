// Stand-in for outside code: the cash-advance framework that talks to the authorization host.
// It keeps the transaction as CATransaction JSON in ASAICASHADV_TRANSACTION, and reads the host's
// settings (CreditFee, DebitFee, ApprovalLimit, QuickCA…) from the server data of ASAILOFW.
package com.protopas.ASAICashAdvanceFW;

import com.asai.helpers.CATransaction;
import com.asai.helpers.CATransaction.TransactionType;
import com.asai.helpers.Translator;
import com.protopas.AsaiLOFW.ASAILOFW;
import com.protopas.CCDataDictionaryFW.CCDataDictionaryFW;
import com.protopas.util.CCTrcErrEx;
import com.protopas.util.PCHAR;
import com.protopas.util.ULONG;

import java.util.Properties;

public class ASAICashAdvanceFW {

	public static final int TRANRESULT_ERROR = 1;
	public static final int TRANRESULT_REFUSED = 2;
	public static final int TRANRESULT_CANCELLED = 3;

	private final CCDataDictionaryFW dataDictionary = new CCDataDictionaryFW();
	private final CCTrcErrEx trc = new CCTrcErrEx();

	public int InitializeCACreditTransaction() {
		return Initialize(TransactionType.Credit);
	}

	public int InitializeCADebitTransaction() {
		return Initialize(TransactionType.Debit);
	}

	/**
	 * Refused when the Total exceeds ASAIPOSTICKET_LIMIT, when that item is set.
	 */
	public int InitializePOSTicketPurchaseTransaction() {
		int ret = Initialize(TransactionType.POSTicketPurchase);
		String limit = Item("ASAIPOSTICKET_LIMIT");
		if (ret == 0 && !limit.isEmpty() && Load().Total > Float.parseFloat(limit))
			ret = TRANRESULT_REFUSED;
		return ret;
	}

	public int GetCreditFee() {
		return GetFee("CreditFee");
	}

	public int GetDebitFee() {
		return GetFee("DebitFee");
	}

	public int GetAuthorization() {
		return Authorize();
	}

	public int LogPOSDebit() {
		return Authorize();
	}

	public int LogPOSTicket() {
		return Authorize();
	}

	public int LogQuickPOSDebit() {
		return Authorize();
	}

	public int QuickAdvPreCheck_Credit() {
		return QuickAdvPreCheck();
	}

	public int QuickAdvPreCheck_Debit() {
		return QuickAdvPreCheck();
	}

	public int QuickAdvIDVerify() {
		return Load() == null ? TRANRESULT_ERROR : 0;
	}

	public int QuickAdvStatus() {
		return QuickAdvIDVerify();
	}

	public int QuickAdvComplete() {
		return QuickAdvIDVerify();
	}

	public int PrintReceipt() {
		CATransaction transaction = Load();
		if (transaction == null)
			return TRANRESULT_ERROR;
		System.out.println(String.format("RECEIPT %s Total %.2f Fee %.2f Approval %s",
				TransactionType.values()[transaction.TrnType], transaction.Total, transaction.Fee, transaction.ApprovalCode));
		return 0;
	}

	public int LogProperties() {
		trc.traceEntry(250, "ASAICashAdvanceFW ASAICASHADV_TRANSACTION {0}", Item("ASAICASHADV_TRANSACTION"));
		trc.traceEntry(250, "ASAICashAdvanceFW ASAICASHADV_FEE {0}", Item("ASAICASHADV_FEE"));
		return 0;
	}

	private int Initialize(TransactionType type) {
		CATransaction transaction = new CATransaction();
		transaction.TrnType = type.GetValue();
		transaction.PAN = Item("CCTAFW_PROP_PAN");
		try {
			transaction.Total = Float.parseFloat(Item("CCTAFW_PROP_TRANSACTION_AMOUNT"));
			transaction.LocalSeqNumber = Long.parseLong("0" + Item("CCHPFW_PROP_TA_SEQ_NUMBER"));
		} catch (NumberFormatException e) {
			return TRANRESULT_ERROR;
		}
		Store(transaction);
		return 0;
	}

	/**
	 * The fee goes into ASAICASHADV_FEE as the host gives it, with a dollar sign ("$2.50").
	 */
	private int GetFee(String setting) {
		String fee = ASAILOFW.ServerData().getProperty(setting, "").trim();
		dataDictionary.SetDataItem("ASAICASHADV_FEE", "$" + fee);
		CATransaction transaction = Load();
		if (transaction == null)
			return TRANRESULT_ERROR;
		try {
			transaction.Fee = Float.parseFloat(fee);
		} catch (NumberFormatException e) {
			return TRANRESULT_ERROR;
		}
		Store(transaction);
		return 0;
	}

	/**
	 * The host approves a Total up to ApprovalLimit and refuses a larger one.
	 */
	private int Authorize() {
		CATransaction transaction = Load();
		if (transaction == null)
			return TRANRESULT_ERROR;
		float limit = Float.parseFloat(ASAILOFW.ServerData().getProperty("ApprovalLimit", "0"));
		int ret = 0;
		if (transaction.Total <= limit) {
			transaction.ErrorCode = 0;
			transaction.ApprovalCode = String.format("%06d", transaction.LocalSeqNumber % 1000000);
			transaction.OrderId = "ORD" + transaction.LocalSeqNumber;
		} else {
			transaction.ErrorCode = 51;
			ret = TRANRESULT_REFUSED;
		}
		Store(transaction);
		return ret;
	}

	private int QuickAdvPreCheck() {
		Properties host = ASAILOFW.ServerData();
		dataDictionary.SetDataItem("ASAIQUICKCA_ELIGIBLE", host.getProperty("QuickCAEligible", ""));
		dataDictionary.SetDataItem("ASAIQUICKCA_TRANLIMIT", host.getProperty("QuickCATranLimit", ""));
		dataDictionary.SetDataItem("ASAIQUICKCA_TRANREQUIRESVERIF", host.getProperty("QuickCARequiresVerification", ""));
		return 0;
	}

	private CATransaction Load() {
		return (CATransaction) Translator.DeserializeJSON(Item("ASAICASHADV_TRANSACTION"), CATransaction.class);
	}

	private void Store(CATransaction transaction) {
		dataDictionary.SetDataItem("ASAICASHADV_TRANSACTION", Translator.SerializeJSON(transaction));
	}

	private String Item(String name) {
		PCHAR value = new PCHAR(9000);
		dataDictionary.GetDataItem(new PCHAR(name), value, new ULONG(0));
		return value.getString();
	}
}
