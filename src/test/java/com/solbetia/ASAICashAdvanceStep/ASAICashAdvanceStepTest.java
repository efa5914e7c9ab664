/*
 * Drives ASAICashAdvanceStep through its process commands and framework events, checking return
 * codes, data items and what it prints. Each test starts with the fixed items blanked in the
 * process-wide data dictionary, a servers.properties file in a fresh temp directory that the
 * stubs.servers property points at, and a new step. ASAILOFW.ServerData reads that file again on
 * every call, so a test can rewrite it with servers(...) partway through and the next command sees
 * the new host settings. Transactions go in as CATransaction JSON in ASAICASHADV_TRANSACTION, and
 * results come back through item, operation and status, which parse the ASAILOFW_POSTDATA posting.
 */
package com.solbetia.ASAICashAdvanceStep;

import static com.protopas.ASAICashAdvanceFW.ASAICashAdvanceFW.TRANRESULT_ERROR;
import static com.protopas.ASAICashAdvanceFW.ASAICashAdvanceFW.TRANRESULT_REFUSED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.asai.helpers.CATransaction;
import com.asai.helpers.CATransaction.Dispensing;
import com.asai.helpers.CATransaction.TransactionType;
import com.asai.helpers.Translator;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.protopas.CCDataDictionaryFW.CCDataDictionaryFW;
import com.protopas.util.CCTrcErrEx;
import com.protopas.util.PCHAR;
import com.protopas.util.ULONG;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the step as the console loader joins it: constructed with an IStepFramework, data items in
 * the shared data dictionary, the LO and host data in a properties file that stubs.servers names.
 */
class ASAICashAdvanceStepTest {

	/**
	 * Blanked before each test because the dictionary is one static map for the whole JVM, so a
	 * value from one test would otherwise reach the next. Several asserts rely on these being
	 * empty: for example, an empty ASAIPOSTICKET_LIMIT means no ticket limit when a transaction is
	 * initialized. Items outside this list keep whatever an earlier test stored.
	 */
	private static final String[] ITEMS = { "ASAILOFW_POSTDATA", "ASAICASHADV_TRANSACTION", "ASAICASHADV_FEE",
			"ASAICASHADV_LESSERAMOUNT", "ASAIQUICKCA_ELIGIBLE", "ASAIQUICKCA_TRANLIMIT", "ASAIQUICKCA_TRANREQUIRESVERIF",
			"CCTAFW_PROP_TRANSACTION_AMOUNT", "CCTAFW_PROP_FEE_AMOUNT", "CCHPFW_PROP_GEN_B_DATA", "ASAIPOSTICKET_LIMIT" };

	/**
	 * Every instance shares one store, so this one sees what the step and the frameworks write.
	 */
	private final CCDataDictionaryFW dataDictionary = new CCDataDictionaryFW();
	private ASAICashAdvanceStep step;

	/**
	 * JUnit makes a new directory per test, so each test's host data starts from the defaults.
	 */
	@TempDir
	Path dir;

	@BeforeEach
	void start() throws Exception {
		for (String item : ITEMS)
			dataDictionary.SetDataItem(item, "");
		// Must come before the constructor, which reads CAFunction and POSTicketLimit from this
		// file.
		servers();
		// The trace this lambda returns writes to standard error, so out() never captures it.
		step = new ASAICashAdvanceStep(() -> new CCTrcErrEx());
	}

	/** The LO and host data: the defaults, then the given lines, which override them. */
	private void servers(String... lines) throws Exception {
		Path file = dir.resolve("servers.properties");
		// Properties.load keeps the last value for a repeated key, so an appended line such as
		// DebitFee=1.05 overrides the default DebitFee=2.50.
		Files.writeString(file, "CAFunction=true\nPOSTicketLimit=200\nQuickPOSDebitLimit=100\nPOSTicketEnabled=true\n"
				+ "QuickPOSDebitEnabled=true\nCreditFee=3.00\nDebitFee=2.50\nApprovalLimit=500\n"
				+ "QuickCAEligible=1\nQuickCATranLimit=300\nQuickCARequiresVerification=1\n" + String.join("\n", lines) + "\n");
		System.setProperty("stubs.servers", file.toString());
	}

