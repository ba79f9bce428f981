package kd.fi.ap.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** Pushing received invoices to finance payables (convert.ap_invoice.ap_finapbill). */
class InvoiceToFinApConvertPluginTest {

    @Test
    void payablesArePricedAndGetPlanSuppliersAndInvoiceTaxRateButInvoicesCannotBeDrawn() throws IOException {
        List<Map<String, Object>> results;
        // The scenario must be on the test classpath; otherwise the stream is null and reading it
        // throws.
        try (InputStream in = getClass().getResourceAsStream("/scenarios/push-invoice-finap.json")) {
            results = Runner.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Step 0 is the push, giving both payables in order; step 1 is the refused draw.
        List<?> bills = (List<?>) results.get(0).get("result");
        Map<?, ?> first = (Map<?, ?>) bills.get(0);
        Map<?, ?> second = (Map<?, ?>) bills.get(1);
        // The head office keeps no funds, so it is no paying org.
        assertEquals("null 113 100 113", first.get("payorg") + " " + first.get("pricetaxtotal") + " "
            + first.get("unverifyamount") + " " + row(first, "planentity", 0).get("unplansettleamt"));
        // INV-001 comes from the invoice alone: the supplier's collecting and invoicing suppliers.
        assertEquals("9 9", first.get("receivingsupplierid") + " " + row(first, "detailentry", 0).get("e_invoicesupplierid"));
        // The invoice row takes the invoice's tax rate only when the invoice carries a single
        // rate.
        assertEquals("13", String.valueOf(row(first, "inventry", 0).get("i_taxrate")));
        // INV-002 came from an estimated payable; its free row is a gift; its two tax rates give none.
        assertEquals("null null true 0", second.get("receivingsupplierid") + " "
            + row(second, "detailentry", 0).get("e_invoicesupplierid") + " " + row(second, "detailentry", 1).get("ispresent")
            + " " + row(second, "inventry", 0).get("i_taxrate"));
        // Drawing a payable from a received invoice is refused; the message sends the user to
        // confirm it from the invoice.
        assertEquals("不支持上拉收票单。若需根据收票单下推应付，请从收票单确认应付。", results.get(1).get("error"));
    }

    private static Map<?, ?> row(Map<?, ?> bill, String entry, int index) {
        return (Map<?, ?>) ((List<?>) bill.get(entry)).get(index);
    }
}
