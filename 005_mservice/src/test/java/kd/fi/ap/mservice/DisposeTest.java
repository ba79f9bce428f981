/*
 * Calls the dispose services through the host and reads AP-001 back after the calls to compare its
 * locked and unlocked amounts. Most tests add steps to the shared "dispose" scenario, where result
 * index 1 is the first added step. Two tests build their own scenario from AP_001 to add payments,
 * links or settle records. The helpers format one service step each as JSON, with the service's
 * argument itself a JSON string, so a test reads as a list of steps joined with STORED. Each
 * locked and unlocked pair adds up to its row's total: 100 + 200 = 300 and 100 + 400 = 500.
 */
package kd.fi.ap.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.arapcommon.vo.Result;

/**
 * apDisposer, apDisposeApi and disposeValidateApi on payable AP-001 of a material-settled org: row
 * 11 of 300 with 100 locked, one plan row of 500 with 100 locked; payment FK-002 row 31 (100) is
 * linked to row 11.
 */
class DisposeTest {

    /**
     * Placed after a service step, so the next result shows AP-001 as stored.
     */
    private static final String STORED = "{\"stored\": \"ap_finapbill\"}";

    /** The start of a scenario of its own with AP-001 alone, for payments that dispose.json cannot give. */
    private static final String AP_001 = """
            {"user": 1, "org": 100,
             "data": {"bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "bos_appparameter": [{"appid": "+HKZHSKFXOX", "org": 100, "name": "ap_003", "value": 1}],
               "ap_finapbill": [{"id": 1, "billno": "AP-001", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "pricetaxtotal": 500,
                 "detailentry": [{"id": 11, "e_pricetaxtotal": 300, "lockedamt": 100, "unlockamt": 200}],
                 "planentity": [{"id": 21, "planpricetax": 500, "planlockedamt": 100, "unplanlockamt": 400}]}],
        """;

    /** "locked/unlocked" of row 11 and of the plan row of AP-001, as a stored step printed them. */
    private static String locks(Object stored) {
        // Takes the first bill, its first detail row and its first plan row, which for AP-001 are
        // row 11 and plan row 21.
        Map<?, ?> bill = (Map<?, ?>) ((List<?>) stored).get(0);
        Map<?, ?> row = (Map<?, ?>) ((List<?>) bill.get("detailentry")).get(0);
        Map<?, ?> plan = (Map<?, ?>) ((List<?>) bill.get("planentity")).get(0);
        return row.get("lockedamt") + "/" + row.get("unlockamt") + " " + plan.get("planlockedamt") + "/"
            + plan.get("unplanlockamt");
    }

    /**
     * The doubled backslashes leave \" inside the JSON text, so the single argument arrives as one
     * JSON string holding an array with one disposal.
     */
    private static String validate(String sourceType, long sourceId, long entryId, int amount) {
        return """
            {"service": "disposeValidateApi", "method": "validate", "args":
             ["[{\\"sourceType\\":\\"%s\\",\\"sourceId\\":%d,\\"sourceEntryId\\":%d,\\"entryRefundAmt\\":%d}]"]}
            """.formatted(sourceType, sourceId, entryId, amount);
    }

    /**
     * The payment row is always 31, the row linked to row 11; only the payment id and amount vary.
     */
    private static String disposeLockAmt(long payBillId, int amount) {
        return """
            {"service": "apDisposeApi", "method": "disposeLockAmt", "args":
             ["[{\\"id\\":%d,\\"payEntryInfos\\":[{\\"entryId\\":31,\\"entryRefundAmt\\":%d}]}]"]}
            """.formatted(payBillId, amount);
    }

    /**
     * "$new" builds an unsaved cas_paybill whose row 31 names its source bill and payable amount;
     * the last argument is the status passed to dispose.
     */
    private static String dispose(long payBillId, long sourceId, int amount, String status) {
        return """
            {"service": "apDisposer", "method": "dispose", "args": [{"$new": "cas_paybill", "id": %d,
             "sourcebilltype": "ap_finapbill", "entry": [{"id": 31, "e_sourcebillid": %d, "e_payableamt": %d}]}, "%s"]}
            """.formatted(payBillId, sourceId, amount, status);
    }

    @Test
    void disposerLocksTheEditedDifferenceAndGivesTheSavedAmountBackOnDelete() {
        // Six added steps: dispose as B, stored, dispose as A, stored, dispose4Delete on payment
        // 2, stored. The stored results are at 2, 4 and 6.
        List<Map<String, Object>> results = Scenarios.run("dispose", "[" + dispose(2, 1, 150, "B") + "," + STORED
            + "," + dispose(2, 1, 150, "A") + "," + STORED + ","
            + "{\"service\": \"apDisposer\", \"method\": \"dispose4Delete\","
            + " \"args\": [{\"$ref\": \"cas_paybill\", \"id\": 2}]}," + STORED + "]");
        // A submitted bill is left alone; a saved one edited from 100 to 150 locks 50 more; deleting
        // it gives back the 100 it holds as saved.
        assertEquals("100/200 100/400", locks(Scenarios.result(results, 2)));
        // Worked: 150 - 100 = 50 more locked, so 100 + 50 = 150 locked and 200 - 50 = 150 open.
        // The plan row goes to 150 locked and 400 - 50 = 350 open.
        assertEquals("150/150 150/350", locks(Scenarios.result(results, 4)));
        // Giving back 100: 150 - 100 = 50 locked and 150 + 100 = 250 open; the plan row ends at 50
        // and 450.
        assertEquals("50/250 50/450", locks(Scenarios.result(results, 6)));
    }