	/** Stores a transaction with PAN ...1234; bills are pairs of denomination and number of notes. */
	private void transaction(TransactionType type, float total, int errorCode, int... bills) {
		CATransaction transaction = new CATransaction();
		transaction.TrnType = type.GetValue();
		transaction.Total = total;
		transaction.ErrorCode = errorCode;
		transaction.PAN = "4111111111111234";
		transaction.LocalSeqNumber = 42;
		transaction.OrderId = "ORD42";
		transaction.bills = new ArrayList<>();
		// Reads bills two at a time; an odd count throws ArrayIndexOutOfBoundsException on bills[i
		// + 1]. For example, (20, 5) is five notes of 20, so TotalDispensed gives 100.
		for (int i = 0; i < bills.length; i += 2) {
			Dispensing bill = new Dispensing();
			bill.denomination = bills[i];
			bill.numberOfNotes = bills[i + 1];
			transaction.bills.add(bill);
		}
		// TrnType holds the enum ordinal (Credit 0, Debit 1, QuickCACredit 2, POSTicketPurchase
		// 4), which is why the asserts search the JSON for "TrnType":n.
		dataDictionary.SetDataItem("ASAICASHADV_TRANSACTION", Translator.SerializeJSON(transaction));
	}

	private String item(String name) {
		// An unset item reads back as "".
		PCHAR value = new PCHAR(9000);
		dataDictionary.GetDataItem(new PCHAR(name), value, new ULONG(0));
		return value.getString();
	}

	private JsonObject operation() {
		// Throws IllegalStateException when the item is empty or is not an object, so call this
		// only after a command that posts.
		return JsonParser.parseString(item("ASAILOFW_POSTDATA")).getAsJsonObject().getAsJsonObject("Operation");
	}

	private String status() {
		return operation().get("Status").getAsString();
	}

	/** What the step writes to standard output (journal, postings, dispute entries) while it runs. */
	private String out(Runnable run) {
		PrintStream saved = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Autoflush, so every println reaches the buffer before it is read.
		System.setOut(new PrintStream(captured, true));
		try {
			run.run();
		} finally {
			// Restored in finally, so a failing assert inside run does not leave later tests
			// printing into this buffer.
			System.setOut(saved);
		}
		return captured.toString();
	}

	@Test
	void startReadsCAFunctionAndCopiesThePOSTicketLimit() throws Exception {
		// The assert expects the text 75.50 unchanged; a value parsed to a float and printed back
		// would read 75.5.
		servers("CAFunction=false", "POSTicketLimit=75.50");
		// A second step is needed because the one from start() was built before these lines were
		// written.
		String journal = out(() -> new ASAICashAdvanceStep(() -> new CCTrcErrEx()));
		assertTrue(journal.contains("CAIsEnabled false"), journal);
		assertEquals("75.50", item("ASAIPOSTICKET_LIMIT"));
	}

	@Test
	void everyCommandIsJournaledAndAnUnknownOneReturnsZero() {
		String journal = out(() -> assertEquals(0, step.process("NOSUCHCOMMAND")));
		assertTrue(journal.contains("process: StepParameter NOSUCHCOMMAND"), journal);
		assertTrue(journal.contains("Returning on NOSUCHCOMMAND -0-"), journal);
	}

	@Test
	void cancelRaisesExitAndClearsTheCommand() {
		for (String cancel : new String[] { "PCSTEP_CANCEL_RUNNING_STEP", "CANCEL_ASYNC_STEPS" }) {
			// Both fields are preset, so the asserts show that the cancel itself clears them.
			step.exit = false;
			step.command = "QUICKCADVCOMPLETE";
			assertEquals(0, step.process(cancel));
			assertTrue(step.exit);
			assertEquals("", step.command);
		}
	}

