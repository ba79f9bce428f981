/*
 * Extends the source read and, after amounts are committed back to purchase receipt or purchase
 * inbound source rows, clears the priced quantity fields on unaudit. beforeReadSourceBill loads
 * the six quantity fields of billentry so that afterCommitAmount can read joinpriceqty and
 * joinpricebaseqty from the source active row. afterCommitAmount only acts when the source
 * sub-type matches, both active rows are present and the real value is zero.
 */
package kd.fi.ap.formplugin.writeback;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;

/**
 * 采购入库单 回写 财务应付单
 *
 */
public class PurInWriteBackByFinApPlugin extends  AbstractWriteBackPlugIn{

    @Override
    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
        super.beforeReadSourceBill(e);
        // 基本数量
        e.getFieldKeys().add("billentry.qty");
        // 主数量
        e.getFieldKeys().add("billentry.baseqty");
        // 剩余可计价数量
        e.getFieldKeys().add("billentry.remainjoinpriceqty");
        // 剩余可计价主数量
        e.getFieldKeys().add("billentry.remainjoinpricebaseqty");
        // 已计价数量
        e.getFieldKeys().add("billentry.joinpriceqty");
        // 已计价主数量
        e.getFieldKeys().add("billentry.joinpricebaseqty");;
    }

    /**
     * 反审核回写已计价数量（joinpriceqty）或已计价主数量（joinpricebaseqty）时，
     * 若扣减后的值的绝对值小于本次回写量的绝对值，则将该字段清零
     * 适用单据：im_purreceivebill、im_purinbill
     * @param e
     */
    @Override
    public void afterCommitAmount(AfterCommitAmountEventArgs e) {
        super.afterCommitAmount(e);
        BillEntityType srcSubMainType = e.getSrcSubMainType();
        String srcBillName = srcSubMainType.getName();

        // 只处理采购收货单和采购入库单
        if (!"im_purreceivebill".equalsIgnoreCase(srcBillName)
        && !"im_purinbill".equalsIgnoreCase(srcBillName)){
            return;
        }

        DynamicObject srcActiveRow = e.getSrcActiveRow();
        DynamicObject targetActiveRow = e.getTargetActiveRow();
        if (srcActiveRow == null || targetActiveRow == null) {
            return;
        }

        // 获取源单据字段键
        String srcFieldKey = e.getSrcFieldKey();
        // A real value that compares equal to zero is treated as the unaudit case; any other
        // value, including a negative one, counts as audit and leaves the rows untouched.
        BigDecimal realVal = e.getRealVal();
        BigDecimal currVal = e.getCurrVal();
        boolean isAudit = true;
        if (BigDecimal.ZERO.compareTo(realVal)==0){
            isAudit = false;
        }
        // isAudit ？= true , 审核
        // isAudit ？= false , 反审核

        // 当审核时。 不处理
        // 当反审核时，
        if ( isAudit == false) {
            if ("joinpriceqty".equals(srcFieldKey)) {
                // 获取 已计价数量 joinpriceqty
                BigDecimal newJoinPriceQty = srcActiveRow.getBigDecimal("joinpriceqty");
                // Worked example: joinpriceqty 3 with currVal 5 gives -2, and since |-2| is less
                // than 5 the field is set to zero; with joinpriceqty 12 the result is 7, which is
                // not below 5, so the value stays.
                BigDecimal joinPriceQty  = newJoinPriceQty.subtract(currVal);
                if (joinPriceQty.abs().compareTo(currVal.abs())<0){
                    srcActiveRow.set(srcFieldKey, BigDecimal.ZERO);
                }
            } else if ("joinpricebaseqty".equals(srcFieldKey)){
                // 获取 已计价主数量 joinpricebaseqty
                BigDecimal newJoinPriceBaseQty =  srcActiveRow.getBigDecimal("joinpricebaseqty");
                // Same rule as for joinpriceqty, applied to the base-unit field and written back
                // through srcFieldKey, which equals joinpricebaseqty here.
                BigDecimal joinPriceBaseQty = newJoinPriceBaseQty.subtract(currVal);
                if (joinPriceBaseQty.abs().compareTo(currVal.abs())<0){
                    srcActiveRow.set(srcFieldKey, BigDecimal.ZERO);
                }
            }
        }
    }
}
