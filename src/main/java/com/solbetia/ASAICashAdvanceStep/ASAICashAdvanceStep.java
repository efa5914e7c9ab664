/*
 * Runs one step of a kiosk cash-advance flow: process receives a command string and hands it to
 * the cash advance framework, to the printer framework or to local helpers, then returns an
 * integer result code. All data moves through named data dictionary items. The stored transaction
 * JSON is under ASAICASHADV_TRANSACTION, back-office and kiosk parameters arrive through ASAILOFW,
 * and journal text goes under ASAICASHADV_JOURNAL. The posting helpers deserialize the stored
 * transaction and choose authorized, partial and chained flags. PostTransaction then maps the
 * transaction to a PostData record and posts it through ASAILOFW. retCode is shared with
 * onFrmEvent, and a quick POS debit must be logged by one process call before another posts it.
 */
package com.solbetia.ASAICashAdvanceStep;

import com.asai.helpers.CATransaction;
import com.asai.helpers.CATransaction.Dispensing;
import com.asai.helpers.CATransaction.TransactionType;
import com.asai.helpers.ContractAccountTypes;
import com.asai.helpers.ContractOperationTypes;
import com.asai.helpers.ContractStatus;
import com.asai.helpers.ContractTransactionTypes;
import com.asai.helpers.PostData;
import com.asai.helpers.Translator;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.protopas.ASAICashAdvanceFW.ASAICashAdvanceFW;
import com.protopas.ASAIPrinterFW.ASAIPrinterFW;
import com.protopas.ASAiDisputeJournaling.ASAIDisputeJournaling;
import com.protopas.AsaiLOFW.ASAILOFW;
import com.protopas.CCDataDictionaryFW.CCDataDictionaryFW;
import com.protopas.CCJournalFW.CCJournalFW;
import com.protopas.util.PCHAR;
import com.protopas.util.ULONG;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Calendar;

/**
 * Step loaded by the step framework; process drives commands and onFrmEvent receives framework
 * notifications on the same instance.
 */