	@Test
	void quickAdvanceEventsSetTheResultAndRaiseExit() {
		// A different sender, and ID 104 from the right sender, must leave retCode at -1 and exit
		// false.
		step.onFrmEvent("ASAIPrinterFW", 102, new byte[0]);
		step.onFrmEvent("ASAICashAdvanceFW", 104, new byte[0]);
		assertEquals(-1, step.retCode);
		assertFalse(step.exit);
		// The sender matches regardless of case, and 102 gives RC_SUCCESS.
		assertEquals(0, step.onFrmEvent("asaicashadvancefw", 102, new byte[0]));
		assertEquals(ASAICashAdvanceStep.RC_SUCCESS, step.retCode);
		assertTrue(step.exit);
		// Reset, so the next assert shows that 103 raises exit again.
		step.exit = false;
		step.onFrmEvent("ASAICashAdvanceFW", 103, new byte[0]);
		assertEquals(ASAICashAdvanceStep.RC_NOTIFICATIONFAILED, step.retCode);
		assertTrue(step.exit);
	}

	@Test
	void frameworkCommandsReturnWhatTheFrameworkAnswers() {
		// With every item empty, Gson turns "" into null, and each of these framework calls
		// answers TRANRESULT_ERROR. Initialize fails instead because parsing an empty amount
		// throws NumberFormatException. The step is expected to return that code unchanged.
		for (String command : new String[] { "INITIALIZECACREDITTRANSACTIONCOMMAND", "GETCREDITFEECOMMAND",
				"GETAUTHORIZATIONCOMMAND", "LOGTRANSACTIONCOMMAND", "PRINTRECEIPTCOMMAND", "QUICKCADVIDVERIFY",
				"QUICKADVSTATUS", "QUICKCADVCOMPLETE" })
			assertEquals(TRANRESULT_ERROR, step.process(command), command);
		// PrintPOSTicket gives 1 when no transaction is stored.
		assertEquals(1, step.process("PRINTPOSTICKETCOMMAND"));
		assertEquals(0, step.process("LOGPROPERTIESCOMMAND"));

		// Initialize parses this amount; the sequence number parses "0" plus the empty item, which
		// is 0, so only the amount has to be set.
		dataDictionary.SetDataItem("CCTAFW_PROP_TRANSACTION_AMOUNT", "80");
		assertEquals(0, step.process("INITIALIZECADEBITTRANSACTIONCOMMAND"));
		assertTrue(item("ASAICASHADV_TRANSACTION").contains("\"TrnType\":1"));
		assertEquals(0, step.process("INITIALIZECACREDITTRANSACTIONCOMMAND"));
		assertTrue(item("ASAICASHADV_TRANSACTION").contains("\"TrnType\":0"));
		// A transaction now exists, so GetFee stores "$" plus CreditFee and 0 instead of failing.
		assertEquals(0, step.process("GETCREDITFEECOMMAND"));
		assertEquals("$3.00", item("ASAICASHADV_FEE"));
		assertEquals(0, step.process("QUICKCADVPRECHECK_DEBIT"));
		assertEquals("300", item("ASAIQUICKCA_TRANLIMIT"));
		// Cleared, so the next assert shows the credit precheck writes QuickCAEligible=1 again.
		dataDictionary.SetDataItem("ASAIQUICKCA_ELIGIBLE", "");
		assertEquals(0, step.process("QUICKCADVPRECHECK_CREDIT"));
		assertEquals("1", item("ASAIQUICKCA_ELIGIBLE"));
	}

	@Test
	void cashLoopCopiesTheEntryIntoTheAmountItems() {
		// This item is not in ITEMS, so nothing resets it between tests.
		dataDictionary.SetDataItem("CCTAFW_PROP_UI_INPUT_FIELD_CONTENT_UNFORMATTED", "120.00");
		assertEquals(0, step.process("CASHLOOP"));
		for (String amount : new String[] { "CCTAFW_PROP_TRANSACTION_AMOUNT", "CCTAFW_PROP_DISPENSE_AMOUNT", "CCTAFW_PROP_NOTE_DISPENSE_AMOUNT" })
			assertEquals("120.00", item(amount), amount);
	}

