package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** The liquidation bill's screen (form.ap_liquidation): local amounts follow the rate, the date limit, audited bills. */
class LiquidationEditTest {

    /** The bills have no liquidation date yet (submit gives it), as a push from payables makes them. */
    private static final String DATA = """
        "data": {
          "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
          "bd_currency": [{"id": 1, "number": "CNY", "name": "Yuan", "amtprecision": 2}],
          "ap_liquidation": [
            {"id": 1, "billno": "LQ-001", "billstatus": "A", "org": {"$ref": "bos_org", "id": 100}, "quotation": "0",
             "basecurrency": {"$ref": "bd_currency", "id": 1}, "exchangerate": 1.0,
             "entryentity": [{"id": 11, "unsettleamt": 100.0, "sourcebilldate": "2026-01-10"},
                             {"id": 12, "unsettleamt": 33.33, "sourcebilldate": "2026-02-20"}]},
            {"id": 2, "billno": "LQ-002", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "quotation": "1",
             "basecurrency": {"$ref": "bd_currency", "id": 1}, "exchangerate": 1.0,
             "entryentity": [{"id": 21, "unsettleamt": 100.0, "sourcebilldate": "2026-01-10"}]}]}""";

    @Test
    void rateChangeRecomputesRoundedLocalAmountsAndTheirTotal() {
        // LQ-001 is in status A with direct quotation; LQ-002 is audited, status C, with indirect
        // quotation.
        List<Map<String, Object>> results = Runner.run("{\"user\": 1, \"org\": 100, " + DATA + """
            , "steps": [
              {"screen": "ap_liquidation", "id": 1, "actions": [{"set": "exchangerate", "value": 1.5}, {"operate": "submit"}]},
              {"screen": "ap_liquidation", "id": 2, "actions": [{"set": "exchangerate", "value": 3}, {"operate": "close"}]}]}
            """);
        Map<?, ?> view = (Map<?, ?>) results.get(0).get("result");
        Map<?, ?> bill = (Map<?, ?>) view.get("data");
        // Rows keep the order in DATA: 100 x 1.5 = 150 on row 0, so the total is 150 + 50 = 200.
        List<?> rows = (List<?>) bill.get("entryentity");
        // 33.33 x 1.5 = 49.995 rounds half up to 50.00; the total adds the rounded rows.
        assertEquals("150 50 200", ((Map<?, ?>) rows.get(0)).get("e_lqdlocalamt") + " "
            + ((Map<?, ?>) rows.get(1)).get("e_lqdlocalamt") + " " + bill.get("liquidationlocalamt"));
        // The date picker's lower bound is the later of the two source bill dates, 2026-02-20.
        assertEquals("2026-02-20 00:00:00", ((Map<?, ?>) ((Map<?, ?>) view.get("controls")).get("liquidationdate")).get("minDate"));
        // Rows typed in rather than picked from source bills are refused on submit.
        assertEquals("failed: submit LQ-001：第1行不是从源单选取的，请从源单选取。; LQ-001：第2行不是从源单选取的，请从源单选取。",
            ((List<?>) view.get("requests")).get(1));
        // Indirect quotation divides; an audited bill cannot be audited again.
        Map<?, ?> audited = (Map<?, ?>) results.get(1).get("result");
        // 100 / 3 = 33.333..., rounded to the currency's 2 places.
        assertEquals("33.33", String.valueOf(((Map<?, ?>) audited.get("data")).get("liquidationlocalamt")));
        assertEquals("{bar_audit=false}", String.valueOf(audited.get("enabled")));
        // A bill with a status closes without asking about its changes.
        assertEquals("true [operation: close]", audited.get("closed") + " " + audited.get("requests"));
    }

    @Test
    void emptyRateIsReportedAndLeavesTheAmounts() {
        List<Map<String, Object>> results = Runner.run("{\"user\": 1, \"org\": 100, " + DATA + """
            , "steps": [{"screen": "ap_liquidation", "id": 1, "actions": [{"set": "exchangerate", "value": null}]}]}
            """);
        Map<?, ?> view = (Map<?, ?>) results.get(0).get("result");
        // A null rate is reported rather than applied, so no local amount is computed.
        assertEquals("[error: 该结算币别汇率为空！]", String.valueOf(view.get("requests")));
        // DATA gives LQ-001 no head local amount, so it stays null.
        assertEquals(null, ((Map<?, ?>) view.get("data")).get("liquidationlocalamt"));
    }
}