    @Test
    void disposeApiUnlocksThePaymentRowsAmountOnItsSourcePayable() {
        // Unlocking 60 of payment row 31 works back through its link to row 11.
        List<Map<String, Object>> results = Scenarios.run("dispose", "[" + disposeLockAmt(2, 60) + "," + STORED + "]");
        assertTrue(((Result) Scenarios.result(results, 1)).isSuccess());
        // 100 - 60 = 40 locked and 200 + 60 = 260 open; the plan row moves by the same 60.
        assertEquals("40/260 40/460", locks(Scenarios.result(results, 2)));
    }

    @Test
    void validateApiLetsADisposalUpToTheRowsTotalPass() {
        List<Map<String, Object>> results = Scenarios.run("dispose", "[" + validate("ap_finapbill", 1, 11, 200) + "]");
        // 200 is exactly row 11's open amount, 300 - 100, so the upper bound itself passes.
        assertTrue(((Result) Scenarios.result(results, 1)).isSuccess());
    }

    @Test
    void disposalBeyondTheOpenAmountIsRefused() {
        // Row 11 of AP-001; plan row 51 of AP-003, whose org settles by plan (400 of 500 locked);
        // row 61 of payment application PA-005 (500 of 800 approved locked).
        List<Map<String, Object>> results = Scenarios.run("dispose", "[" + validate("ap_finapbill", 1, 11, 201) + ","
            + validate("ap_finapbill", 3, 51, 101) + "," + validate("ap_payapply", 5, 61, 301) + "]");
        // Each request is one over its open amount: 201 over 200, 101 over 500 - 400, and 301 over
        // 800 - 500. Code 999 marks the refusal for all three.
        for (int step = 1; step <= 3; step++) {
            assertEquals("999", ((Result) Scenarios.result(results, step)).getCode(), "step " + step);
        }
    }

    @Test
    void unknownBillsAreLeftOutWithoutChangingAnything() {
        // Bill 99 and payment 8 do not exist; the three calls are validate, unlock and dispose.
        List<Map<String, Object>> results = Scenarios.run("dispose", "[" + validate("ap_finapbill", 99, 11, 900) + ","
            + disposeLockAmt(99, 60) + "," + dispose(8, 99, 70, "A") + "," + STORED + "]");
        assertTrue(((Result) Scenarios.result(results, 1)).isSuccess());
        assertTrue(((Result) Scenarios.result(results, 2)).isSuccess());
        // The dispose step, at index 2, records no error.
        assertNull(results.get(2).get("error"));
        // AP-001 is still as seeded.
        assertEquals("100/200 100/400", locks(Scenarios.result(results, 4)));
    }

    @Test
    void disposeApiUnlocksTheLinkedRowOfAPaymentWhoseFirstRowHasNoSourcePayable() {
        // Payment row 30 has no source bill, and only row 31 is tied to row 11 by the links entry.
        // The 50 asked for row 30 leaves AP-001 alone, and the 60 of row 31 gives the same 40/260
        // as the plain case.
        List<Map<String, Object>> results = kd.bos.host.Runner.run(AP_001 + """
               "cas_paybill": [{"id": 2, "billno": "FK-002", "entry": [{"id": 30, "e_payableamt": 50},
                 {"id": 31, "e_sourcebillid": 1, "e_payableamt": 100}]}]},
             "links": [{"source": "ap_finapbill", "sourceId": 1, "sourceEntryId": 11, "target": "cas_paybill", "targetId": 2,
               "targetEntryId": 31}],
             "steps": [{"service": "apDisposeApi", "method": "disposeLockAmt", "args":
               ["[{\\"id\\":2,\\"payEntryInfos\\":[{\\"entryId\\":30,\\"entryRefundAmt\\":50},{\\"entryId\\":31,\\"entryRefundAmt\\":60}]}]"]},
               {"stored": "ap_finapbill"}]}
            """);
        assertTrue(((Result) Scenarios.result(results, 1)).isSuccess());
        assertEquals("40/260 40/460", locks(Scenarios.result(results, 2)));
    }

    @Test
    void disposeApiUnlocksThePayableOfTheSettleRecordWhereThePaymentRowComesFromARefund() {
        // Row 31 names bill 7 as its source, not AP-001. Settle record 8 ties payment 2 row 31 to
        // AP-001 row 11 with 60, and the unlock follows that record.
        List<Map<String, Object>> results = kd.bos.host.Runner.run(AP_001 + """
               "cas_paybill": [{"id": 2, "billno": "FK-002", "entry": [{"id": 31, "e_sourcebillid": 7, "e_payableamt": 100}]}],
               "ap_settlerecord": [{"id": 8, "settlerelation": "appaysettle", "hadwrittenoff": true, "autosettletype": "1",
                 "billentity": "ap_finapbill", "mainbillid": 1, "mainbillentryid": 11,
                 "entry": [{"e_billentity": "cas_paybill", "billid": 2, "billentryid": 31, "settleamt": 60}]}]},
             "steps": [{"service": "apDisposeApi", "method": "disposeLockAmt", "args":
               ["[{\\"id\\":2,\\"payEntryInfos\\":[{\\"entryId\\":31,\\"entryRefundAmt\\":60}]}]"]},
               {"stored": "ap_finapbill"}]}
            """);
        assertTrue(((Result) Scenarios.result(results, 1)).isSuccess());
        // The result is the same as through a direct link: 60 comes off the locked 100.
        assertEquals("40/260 40/460", locks(Scenarios.result(results, 2)));
    }
}