	@Test
	void debitFeeIsStoredInCentsAndAFeeThatDoesNotParseChangesNothing() throws Exception {
		transaction(TransactionType.Debit, 100, 0);
		assertEquals(0, step.process("GETDEBITFEECOMMAND"));
		// DebitFee 2.50 becomes 250 cents in both items.
		assertEquals("250", item("CCTAFW_PROP_FEE_AMOUNT"));
		assertEquals("250", item("CCHPFW_PROP_GEN_B_DATA"));

		// 1.05 has no exact binary form, yet the assert expects exactly 105.
		servers("DebitFee=1.05");
		step.process("GETDEBITFEECOMMAND");
		assertEquals("105", item("CCTAFW_PROP_FEE_AMOUNT"));

		// A fee that does not parse is journaled, and both items keep the last good value, 105.
		servers("DebitFee=free");
		String journal = out(() -> step.process("GETDEBITFEECOMMAND"));
		assertTrue(journal.contains("GETDEBITFEECOMMAND Set Fee Exception"), journal);
		assertEquals("105", item("CCTAFW_PROP_FEE_AMOUNT"));
		assertEquals("105", item("CCHPFW_PROP_GEN_B_DATA"));
	}

	@Test
	void cashAdvanceIsEnabledOnlyOutsideTheBlockedRanges() throws Exception {
		// The defaults have no CA<day> ranges and CAFunction=true, which gives 0.
		assertEquals(0, step.process("CAISENABLED"));
		String[] days = { "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY" };
		String[] blocked = new String[days.length];
		String[] unparsed = new String[days.length];
		for (int i = 0; i < days.length; i++) {
			// Each range covers the whole day, so the result does not depend on when the test
			// runs. The trailing noon does not parse, and the expected 1 shows the good range
			// still blocks.
			blocked[i] = "CA" + days[i] + "=00:00-23:59:59,noon";
			// The same ranges with the unparsable one first; the expected 0 shows that the
			// full-day range then no longer blocks.
			unparsed[i] = "CA" + days[i] + "=noon-night,00:00-23:59:59";
		}
		servers(blocked);
		assertEquals(1, step.process("CAISENABLED"));
		servers(unparsed);
		assertEquals(0, step.process("CAISENABLED"));
		// Upper-case FALSE still disables the function, giving 2. Rewriting the file also drops
		// the day ranges.
		servers("CAFunction=FALSE");
		assertEquals(2, step.process("CAISENABLED"));
	}

	@Test
	void quickAdvanceRulesReadTheirItems() {
		assertEquals(0, step.process("ISELIGIBLE"));
		dataDictionary.SetDataItem("ASAIQUICKCA_ELIGIBLE", "1");
		assertEquals(1, step.process("ISELIGIBLE"));

		dataDictionary.SetDataItem("ASAIQUICKCA_TRANLIMIT", "300");
		dataDictionary.SetDataItem("CCTAFW_PROP_TRANSACTION_AMOUNT", "300");
		// An amount equal to the limit (300 against 300) passes with 0; 300.01 is over it and
		// gives 1.
		assertEquals(0, step.process("QUICKCADVPRECHECK_TRANLIMIT"));
		dataDictionary.SetDataItem("CCTAFW_PROP_TRANSACTION_AMOUNT", "300.01");
		assertEquals(1, step.process("QUICKCADVPRECHECK_TRANLIMIT"));

		assertEquals(0, step.process("QUICKCADV_TRANREQUIRESVERIF"));
		dataDictionary.SetDataItem("ASAIQUICKCA_TRANREQUIRESVERIF", "1");
		assertEquals(1, step.process("QUICKCADV_TRANREQUIRESVERIF"));
	}

