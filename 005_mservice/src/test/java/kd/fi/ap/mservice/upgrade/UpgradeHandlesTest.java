package kd.fi.ap.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.ap.mservice.Scenarios;

/** The upgrade handles, run by the platform after their SQL on rows seeded in the embedded database. */
class UpgradeHandlesTest {

    /** The rows the scenario's last step read back, after checking the upgrade succeeded. */
    private static String upgraded(String scenario) {
        List<Map<String, Object>> results = Scenarios.run(scenario);
        // Positions given to Scenarios.result count from 1, since results.size() names the last
        // step; step 1 is the upgrade itself.
        UpgradeResult result = (UpgradeResult) Scenarios.result(results, 1);
        // The upgrade's log is the failure message, so a failed upgrade shows why instead of only
        // true against false.
        assertEquals(true, result.isSuccess(), result.getLog());
        // The rows are compared as their toString, so the expected strings below depend on row
        // order, key order and how each number prints.
        return Scenarios.result(results, results.size()).toString();
    }

    @Test
    void invoiceTypeUpgradeFillsKnownTypesAndLeavesRowsOfUnknownTypeAlone() {
        // SE and SP have an invoice type; OTHER has none seeded and XX is no type at all.
        assertEquals("[{fid=1, finvoicetypeid=801}, {fid=2, finvoicetypeid=802}, {fid=3, finvoicetypeid=0}, "
            + "{fid=4, finvoicetypeid=5}]", upgraded("invtype"));
    }

    /**
     * Row 12 takes 30 + 50 = 80 from its two fee records, the same total as row 11's inter-cost
     * amount.
     */
    @Test
    void finApAllocatedAmountsComeFromInterCostFeeRecordsOrBaseAmount() {
        // 11 allocated by inter-cost; 12 by its fee records 30 + 50; 13 by its base amount; 21 and 22
        // split their base or inter-cost amount by the fee records; 23 was already set.
        assertEquals("[{fentryid=11, fallocatedamt=80, funallocatedamt=0}, "
            + "{fentryid=12, fallocatedamt=80, funallocatedamt=0}, "
            + "{fentryid=13, fallocatedamt=120, funallocatedamt=0}, "
            + "{fentryid=21, fallocatedamt=50, funallocatedamt=150}, "
            + "{fentryid=22, fallocatedamt=20, funallocatedamt=70}, "
            + "{fentryid=23, fallocatedamt=10, funallocatedamt=5}]", upgraded("finallocated"));
    }

    /**
     * Org 100's estimates with tax give row 11 45 + 11 = 56.
     */
    @Test
    void busApAllocatedAmountsFollowCostEstimatesWithOrWithoutTaxByOrgPolicy() {
        // Org 100 estimates with tax (45 + 11), org 200 without (250); unlinked rows take their local
        // amount or inter-cost amount, 23 its fee record.
        assertEquals("[{fentryid=11, fallocatedamt=56, funallocatedamt=0}, "
            + "{fentryid=12, fallocatedamt=0, funallocatedamt=100}, "
            + "{fentryid=21, fallocatedamt=0, funallocatedamt=250}, "
            + "{fentryid=22, fallocatedamt=70, funallocatedamt=0}, "
            + "{fentryid=23, fallocatedamt=25, funallocatedamt=0}, "
            + "{fentryid=24, fallocatedamt=0, funallocatedamt=60}]", upgraded("busallocated"));
    }

    @Test
    void invoiceRowsOfPayablesTakeTheCurrencyOfTheirInvoice() {
        // Invoice 13 is not stored, so its row keeps no currency.
        assertEquals("[{fentryid=1001, fcurrencyid=1}, {fentryid=1002, fcurrencyid=2}, {fentryid=1003, fcurrencyid=0}]",
            upgraded("fincurrency"));
    }

    @Test
    void sourceIdsOfPayablesWithASourceTypeAreCopiedIntoTheNumericColumns() {
        // 12 has no source ids, 13 a source entry id that is no number, 14 was done already and 21
        // belongs to a payable without a source type.
        assertEquals("[{fentryid=11, fsrcbillid=501, fsrcbillentryid=5011}, {fentryid=12, fsrcbillid=0, fsrcbillentryid=0}, "
            + "{fentryid=13, fsrcbillid=502, fsrcbillentryid=0}, {fentryid=14, fsrcbillid=777, fsrcbillentryid=7771}, "
            + "{fentryid=21, fsrcbillid=0, fsrcbillentryid=0}]", upgraded("newsrcid"));
    }
}
