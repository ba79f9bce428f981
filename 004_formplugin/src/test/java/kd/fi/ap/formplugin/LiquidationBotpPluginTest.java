/*
 * Runs the push-liquidation fixture through PushScenarios and checks the pushed liquidation bill.
 * Step 1 holds the saved bill with its rows, and step 2 maps the target entity to the ids it
 * created.
 */
package kd.fi.ap.formplugin;

import static kd.fi.ap.formplugin.botp.cv.PushScenarios.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.ap.formplugin.botp.cv.PushScenarios;

/** Pushing finance payables to liquidation bills (convert.ap_finapbill.ap_liquidation). */
class LiquidationBotpPluginTest {

    @Test
    void twoPayablesOfOneSupplierMakeOneLinkedLiquidationWhoseRowsTakeTheMaterialElseTheExpenseItem() {
        // Step 1's rows come from two payables of one supplier merged into a single liquidation
        // bill.
        List<Map<String, Object>> results = PushScenarios.run("push-liquidation");
        assertEquals("true", value(results, 1, "saved.success"));
        assertEquals("bd_material 31", value(results, 1, "result.0.entryentity.0.itemtype") + " "
            + value(results, 1, "result.0.entryentity.0.item"));
        assertEquals("er_expenseitemedit 41", value(results, 1, "result.0.entryentity.1.itemtype") + " "
            + value(results, 1, "result.0.entryentity.1.item"));
        // AP-002's row, in the same bill, has neither, so it names the expense item type without an item.
        assertEquals("AP-002 er_expenseitemedit null", value(results, 1, "result.0.entryentity.2.sourcebillno") + " "
            + value(results, 1, "result.0.entryentity.2.itemtype") + " " + value(results, 1, "result.0.entryentity.2.item"));
        // Step 2 lists one created ap_liquidation id, so both payables ended in one bill.
        assertEquals("{ap_liquidation=[100000001]}", value(results, 2, "result"));
    }
}