	@Test
	void regularCashAdvanceIsPostedApprovedOrDenied() {
		// The pairs are one note each of 1, 5, 10, 20, 50 and 100, then three notes of 2. That
		// seventh pair has no BillCount slot, and the six slots asserted below must each read 1.
		transaction(TransactionType.Credit, 186, 0, 1, 1, 5, 1, 10, 1, 20, 1, 50, 1, 100, 1, 2, 3);
		assertEquals(0, step.process("POSTCASHDVANCE"));
		JsonObject posting = JsonParser.parseString(item("ASAILOFW_POSTDATA")).getAsJsonObject();
		assertEquals("Approved", status());
		// Only the last four digits of the PAN 4111111111111234 are posted.
		assertEquals("1234", operation().get("CardNumber").getAsString());
		assertEquals("", operation().get("HostIP").getAsString());
		assertEquals("CreditCashAdvance", posting.getAsJsonObject("TransactionDetail").get("TransactionType").getAsString());
		for (int slot = 1; slot <= 6; slot++)
			assertEquals(1, posting.getAsJsonObject("TransactionDetail").get("BillCount_0" + slot).getAsInt());

		// ErrorCode 51 is what Authorize stores on a refusal. The test expects Denied here, and
		// HostIP CHAINED with ASAICASHADV_LESSERAMOUNT at 2.
		transaction(TransactionType.Debit, 186, 51);
		dataDictionary.SetDataItem("ASAICASHADV_LESSERAMOUNT", "2");
		assertEquals(0, step.process("POSTCASHDVANCE"));
		assertEquals("Denied", status());
		assertEquals("CHAINED", operation().get("HostIP").getAsString());

		// With no transaction stored, the command returns 1.
		dataDictionary.SetDataItem("ASAICASHADV_TRANSACTION", "");
		assertEquals(1, step.process("POSTCASHDVANCE"));
	}

	@Test
	void quickCashAdvanceIsCompletedOnlyWhenAllWasDispensed() {
		// Five notes of 20 make 100, equal to the Total, so the posting reads Completed.
		transaction(TransactionType.Credit, 100, 0, 20, 5);
		String out = out(() -> assertEquals(0, step.process("POSTQUICKCADVANCE")));
		assertEquals("Completed", status());
		assertTrue(out.contains("DISPUTE 401000 ASAICashAdvanceStep"), out);
		// The dispute entry carries QuickCACredit (2), not the stored Credit (0), and its
		// HostSeqNumber comes from the OrderId.
		assertTrue(out.contains("\"TrnType\":" + TransactionType.QuickCACredit.GetValue()), out);
		assertTrue(out.contains("\"HostSeqNumber\":\"ORD42\""), out);

		// Four notes dispense 80 of 100, so the posting reads PartialDispensing.
		transaction(TransactionType.Debit, 100, 0, 20, 4);
		step.process("POSTQUICKCADVANCE");
		assertEquals("PartialDispensing", status());

		// Everything is dispensed, but ErrorCode 51 still makes the posting Denied.
		transaction(TransactionType.Debit, 100, 51, 20, 5);
		step.process("POSTQUICKCADVANCE");
		assertEquals("Denied", status());
	}

	@Test
	void posTicketIsInitializedAgainstTheFreshLimitAndEnabledByTheKiosk() throws Exception {
		servers("POSTicketLimit=50");
		dataDictionary.SetDataItem("CCTAFW_PROP_TRANSACTION_AMOUNT", "80");
		// 80 is over the new limit of 50, so InitializePOSTicketPurchaseTransaction refuses. The
		// item then reads 50 rather than the 200 copied at construction, so the limit is read
		// again first.
		assertEquals(TRANRESULT_REFUSED, step.process("INITIALIZEPOSTICKETTRANSACTION"));
		assertEquals("50", item("ASAIPOSTICKET_LIMIT"));
		// Even when refused, the transaction stays stored as POSTicketPurchase.
		assertTrue(item("ASAICASHADV_TRANSACTION").contains("\"TrnType\":" + TransactionType.POSTicketPurchase.GetValue()));

		assertEquals(1, step.process("POSTICKETISENABLED"));
		servers("POSTicketEnabled=yes");
		// The default POSTicketEnabled=true gives 1, and "yes" is not taken as enabled.
		assertEquals(0, step.process("POSTICKETISENABLED"));
	}