public class ASAICashAdvanceStep extends com.protopas.steploader.AbstractStep<ASAICashAdvanceStep>
		implements com.protopas.steploader.IStepEvent<ASAICashAdvanceStep> {

	public static final String CCHPFW_PROP_TA_SEQ_NUMBER = "CCHPFW_PROP_TA_SEQ_NUMBER";

	/**
	 * process compares these values case-insensitively against its parameter, so callers must send
	 * the string value, not the constant name; for example LOGPOSDEBITCOMMAND holds
	 * "LOGTRANSACTIONCOMMAND".
	 */
	public static final String LOGPROPERTIESCOMMAND = "LOGPROPERTIESCOMMAND";
	public static final String INITIALIZECACREDITTRANSACTIONCOMMAND = "INITIALIZECACREDITTRANSACTIONCOMMAND";
	public static final String INITIALIZECADEBITTRANSACTIONCOMMAND = "INITIALIZECADEBITTRANSACTIONCOMMAND";
	public static final String GETCREDITFEECOMMAND = "GETCREDITFEECOMMAND";
	public static final String GETDEBITFEECOMMAND = "GETDEBITFEECOMMAND";
	public static final String GETAUTHORIZATIONCOMMAND = "GETAUTHORIZATIONCOMMAND";
	public static final String LOGPOSDEBITCOMMAND = "LOGTRANSACTIONCOMMAND";
	public static final String PRINTRECEIPTCOMMAND = "PRINTRECEIPTCOMMAND";
	public static final String CAISENABLED = "CAISENABLED";
	public static final String ISELIGIBLE = "ISELIGIBLE";
	public static final String QUICKCADVIDVERIFY = "QUICKCADVIDVERIFY";
	public static final String QUICKCADVSTATUS = "QUICKADVSTATUS";
	public static final String QUICKCADVCOMPLETE = "QUICKCADVCOMPLETE";
	
	public static final String POSTQUICKCADVANCE = "POSTQUICKCADVANCE";
	/**
	 * The caller must send "POSTCASHDVANCE" (any case) to reach PostRegularCashAdvance.
	 */
	public static final String POSTCASHDADVANCE = "POSTCASHDVANCE";

	public static final String CASHLOOP = "CASHLOOP";
	public static final String QUICKCADVPRECHECK_CREDIT = "QUICKCADVPRECHECK_CREDIT";
	public static final String QUICKCADVPRECHECK_DEBIT = "QUICKCADVPRECHECK_DEBIT";
	public static final String QUICKCADVPRECHECK_TRANLIMIT = "QUICKCADVPRECHECK_TRANLIMIT";
	public static final String QUICKCADV_TRANREQUIRESVERIF = "QUICKCADV_TRANREQUIRESVERIF";
	
	
	
	public static final String INITIALIZEPOSTICKETTRANSACTIONCOMMAND = "INITIALIZEPOSTICKETTRANSACTION";
	public static final String POSTICKETISENABLED = "POSTICKETISENABLED";
	public static final String LOGPOSTICKETCOMMAND = "LOGPOSTICKETCOMMAND";
	public static final String LOGPOSTICKET_PARTIALCOMMAND = "LOGPOSTICKET_PARTIALCOMMAND";
	public static final String LOGQUICKPOSDEBITCOMMAND = "LOGQUICKPOSDEBITCOMMAND";
	public static final String QUICKPOSDEBITISOKCOMMAND = "QUICKPOSDEBITISOK";
	public static final String POSTQUICKPOSDEBITCOMMAND = "POSTQUICKPOSDEBITCOMMAND";
	public static final String PRINTPOSTICKET = "PRINTPOSTICKETCOMMAND";

	/**
	 * Data dictionary item read by IsChainedTransaction; only the values "1" or "2" mark the
	 * transaction as chained.
	 */
	public static final String ASAICASHADV_PROP_LESSERAMOUNT = "ASAICASHADV_LESSERAMOUNT";

	
	/**
	 * Data dictionary item that POSTicketLimit fills with the raw POSTicketLimit back-office
	 * parameter text.
	 */
	public static final String PROPERTY_ASAI_POSTICKET_LIMIT = "ASAIPOSTICKET_LIMIT";

	/**
	 * Values of retCode; onFrmEvent sets RC_SUCCESS on event 102 and RC_NOTIFICATIONFAILED on
	 * event 103.
	 */
	public static final int RC_SUCCESS = 0;
	public static final int RC_NOTIFICATIONFAILED = 1;

	/**
	 * Set by framework events and by the two cancel parameters of process, each time under the
	 * object lock.
	 */
	volatile boolean exit = false;

	String command = "";
	/**
	 * Starts at -1; each posting helper resets it to RC_SUCCESS and returns it, so an event
	 * arriving during posting can change what the helper returns.
	 */
	int retCode = -1;
	/**
	 * Result of the last LOGQUICKPOSDEBITCOMMAND, kept for a later POSTQUICKPOSDEBITCOMMAND. If
	 * the log call throws, this is TRANRESULT_ERROR.
	 */
	int LogQuickPOSDebit_return;

	private com.protopas.util.CCTrcErrEx trc = null;
	private com.protopas.steploader.IStepFramework stepFramework = null;
	private Thread thread = null;

	/**
	 * Shared channel for every input and output of this step; the helpers reuse it rather than
	 * passing values between themselves.
	 */
	private final CCDataDictionaryFW dataDictionary = new CCDataDictionaryFW();
	/**
	 * Stays null if the framework constructor throws, because the catch below only traces the
	 * message; every command delegated to cashAdv then runs on that null reference.
	 */
	private com.protopas.ASAICashAdvanceFW.ASAICashAdvanceFW	cashAdv =  null;
	private com.protopas.ASAIPrinterFW.ASAIPrinterFW prtFw = new ASAIPrinterFW();
	private CCJournalFW journal = new CCJournalFW();
	
	/**
	 * Cached at construction only; the CAISENABLED command queries the parameter again rather than
	 * reading this field.
	 */
	private boolean caIsEnabled = true;

	/**
	 * Order matters: the trace object must be taken from the framework before any traceEntry call,
	 * and cashAdv is created before the parameter lookups, which journal through the data
	 * dictionary.
	 */
	public ASAICashAdvanceStep(com.protopas.steploader.IStepFramework stepFramework) {
		super("ASAICashAdvanceStep");
		trc = stepFramework.getTrc();
		this.stepFramework = stepFramework;
		trc.traceEntry(251, ">>>ASAICashAdvanceStep");

		trc.traceEntry(250, "ASAICashAdvanceStep.ASAICashAdvanceFW is being instantiaded");
		try {
			cashAdv = new ASAICashAdvanceFW();
		} catch (Exception ex) {
			trc.traceEntry(250, "ASAICashAdvanceStep.ASAICashAdvanceFW was not  instantiaded: {0}",ex.getMessage());
		}
		// Back-office lookup of CAFunction; the result is journaled with message id 401004.
		caIsEnabled = CAIsEnabled();
		WriteJournal(String.format("ASAICashAdvanceStep.Constructor.CAIsEnabled %s",caIsEnabled),401004);

		// Publishes the ticket limit early so it is in the data dictionary before any ticket
		// command runs.
		POSTicketLimit();
		
		
		trc.traceExit(251, "<<<<ASAICashAdvanceStep");
	}

	@Override
	public int onFrmEvent(String sender, int eventID, byte[] eventData) {
		String eventInfo = "";

		if (sender.equalsIgnoreCase("ASAICashAdvanceFW"))
			switch (eventID) {
			case 102: // quick advance succeeded

				trc.traceEntry(251, "ASAICashAdvancedStep onFrmEvent- .ASAICASHIFW_EVT_QUICKADV_SUCESS");
				// retCode and exit are written together under the lock, so a reader holding the
				// same lock sees a matching pair.
				synchronized (this) {
					retCode = RC_SUCCESS;
					exit = true;
				}
				
				break;

			case 103: // quick advance failed

				trc.traceEntry(251, "ASAICashAdvancedStep onFrmEvent- .ASAICASHIFW_EVT_QUICKADV_FAILED");
				synchronized (this){
					retCode = RC_NOTIFICATIONFAILED;
					exit = true;
				}
				break;

			default:
				trc.traceEntry(251, "ASAICashInMainStep onFrmEvent- DEFAULT");
				break;
			}

		return 0;
	}

	@Override
	public int process(String stepParameter) {
		int ret = 0;
		WriteJournal(String.format("ASAICashAdvanceStep - process: StepParameter %s", stepParameter),401009);
		// Both cancel parameters raise exit, clear command and return 0 at once, without the
		// closing journal entry.
		if (stepParameter.equalsIgnoreCase("PCSTEP_CANCEL_RUNNING_STEP")) {
			synchronized (this) {
				exit = true;
			}
			command = "";
			return 0;
		}

		if (stepParameter.equalsIgnoreCase("CANCEL_ASYNC_STEPS")) {
			synchronized (this) {
				exit = true;
			}
			command = "";
			return 0;
		}

		if (stepParameter.equalsIgnoreCase(LOGPROPERTIESCOMMAND)) {
			ret = cashAdv.LogProperties();
		}
		
		// Copies the unformatted UI input text, read into a 3000-character buffer, unchanged into
		// the transaction, dispense and note dispense amount items.
		if (stepParameter.equalsIgnoreCase(CASHLOOP)) {
			PCHAR input = new PCHAR(3000);
			dataDictionary.GetDataItem(new PCHAR("CCTAFW_PROP_UI_INPUT_FIELD_CONTENT_UNFORMATTED"), input,new ULONG(0));
			dataDictionary.SetDataItem("CCTAFW_PROP_TRANSACTION_AMOUNT", input.getString() );
			dataDictionary.SetDataItem("CCTAFW_PROP_DISPENSE_AMOUNT", input.getString() );
			dataDictionary.SetDataItem("CCTAFW_PROP_NOTE_DISPENSE_AMOUNT", input.getString() );
			ret = 0;
		}
		
		if (stepParameter.equalsIgnoreCase(INITIALIZECACREDITTRANSACTIONCOMMAND))
			ret = cashAdv.InitializeCACreditTransaction();

		if (stepParameter.equalsIgnoreCase(INITIALIZECADEBITTRANSACTIONCOMMAND))
			ret = cashAdv.InitializeCADebitTransaction();

		if (stepParameter.equalsIgnoreCase(GETCREDITFEECOMMAND))
			ret = cashAdv.GetCreditFee();

		if (stepParameter.equalsIgnoreCase(GETDEBITFEECOMMAND)) {
			ret = cashAdv.GetDebitFee();
			PCHAR feeText = new PCHAR(50);
			dataDictionary.GetDataItem(new PCHAR("ASAICASHADV_FEE"), feeText, new ULONG(0));
			WriteJournal("Fee  " + feeText.getString(),401005);
			// The host wants whole cents, rounded. For example, "$2.50" becomes "2.50", then 2.5 * 100
			// gives 250, which is stored as "250". If parsing fails, the exception is journaled,
			// the fee items are left unchanged and ret keeps the GetDebitFee result.
			String fee = feeText.getString().replace("$","");
			WriteJournal("Fee Corrected:" + fee,401005);
			try {
				int hostFee = Math.round(Float.parseFloat(fee) * 100.0f);
				WriteJournal(String.format("GETDEBITFEECOMMAND Conversion :  %s ",Integer.toString(hostFee)), 401000);
				short rc = dataDictionary.SetDataItem("CCTAFW_PROP_FEE_AMOUNT", Integer.toString(hostFee));
				rc = dataDictionary.SetDataItem("CCTAFW_PROP_FEE_AMOUNT", Integer.toString(hostFee),new ULONG(0));
				rc = dataDictionary.SetDataItem("CCHPFW_PROP_GEN_B_DATA", Integer.toString(hostFee));
				WriteJournal(String.format("GETDEBITFEECOMMAND Set Corrected Fee in CCHPFW_PROP_GEN_B_DATA:  %s Ret:%s",Integer.toString(hostFee),rc), 401000);
			} catch (Exception e){
				WriteJournal(String.format("GETDEBITFEECOMMAND Set Fee Exception %s",e.getMessage()), 401000);
			}
		}

		if (stepParameter.equalsIgnoreCase(GETAUTHORIZATIONCOMMAND))
			ret = cashAdv.GetAuthorization();

		if (stepParameter.equalsIgnoreCase(LOGPOSDEBITCOMMAND)){
			ret = cashAdv.LogPOSDebit();
		}

		if (stepParameter.equalsIgnoreCase(PRINTRECEIPTCOMMAND)){
			ret = cashAdv.PrintReceipt();
		}

		// Returns 0 when cash advance is enabled and the current time is outside every blocked
		// range, 1 when enabled but blocked, and 2 when disabled.
		if (stepParameter.equalsIgnoreCase(CAISENABLED)) {
			boolean state = CAIsEnabled();
			
			if (state){
				boolean canRun = CanRunTransaction();
				if (canRun)
					ret = 0;
				else
					ret = 1;
			} else
				ret = 2;
		}
	
		if (stepParameter.equalsIgnoreCase(ISELIGIBLE))
			ret = IsEligible();

		if (stepParameter.equalsIgnoreCase(QUICKCADVIDVERIFY))
			ret = cashAdv.QuickAdvIDVerify();

		if (stepParameter.equalsIgnoreCase(QUICKCADVSTATUS))
			ret = cashAdv.QuickAdvStatus();

		if (stepParameter.equalsIgnoreCase(QUICKCADVCOMPLETE))
			ret = cashAdv.QuickAdvComplete();

		if (stepParameter.equalsIgnoreCase(QUICKCADVPRECHECK_CREDIT))
			ret = cashAdv.QuickAdvPreCheck_Credit();

		if (stepParameter.equalsIgnoreCase(QUICKCADVPRECHECK_DEBIT))
			ret = cashAdv.QuickAdvPreCheck_Debit();
		
		// Returns 1 only when the amount is strictly above the limit; with limit 200, an amount of
		// 200 gives 0 and 200.01 gives 1. A non-numeric item makes parseFloat throw out of
		// process.
		if (stepParameter.equalsIgnoreCase(QUICKCADVPRECHECK_TRANLIMIT))
		{
			PCHAR temp = new PCHAR(3000);
			dataDictionary.GetDataItem(new PCHAR("ASAIQUICKCA_TRANLIMIT"), temp,new ULONG(0));
			float amountlimit = Float.parseFloat(temp.getString());
			// The same buffer is reused for the second read, which overwrites the limit text after
			// it was parsed.
			dataDictionary.GetDataItem(new PCHAR("CCTAFW_PROP_TRANSACTION_AMOUNT"), temp,new ULONG(0));
			float transactionamount = Float.parseFloat(temp.getString());
			
			WriteJournal(String.format("QUICKCADVPRECHECK_TRANLIMIT %s Amount %s",amountlimit,transactionamount), 401009);

			ret = 0;
			if (transactionamount > amountlimit)
				ret = 1;
		}

		// Returns 1 only when the item is exactly "1", ignoring case; any other text, including
		// empty, gives 0.
		if (stepParameter.equalsIgnoreCase(QUICKCADV_TRANREQUIRESVERIF))
		{
			PCHAR temp = new PCHAR(3000);
			dataDictionary.GetDataItem(new PCHAR("ASAIQUICKCA_TRANREQUIRESVERIF"), temp,new ULONG(0));
			WriteJournal(String.format("QUICKCATRANREQUIRESVERIF Property Value -%s-", temp.getString()), 401009);

			ret = 0;
			if (temp.getString().equalsIgnoreCase("1"))
				ret = 1;
		}
		
		if (stepParameter.equalsIgnoreCase(POSTCASHDADVANCE)){
			ret = PostRegularCashAdvance();
		}
		
		if (stepParameter.equalsIgnoreCase(POSTQUICKCADVANCE)){
			ret = PostQuickCashAdvance();
		}
		
		// Refreshes the ticket limit from the back office before the framework initializes the
		// ticket transaction.
		if (stepParameter.equalsIgnoreCase(INITIALIZEPOSTICKETTRANSACTIONCOMMAND)){
			POSTicketLimit();
			ret = cashAdv.InitializePOSTicketPurchaseTransaction();
		}

		// Unlike CAISENABLED, here 1 means enabled and 0 means disabled or failed lookup.
		if (stepParameter.equalsIgnoreCase(POSTICKETISENABLED)) {
			ret = 0;
			boolean state = POSTicketIsEnabled();
			if (state)
				ret = 1;
		}
		
		// The return value is the LogPOSTicket result; the ticket is then posted in either case,
		// denied when that result is error, refused or cancelled. The posting result is only
		// journaled.
		if (stepParameter.equalsIgnoreCase(LOGPOSTICKETCOMMAND)){

			try {
				ret = cashAdv.LogPOSTicket();
				WriteJournal(String.format("LogPOSTicket return %s",ret), 401010);
			} catch (Exception ex){
				WriteJournal(String.format("Exception LogPOSTicket return %s",ex.getMessage()), 401010);
				// A throwing log call is treated as TRANRESULT_ERROR, so the posting below is made
				// as denied.
				ret = cashAdv.TRANRESULT_ERROR;
			}

			try {
				boolean reject = (ret == cashAdv.TRANRESULT_ERROR || ret == cashAdv.TRANRESULT_REFUSED || ret == cashAdv.TRANRESULT_CANCELLED );
				int posting_ret = PostPOSTicket(!reject);
				WriteJournal(String.format("PostPOSTicket return %s",posting_ret), 401010);
			} catch (Exception ex){
				WriteJournal(String.format("Exception PostPOSTicket return %s",ex.getMessage()), 401010);
			}

		}
		
		// Same sequence as LOGPOSTICKETCOMMAND, but it posts through PostPartialPOSTicket, which
		// marks the ticket as partially dispensed.
		if (stepParameter.equalsIgnoreCase(LOGPOSTICKET_PARTIALCOMMAND)){

			try {
				ret = cashAdv.LogPOSTicket();
				WriteJournal(String.format("LogPOSTicket return %s",ret), 401010);
			} catch (Exception ex){
				WriteJournal(String.format("Exception LogPOSTicket return %s",ex.getMessage()), 401010);
				ret = cashAdv.TRANRESULT_ERROR;
			}

			try {
				boolean reject = (ret == cashAdv.TRANRESULT_ERROR || ret == cashAdv.TRANRESULT_REFUSED || ret == cashAdv.TRANRESULT_CANCELLED );
				int posting_ret = PostPartialPOSTicket(!reject);
				WriteJournal(String.format("PostPOSTicket return %s",posting_ret), 401010);
			} catch (Exception ex){
				WriteJournal(String.format("Exception PostPOSTicket return %s",ex.getMessage()), 401010);
			}

		}

		// Only logs, and stores the result for POSTQUICKPOSDEBITCOMMAND; on success ret stays 0,
		// and only a thrown exception returns TRANRESULT_ERROR.
		if (stepParameter.equalsIgnoreCase(LOGQUICKPOSDEBITCOMMAND)){

			try {
				LogQuickPOSDebit_return = cashAdv.LogQuickPOSDebit();
				WriteJournal(String.format("LogQuickPOSDebit return %s",LogQuickPOSDebit_return), 401011);
			} catch (Exception ex){
				WriteJournal(String.format("Exception LogQuickPOSDebit return %s",ex.getMessage()), 401011);
				ret = LogQuickPOSDebit_return = cashAdv.TRANRESULT_ERROR;
			}

		}
		
		// Decides approval from the stored log result rather than from a new call; the field keeps
		// its default 0 until a log command runs on this instance.
		if (stepParameter.equalsIgnoreCase(POSTQUICKPOSDEBITCOMMAND)){

			try {
				boolean reject = (LogQuickPOSDebit_return == cashAdv.TRANRESULT_ERROR || LogQuickPOSDebit_return == cashAdv.TRANRESULT_REFUSED || LogQuickPOSDebit_return == cashAdv.TRANRESULT_CANCELLED );
				int posting_ret = PostQuickPOSDebit(!reject);
				WriteJournal(String.format("PostPOSTicket return %s",posting_ret), 401010);
			} catch (Exception ex){
				WriteJournal(String.format("Exception PostPOSTicket return %s",ex.getMessage()), 401010);
			}

		}
		
		// Returns 0 when quick POS debit is enabled and the stored total is within the limit,
		// otherwise 1.
		if (stepParameter.equalsIgnoreCase( QUICKPOSDEBITISOKCOMMAND))
		{
			ret = QuickPOSDebitIsEnabledAndLimit();
		}
		
		if (stepParameter.equalsIgnoreCase(PRINTPOSTICKET)){
			ret = prtFw.PrintPOSTicket(); 
		}

		WriteJournal(String.format("Returning on %s -%s-",stepParameter,ret),401009);
		return ret;
	}

	/**
	 * Posts the stored transaction, authorized when its ErrorCode is 0 and denied otherwise. It
	 * returns 1 only when reading or deserializing throws, since PostTransaction catches its own
	 * exceptions.
	 */
	private int PostRegularCashAdvance() {

		int ret = 0; //Regular Cash Advance
		
		try {

			PCHAR json = new PCHAR(3000);
			dataDictionary.GetDataItem(new PCHAR("ASAICASHADV_TRANSACTION"), json, new ULONG(0));
			WriteJournal(String.format("PostRegularCashAdvance Transaction to POST %s", json),401000);
			

			// A null result from deserialization makes the ErrorCode read throw, which is caught
			// below and gives 1.
			CATransaction transaction =  (CATransaction) Translator.DeserializeJSON(json.getString(), CATransaction.class);
			if (transaction.ErrorCode == 0){
				
			PostTransaction(transaction, true,false,IsChainedTransaction());
			
			}
				else{
				PostTransaction(transaction, false,false,IsChainedTransaction());
				}			

		
		} catch (Exception e) {
			WriteJournal(String.format("PostRegularCashAdvance Exception %s", e.getMessage()),401000);
			ret = 1;
		}

		return ret;
	}
	
	/**
	 * Relabels the stored transaction as a quick advance before posting it, then sends it to
	 * dispute journaling. Exceptions are only journaled, so the return is retCode, reset here to
	 * RC_SUCCESS unless an event changes it meanwhile.
	 */
	private int PostQuickCashAdvance(){

		//Quick Cash Advance
		
		retCode = RC_SUCCESS;
		
		try {
			
			PCHAR json = new PCHAR(3000);
			dataDictionary.GetDataItem(new PCHAR("ASAICASHADV_TRANSACTION"), json, new ULONG(0));
			WriteJournal(String.format("PostQuickAdvance Transaction to POST %s", json),401000);

			CATransaction transaction =  (CATransaction) Translator.DeserializeJSON(json.getString(), CATransaction.class);
			
			// For a credit, the order id becomes the host sequence number; the debit test that
			// follows no longer matches, because TrnType was already changed to QuickCACredit.
			if (transaction.TrnType == TransactionType.Credit.GetValue()){
				WriteJournal(String.format("PostQuickAdvance POS Crebit OrderID %s",transaction.OrderId),401000);
				transaction.TrnType = TransactionType.QuickCACredit.GetValue();
				transaction.HostSeqNumber = transaction.OrderId;
				WriteJournal(String.format("PostQuickAdvance Credit HostSeqNumber %s", transaction.HostSeqNumber),401000);
			}

			if (transaction.TrnType == TransactionType.Debit.GetValue()){
				transaction.TrnType = TransactionType.QuickCADebit.GetValue();
				WriteJournal(String.format("PostQuickAdvance Debit HostSeqNumber %s", transaction.HostSeqNumber),401000);
			}
			
			if (transaction.ErrorCode == 0){
				
			PostTransaction(transaction, true,false,IsChainedTransaction());
			
			}
				else{
				PostTransaction(transaction, false,false,IsChainedTransaction());
				}			
				// Dispute journaling runs after posting, whether the posting was authorized or
				// denied.
				ASAIDisputeJournaling dj = new ASAIDisputeJournaling();
				dj.SendQuickCATransaction(transaction,"ASAICashAdvanceStep",401000);

		
		} catch (Exception e) {
			WriteJournal(String.format("PostQuickAdvance Exception %s", e.getMessage()),401000);
		}

		return retCode;
	}
	
	/**
	 * Posts a complete ticket purchase: when not authorized, ErrorCode is set to -1 on the copy
	 * being posted and the record is marked denied.
	 */
	private int PostPOSTicket(boolean auth){

		retCode = RC_SUCCESS;
		
		try {
			
			
			PCHAR json = new PCHAR(3000);
			dataDictionary.GetDataItem(new PCHAR("ASAICASHADV_TRANSACTION"), json, new ULONG(0));
			WriteJournal(String.format("PostPOSTicket Transaction to POST %s", json),401010);

			CATransaction transaction =  (CATransaction) Translator.DeserializeJSON(json.getString(), CATransaction.class);
			
			
			if (auth)
				PostTransaction(transaction, true,false,IsChainedTransaction());
			else
			{
				transaction.ErrorCode = -1;
				PostTransaction(transaction, false,false,IsChainedTransaction());
			}
				
			ASAIDisputeJournaling dj = new ASAIDisputeJournaling();
			dj.SendQuickCATransaction(transaction,"ASAICashAdvanceStep",401010);

		
		} catch (Exception e) {
			WriteJournal(String.format("PostQuickAdvance Exception %s", e.getMessage()),401010);
		}

		return retCode;
	}

	/**
	 * Passes partial as true, so a POSTicketPurchase or QuickPOSDebit record gets
	 * PartialDispensing status whether or not auth is true.
	 */
	private int PostPartialPOSTicket(boolean auth){

		retCode = RC_SUCCESS;
		
		try {
			
			
			PCHAR json = new PCHAR(3000);
			dataDictionary.GetDataItem(new PCHAR("ASAICASHADV_TRANSACTION"), json, new ULONG(0));
			WriteJournal(String.format("PostPOSTicket Transaction to POST %s", json),401010);

			CATransaction transaction =  (CATransaction) Translator.DeserializeJSON(json.getString(), CATransaction.class);
			
			
			if (auth)
				PostTransaction(transaction, true,true,IsChainedTransaction());
			else
			{
				transaction.ErrorCode = -1;
				PostTransaction(transaction, false,true,IsChainedTransaction());
			}
				
			ASAIDisputeJournaling dj = new ASAIDisputeJournaling();
			dj.SendQuickCATransaction(transaction,"ASAICashAdvanceStep",401010);

		
		} catch (Exception e) {
			WriteJournal(String.format("PostQuickAdvance Exception %s", e.getMessage()),401010);
		}

		return retCode;
	}
	
	
	/**
	 * When authorized, the partial flag is chosen by exact float equality of Total and
	 * TotalDispensed; for example Total 40 with 20 dispensed posts as partial, while 40 with 40
	 * posts as complete.
	 */
	private int PostQuickPOSDebit(boolean auth){

		retCode = RC_SUCCESS;
		
		try {
			
			
			PCHAR json = new PCHAR(3000);
			dataDictionary.GetDataItem(new PCHAR("ASAICASHADV_TRANSACTION"), json, new ULONG(0));
			WriteJournal(String.format("PostQuickPOSDebit Transaction to POST %s", json),401011);

			CATransaction transaction =  (CATransaction) Translator.DeserializeJSON(json.getString(), CATransaction.class);
			
			
			if (auth)
			{
				if (transaction.Total == transaction.TotalDispensed())
					PostTransaction(transaction, true,false,IsChainedTransaction());
				else
					PostTransaction(transaction, true,true,IsChainedTransaction());
			}
			else
			{
				transaction.ErrorCode = -1;
				PostTransaction(transaction, false,false,IsChainedTransaction());
			}
				
			ASAIDisputeJournaling dj = new ASAIDisputeJournaling();
			dj.SendQuickCATransaction(transaction,"ASAICashAdvanceStep",401011);

		
		} catch (Exception e) {
			WriteJournal(String.format("PostQuickPOSDebit Exception %s", e.getMessage()),401011);
		}

		return retCode;
	}
	
	
	
	/**
	 * Prefixing "0" makes an empty item parse to 0 and "1" parse as "01" to 1; non-numeric text
	 * throws NumberFormatException out of process.
	 */
	private int IsEligible(){
		
		PCHAR data = new PCHAR(3000);
		dataDictionary.GetDataItem(new PCHAR("ASAIQUICKCA_ELIGIBLE"), data,new ULONG(0));
		String eligible = "0" + data.getString();
		
		return Integer.parseInt(eligible);
		
	}

	
	/**
	 * Enabled only when CAFunction equals TRUE, ignoring case. GetLOParameter returns "" on a
	 * missing value or failed lookup, which gives false; ret stays true only if this method itself
	 * throws.
	 */
	private boolean CAIsEnabled(){
		boolean ret = true;

		try {
			
			String valueOfCAFunction = GetLOParameter("CAFunction");

			valueOfCAFunction = valueOfCAFunction.toUpperCase();
			ret = valueOfCAFunction.equalsIgnoreCase("TRUE");
		} catch (Exception e) {
			trc.traceEntry(251,
					"ASAICashAdvanceStep - CAIsEnabled Exceptions" + e.getMessage());
		}

		return ret;

	}
	
	/**
	 * Stores the limit text as received, an empty string when the lookup failed, and journals the
	 * SetDataItem return code.
	 */
	private void POSTicketLimit(){
		try {
			String limit = GetLOParameter("POSTicketLimit");
			short ret = dataDictionary.SetDataItem(PROPERTY_ASAI_POSTICKET_LIMIT,limit);
			WriteJournal("POSTicket Limit  " + limit + ":" + ret, 401010);
		}catch (Exception e) {
			WriteJournal("CashAdvanceStep Exception" + e.toString(), 401010);
		}

	}
	
	/**
	 * Asks ASAILOFW to load the POSTicketEnabled kiosk parameter, then reads
	 * Result.POSTicketEnabled from the JSON. Only "true" in any case enables the ticket, and a
	 * non-empty value also refreshes the limit. A missing key or bad JSON throws and gives false.
	 */
	private boolean POSTicketIsEnabled(){
	
		boolean enabled = false;

		try {
			ASAILOFW loParam = new ASAILOFW();
			loParam.GetKioskParameters("POSTicketEnabled");

			PCHAR json = new PCHAR(9000);
			dataDictionary.GetDataItem(new PCHAR("ASAILOFW_KIOSKPARAMETERS"), json,new ULONG(0));

			JsonElement jelement = new JsonParser().parse(json.toString());
			JsonObject jobject =  jelement.getAsJsonObject();

			jobject = jobject.getAsJsonObject("Result");

			String elem = jobject.get("POSTicketEnabled").getAsString();
			WriteJournal(String.format("POSTicketIsEnabled %s",elem), 401010);
			
			if (elem.isEmpty())
				enabled=false;
			else
				{
				enabled = Boolean.parseBoolean(elem);
				POSTicketLimit();
				}
					

		}catch (Exception ex){
			WriteJournal("ASAICashAdvanceStep - POSTicketIsEnabled Exceptions" + ex.getMessage(), 401010);
			enabled = false;
		}

		return enabled;

	}

	/**
	 * Returns 0 only when QuickPOSDebitEnabled parses as true and the stored transaction Total is
	 * at most QuickPOSDebitLimit; with a limit of 100, a total of 100 gives 0 and 100.5 gives 1.
	 * Any exception, such as an empty limit, gives 1.
	 */
	private int QuickPOSDebitIsEnabledAndLimit(){
		
		int ret = 1;
		
		try {
			ASAILOFW loParam = new ASAILOFW();
			loParam.GetKioskParameters("QuickPOSDebitEnabled");

			PCHAR json = new PCHAR(9000);
			dataDictionary.GetDataItem(new PCHAR("ASAILOFW_KIOSKPARAMETERS"), json,new ULONG(0));

			JsonElement jelement = new JsonParser().parse(json.toString());
			JsonObject jobject =  jelement.getAsJsonObject();

			jobject = jobject.getAsJsonObject("Result");

			String elem = jobject.get("QuickPOSDebitEnabled").getAsString();
			WriteJournal(String.format("QuickPOSDebitEnabled %s",elem), 401011);
			
			if (elem.isEmpty())
				ret=1;
			else
			{
				boolean enabled = Boolean.parseBoolean(elem);
				
				if (enabled){
					String valueOfQuickPOSDebitLimit = GetLOParameter("QuickPOSDebitLimit");
					float limit = Float.parseFloat(valueOfQuickPOSDebitLimit);
					WriteJournal(String.format("QuickPOSDebit LImit %s",limit), 401011);
					// Reuses the 9000-character buffer, so the kiosk parameter JSON is overwritten
					// by the transaction JSON.
					dataDictionary.GetDataItem(new PCHAR("ASAICASHADV_TRANSACTION"), json, new ULONG(0));
					WriteJournal(String.format("QuickPOSDebit Transaction %s", json),401011);
					CATransaction transaction =  (CATransaction) Translator.DeserializeJSON(json.getString(), CATransaction.class);
					if (transaction.Total <= limit)
						ret = 0;
				}
				else
					ret = 1;
			}
		}catch (Exception ex){
			WriteJournal("ASAICashAdvanceStep - QuickPOSDebitIsEnabledAndLimit Exceptions" + ex.getMessage(), 401011);
			ret = 1;
		}
		
		
		return ret;
	}
	
	/**
	 * Asks ASAILOFW to load one back-office parameter into ASAILOFW_BOSERVERPARAMETERS, then
	 * returns Result.ParameterValue from that JSON. Any exception, such as a missing field or bad
	 * JSON, is traced and yields "".
	 */
	private String GetLOParameter(String parameter){

		String value = "";
		
		try {
			trc.traceEntry(251,"ASAICashAdvanceStep - GetLOParameter " + parameter);

			ASAILOFW lo = new ASAILOFW();
			lo.GetBOServerParameters(parameter);
			PCHAR json = new PCHAR(3000);
			dataDictionary.GetDataItem(new PCHAR("ASAILOFW_BOSERVERPARAMETERS"), json,new ULONG(0));

			JsonElement jelement = new JsonParser().parse(json.toString());
			JsonObject  jobject =  jelement.getAsJsonObject();

			jobject = jobject.getAsJsonObject("Result");
			value = jobject.get("ParameterValue").getAsString();

		}catch (Exception e) {
			trc.traceEntry(251,
					"ASAICashAdvanceStep - GetLOParameter Exceptions" + e.getMessage());
		}

		return value;

	}

	/**
	 * Reads the lesser-amount item; "1" or "2" means chained, anything else, including empty,
	 * means not chained. Both the raw value and the decision are journaled.
	 */
	private boolean IsChainedTransaction(){
		boolean ret = false;
		
		PCHAR buffer = new PCHAR(500);
		dataDictionary.GetDataItem(new PCHAR(ASAICASHADV_PROP_LESSERAMOUNT), buffer, new ULONG(0));
		String value = buffer.getString();
		WriteJournal(String.format("Transaction is chained -%s-",value),401010);
		if (value.equalsIgnoreCase("1")  || value.equalsIgnoreCase("2"))
			ret = true;
		
		
		WriteJournal(String.format("Transaction is chained -%s-",ret),401010);

		return ret;
	}
	
	/**
	 * Builds a PostData record from the transaction, serializes it to JSON in ASAILOFW_POSTDATA
	 * and triggers the ASAILOFW posting. A null transaction is only traced, and all exceptions are
	 * caught and traced, so callers never see a posting failure.
	 */
	public void PostTransaction(CATransaction transaction, boolean auth, boolean partial,boolean chained) {
		
		ASAILOFW loPosting = new ASAILOFW();
		PostData catransaction = new PostData();
		ContractOperationTypes operationtypes = new ContractOperationTypes();
		ContractAccountTypes accounttypes = new ContractAccountTypes();
		ContractStatus cstatus = new ContractStatus();
		ContractTransactionTypes trnTypes = new ContractTransactionTypes();
		
		try {

			if (transaction != null) {
				
				catransaction.seqNumber = transaction.LocalSeqNumber;
				catransaction.Operation = catransaction.new OperationInfo();
				catransaction.Operation.SequenceNumber = catransaction.seqNumber;
				catransaction.Operation.Amount = transaction.Total;
				catransaction.Operation.BillDespensed = transaction.TotalDispensed();
				// Keeps the last four PAN characters; a null or shorter PAN throws here and the
				// whole posting is skipped through the catch below.
				catransaction.Operation.CardNumber = transaction.PAN.substring(transaction.PAN.length() - 4);
				// Provisional status; each transaction-type branch below overwrites it, and a type
				// matching no branch keeps this value with no transaction type set.
				catransaction.Operation.Status = auth ? cstatus.Status_PartialDispensing : cstatus.Status_Denied;
				catransaction.Operation.HostIP = "";
				// Chaining is signalled only by putting CHAINED in the HostIP field; otherwise it
				// stays empty.
				if (chained)
					catransaction.Operation.HostIP = "CHAINED";
				
				Calendar cal = Calendar.getInstance();
			    // Local time with milliseconds and the zone offset, for example a suffix such as
			    // +02:00; the same string is reused as the authorization register time.
			    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"); 
			    catransaction.Operation.RegistrationDatetime = sdf.format(cal.getTime());


				catransaction.TransactionDetail = catransaction.new TransactionDetailInfo();
				
				if (transaction.TrnType == TransactionType.Credit.GetValue()){
					catransaction.TransactionDetail.TransactionType = trnTypes.CreditCashAdvance;
					catransaction.type = operationtypes.OperationTypes_CashAdvance;
					catransaction.accountType = accounttypes.AccountTypes_CreditAccount;
					catransaction.Operation.Status = auth ? cstatus.Status_Approved : cstatus.Status_Denied;
				}

				// For quick advances an authorized posting is Completed only when Total and
				// TotalDispensed are exactly equal under Float.compare; Total 60 with 40 dispensed
				// stays PartialDispensing.
				if (transaction.TrnType == TransactionType.QuickCACredit.GetValue()){
					catransaction.TransactionDetail.TransactionType = trnTypes.QuickCACredit;
					catransaction.type = operationtypes.OperationTypes_QuickCA;
					catransaction.accountType = accounttypes.AccountTypes_CreditAccount; 
					catransaction.Operation.Status = auth ? cstatus.Status_PartialDispensing : cstatus.Status_Denied;
					if (auth){
						WriteJournal("Analyzing final Status Transaction:Comparing in Posting Total vs Dispensed  " + transaction.Total + ":" + transaction.TotalDispensed(),401000);
						if (Float.compare(transaction.Total,transaction.TotalDispensed()) == 0)
							catransaction.Operation.Status = cstatus.Status_Completed;
						WriteJournal("Comparing in Posting Total vs Dispensed: Status  " + transaction.Total + ":" + transaction.TotalDispensed() + ":" + catransaction.Operation.Status,401000);
					}

				}

				if (transaction.TrnType == TransactionType.Debit.GetValue()){
					catransaction.TransactionDetail.TransactionType = trnTypes.DebitCashAdvance;
					catransaction.type = operationtypes.OperationTypes_CashAdvance;
					catransaction.accountType = accounttypes.AccountTypes_CheckingAccount;
					catransaction.Operation.Status = auth ? cstatus.Status_Approved : cstatus.Status_Denied;
				}

				if (transaction.TrnType == TransactionType.QuickCADebit.GetValue()){
					catransaction.TransactionDetail.TransactionType = trnTypes.QuickCADebit;
					catransaction.type = operationtypes.OperationTypes_QuickCA;
					catransaction.accountType = accounttypes.AccountTypes_CheckingAccount; 
					catransaction.Operation.Status = auth ? cstatus.Status_PartialDispensing : cstatus.Status_Denied;
					if (auth){
						WriteJournal("Analyzing final Status Transaction:Comparing in Posting Total vs Dispensed  " + transaction.Total + ":" + transaction.TotalDispensed(),401000);
						if (Float.compare(transaction.Total,transaction.TotalDispensed()) == 0)
							catransaction.Operation.Status = cstatus.Status_Completed;
						WriteJournal("Comparing in Posting Total vs Dispensed: Status  " + transaction.Total + ":" + transaction.TotalDispensed() + ":" + catransaction.Operation.Status,401000);
					}

				}
				
				if (transaction.TrnType == TransactionType.POSTicketPurchase.GetValue()) {
					catransaction.TransactionDetail.TransactionType = trnTypes.POSTicketDebit;
					catransaction.type = operationtypes.OperationTypes_POSTicketPurchase;
					catransaction.accountType = accounttypes.AccountTypes_CheckingAccount;

					// For ticket and quick POS debit types the partial flag wins over auth:
					// partial is always PartialDispensing, otherwise Completed when authorized or
					// Denied.
					if (!partial) 
						catransaction.Operation.Status = auth ? cstatus.Status_Completed : cstatus.Status_Denied;
					else
						catransaction.Operation.Status = cstatus.Status_PartialDispensing;
				}

				if (transaction.TrnType == TransactionType.QuickPOSDebit.GetValue()) {
					catransaction.TransactionDetail.TransactionType = trnTypes.QuickPOSDebit;
					catransaction.type = operationtypes.OperationTypes_QuickPOSDebit;
					catransaction.accountType = accounttypes.AccountTypes_CheckingAccount;

					if (!partial) 
						catransaction.Operation.Status = auth ? cstatus.Status_Completed : cstatus.Status_Denied;
					else
						catransaction.Operation.Status = cstatus.Status_PartialDispensing;
				}

				
				catransaction.TransactionDetail.Amount = transaction.Total;
				catransaction.TransactionDetail.ManualPay = 0.00f;
				catransaction.TransactionDetail.DispensedTotal = transaction.TotalDispensed();
				// Bill denominations are fixed at 1, 5, 10, 20, 50 and 100, and the count slots 01
				// to 06 follow that order in the switch below.
				catransaction.TransactionDetail.BillDenom_01 = 1;
				catransaction.TransactionDetail.BillDenom_02 = 5;
				catransaction.TransactionDetail.BillDenom_03 = 10; 
				catransaction.TransactionDetail.BillDenom_04 = 20;
				catransaction.TransactionDetail.BillDenom_05 = 50;
				catransaction.TransactionDetail.BillDenom_06 = 100;
				catransaction.TransactionDetail.CoinDenom_01 = 1;
				catransaction.TransactionDetail.CoinDenom_02 = 5;
				catransaction.TransactionDetail.CoinDenom_03 = 10;
				catransaction.TransactionDetail.CoinDenom_04 = 25;
				catransaction.TransactionDetail.BillCount_01 = 0;
				catransaction.TransactionDetail.BillCount_02 = 0;
				catransaction.TransactionDetail.BillCount_03 = 0;
				catransaction.TransactionDetail.BillCount_04 = 0;
				catransaction.TransactionDetail.BillCount_05 = 0;
				catransaction.TransactionDetail.BillCount_06 = 0;
				catransaction.TransactionDetail.CoinCount_01 = 0;
				catransaction.TransactionDetail.CoinCount_02 = 0;
				catransaction.TransactionDetail.CoinCount_04 = 0;
				
				// Each dispensing entry adds its note count, cast to short, to the slot of its
				// denomination. Two entries of 20 with 2 and 3 notes give BillCount_04 = 5, any
				// other denomination is ignored, and a null list leaves all counts at 0.
				if (transaction.bills != null) {
					for(Dispensing bill: transaction.bills)  {
						short notes = (short) bill.numberOfNotes;
						switch (bill.denomination) {
						case 1:
							catransaction.TransactionDetail.BillCount_01 += notes;
							break;
						case 5:
							catransaction.TransactionDetail.BillCount_02 += notes;
							break;
						case 10:
							catransaction.TransactionDetail.BillCount_03 += notes;
							break;
						case 20:
							catransaction.TransactionDetail.BillCount_04 += notes;
							break;
						case 50:
							catransaction.TransactionDetail.BillCount_05 += notes;
							break;
						case 100:
							catransaction.TransactionDetail.BillCount_06 += notes;
							break;
						}
					}
				}

				// The authorization error fields are always posted as "0", whatever the
				// transaction ErrorCode or auth flag was.
				catransaction.Authorization = catransaction.new TransactionAuthorizationInfo();
				catransaction.Authorization.AuthNumber = transaction.ApprovalCode;
				catransaction.Authorization.Fee = transaction.Fee;
				catransaction.Authorization.RegisterTime = catransaction.Operation.RegistrationDatetime;
				catransaction.Authorization.OrderId = transaction.OrderId;
				catransaction.Authorization.TransactionNumber = transaction.LocalSeqNumber;
				catransaction.Authorization.ErrorCode = "0";
				catransaction.Authorization.ErrorDescription =  "0";

				String sPosting = Translator.SerializeJSON(catransaction);
				
				// The record reaches ASAILOFW only through this data dictionary item, so it must
				// be set before PostTransaction; the journal records the SetDataItem code, not a
				// posting result.
				short ret = dataDictionary.SetDataItem("ASAILOFW_POSTDATA", sPosting);
				loPosting.PostTransaction(""); 
				WriteJournal("Posting Transaction Result  " + ret  + ":" + sPosting,401000);
				

			} else {
				trc.traceEntry(250,
						"<ASAIAtmStep.PostTransaction.Transaction is null or Empty:");
			}

		} catch (Exception ex) {
			trc.traceEntry(250,
					"<ASAIPosting. ASAILOFW_POSTDATA Error Posting Transaction, Message: '{0}'", ex);
		}
	}
	
	/**
	 * Reads the parameter "CA" plus the English upper-case weekday, for example CAMONDAY, as
	 * comma-separated HH:mm-HH:mm ranges. The transaction is blocked when now is strictly inside
	 * any range. With "08:00-10:00,22:00-23:30", 09:15 is blocked while 10:00 itself is allowed.
	 */
	private boolean CanRunTransaction(){
		boolean ret = true;
		LocalDateTime now  = LocalDateTime.now(); 
		LocalTime time_now = now.toLocalTime();
		String weekday = now.getDayOfWeek().toString(); 

		String conf = GetLOParameter("CA" + weekday);
		WriteJournal(String.format("Hours to disable CashAdvance on %s is :%s",weekday,conf),401004);
		// An empty value, including a failed lookup, leaves transactions allowed.
		if (!conf.isEmpty()){
			conf = conf.trim();
			try {
				// Only the whole string is trimmed, so a space after a comma or a time like 8:00
				// makes LocalTime.parse throw. Ranges parsed before the error still count, and the
				// later ones are skipped.
				String[] parts = conf.split(",");
				for ( String part: parts){
					String[] range = part.split("-");
					LocalTime from = LocalTime.parse(range[0]); 
					LocalTime to = LocalTime.parse(range[1]);
					// Both comparisons are strict and from must be earlier than to, so a range
					// such as 22:00-02:00 never matches.
					if (time_now.isAfter(from) && time_now.isBefore(to))
						ret = false;
				}
			}
			catch (Exception e){
				WriteJournal(String.format("Error Parsing Hours Range for Cash Advance from LO  on %s is %s %s",weekday,conf,e.getMessage()),401004);
			}

		}
		
		return ret;
	}
	
		
	/**
	 * The message travels through the ASAICASHADV_JOURNAL data dictionary item and is then written
	 * with the given id; each call overwrites the previous message text.
	 */
	private void WriteJournal(String message, int messageId) {
		dataDictionary.SetDataItem("ASAICASHADV_JOURNAL",message);
		journal.Write(messageId);

	}

}
