package kd.fi.ap.formplugin.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The over-quantity checks of purchase bills against the payables made from them: a row made into
 * rows of 6 and 5 of its 10 is reported, one made into 4 of its 4 passes.
 */
class PurchaseQtyDataCheckTest {

    /**
     * 6 + 5 = 11 is over the row's 10, so it is reported; 4 of 4 is not over and passes.
     */
    @Test
    void purQtyReportsThePurchaseInBillEstimatedBeyondItsQuantity() {
        assertEquals(List.of("IN-1: 单据编号为：IN-1的采购入库单第1行分录超数量暂估应付,请检查！"),
            CheckScenarios.reported(CheckScenarios.run("finpurqty"), 1));
    }

    @Test
    void purQtyFinReportsThePurchaseInBillPayableBeyondItsQuantity() {
        assertEquals(List.of("IN-1: 单据编号为：IN-1的采购入库单第1行分录超数量财务应付,请检查！"),
            CheckScenarios.reported(CheckScenarios.run("finpurqtyfin"), 1));
    }

    @Test
    void purReQtyReportsTheReceiptPayableBeyondItsQuantity() {
        assertEquals(List.of("IN-1: 单据编号为：IN-1的采购收货单第1行分录超数量财务应付,请检查！"),
            CheckScenarios.reported(CheckScenarios.run("finpurreqty"), 1));
    }
}
