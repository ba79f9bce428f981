// Stand-in for the AR/AP module's settlement item: one entry row of a bill taking part in a settlement, with the amount it may settle.
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;

public class BillSettleVO {

    private final String entityKey;
    private final long billId;
    private final long entryId;
    private final BigDecimal unSettleAmt;

    public BillSettleVO(String entityKey, long billId, long entryId, BigDecimal unSettleAmt) {
        this.entityKey = entityKey;
        this.billId = billId;
        this.entryId = entryId;
        this.unSettleAmt = unSettleAmt == null ? BigDecimal.ZERO : unSettleAmt;
    }

    /** The bill's entity. */
    public String getEntityKey() {
        return entityKey;
    }

    public long getBillId() {
        return billId;
    }

    /** The entry row's id. */
    public long getEntryId() {
        return entryId;
    }

    /** The amount the row may settle; its sign is the row's direction. */
    public BigDecimal getUnSettleAmt() {
        return unSettleAmt;
    }
}