	@Test
	void posTicketIsLoggedThenPostedCompletedDeniedOrPartial() throws Exception {
		// A Total of 80 is within ApprovalLimit 500, so Authorize approves and the posting reads
		// Completed.
		transaction(TransactionType.POSTicketPurchase, 80, 0);
		assertEquals(0, step.process("LOGPOSTICKETCOMMAND"));
		assertEquals("Completed", status());

		assertEquals(0, step.process("LOGPOSTICKET_PARTIALCOMMAND"));
		assertEquals("PartialDispensing", status());

		// 80 is over 10, so Authorize stores ErrorCode 51, and the step returns TRANRESULT_REFUSED
		// with a Denied posting.
		servers("ApprovalLimit=10");
		assertEquals(TRANRESULT_REFUSED, step.process("LOGPOSTICKETCOMMAND"));
		assertEquals("Denied", status());
	}

	@Test
	void quickPOSDebitIsPostedByTheKeptLogResultAndTheDispensedTotal() throws Exception {
		transaction(TransactionType.QuickPOSDebit, 100, 0, 20, 5);
		assertEquals(0, step.process("LOGQUICKPOSDEBITCOMMAND"));
		// 100 is within 500, and 20 times 5 is 100, so the posting reads Completed.
		assertEquals(0, step.process("POSTQUICKPOSDEBITCOMMAND"));
		assertEquals("Completed", status());

		transaction(TransactionType.QuickPOSDebit, 100, 0, 20, 4);
		step.process("POSTQUICKPOSDEBITCOMMAND");
		assertEquals("PartialDispensing", status());

		// The log is refused under a limit of 10. The defaults are then restored and a fully
		// dispensed transaction with ErrorCode 0 is stored, so Denied shows the post uses the log
		// result kept by the step.
		servers("ApprovalLimit=10");
		step.process("LOGQUICKPOSDEBITCOMMAND");
		servers();
		transaction(TransactionType.QuickPOSDebit, 100, 0, 20, 5);
		step.process("POSTQUICKPOSDEBITCOMMAND");
		assertEquals("Denied", status());

		assertEquals(0, step.process("LOGQUICKPOSDEBITCOMMAND"));
		// Float.parseFloat throws on "not set" inside Authorize, and the step answers
		// TRANRESULT_ERROR; the post after it is expected to be Denied.
		servers("ApprovalLimit=not set");
		assertEquals(TRANRESULT_ERROR, step.process("LOGQUICKPOSDEBITCOMMAND"));
		step.process("POSTQUICKPOSDEBITCOMMAND");
		assertEquals("Denied", status());
	}

	@Test
	void quickPOSDebitIsOKWhenEnabledAndWithinTheLimit() throws Exception {
		transaction(TransactionType.QuickPOSDebit, 100, 0);
		// 100 equals QuickPOSDebitLimit, so it passes with 0; 100.01 is over it and gives 1.
		assertEquals(0, step.process("QUICKPOSDEBITISOK"));
		transaction(TransactionType.QuickPOSDebit, 100.01f, 0);
		assertEquals(1, step.process("QUICKPOSDEBITISOK"));
		// POSTicketEnabled stays true, so only the quick debit switch changes, and it refuses even
		// 50.
		servers("QuickPOSDebitEnabled=false", "POSTicketEnabled=true");
		transaction(TransactionType.QuickPOSDebit, 50, 0);
		assertEquals(1, step.process("QUICKPOSDEBITISOK"));
	}
}
