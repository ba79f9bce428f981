// Stand-in for the platform's arguments after a write-back committed an amount to a source row: the source
// type, the source field, the source and target rows, the change made now (currVal) and the amount the
// target row holds on the source field from now on (realVal, zero once the target no longer counts).
package kd.bos.entity.botp.plugin.args;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;

public class AfterCommitAmountEventArgs {

    private final BillEntityType srcSubMainType;
    private final String srcFieldKey;
    private final DynamicObject srcActiveRow;
    private final DynamicObject targetActiveRow;
    private final BigDecimal currVal;
    private final BigDecimal realVal;

    public AfterCommitAmountEventArgs(BillEntityType srcSubMainType, String srcFieldKey, DynamicObject srcActiveRow,
                                      DynamicObject targetActiveRow, BigDecimal currVal, BigDecimal realVal) {
        this.srcSubMainType = srcSubMainType;
        this.srcFieldKey = srcFieldKey;
        this.srcActiveRow = srcActiveRow;
        this.targetActiveRow = targetActiveRow;
        this.currVal = currVal;
        this.realVal = realVal;
    }

    public BillEntityType getSrcSubMainType() {
        return srcSubMainType;
    }

    public String getSrcFieldKey() {
        return srcFieldKey;
    }

    public DynamicObject getSrcActiveRow() {
        return srcActiveRow;
    }

    public DynamicObject getTargetActiveRow() {
        return targetActiveRow;
    }

    public BigDecimal getCurrVal() {
        return currVal;
    }

    public BigDecimal getRealVal() {
        return realVal;
    }
}
