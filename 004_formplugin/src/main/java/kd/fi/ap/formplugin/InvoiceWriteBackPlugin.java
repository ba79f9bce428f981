/*
 * Write-back conversion plugin that keeps the invoiced quantity and amount figures on
 * ap_businessapbill source rows in step with invoice rows. beforeReadSourceBill makes sure the
 * fields it touches are loaded. afterCommitAmount runs for each source/target row pair. On Draft
 * or Save it marks the source row as fully invoiced, and on Delete it restores it. It then adjusts
 * the header noninvamount and recomputes the base-currency figures with the header exchangerate.
 * The lastsrcActiveRow field carries the previous call's row into the next call.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;

/**
 * 类功能说明：发票回写单据
 */
@Deprecated
public class InvoiceWriteBackPlugin extends AbstractWriteBackPlugIn {

    /**
     * The field belongs to this plugin instance. It holds the last source row seen
     * so that a second write-back to the same row can undo the earlier amount.
     */
    private DynamicObject lastsrcActiveRow = null;

    /**
     * 读取单据前，添加参与业务规则计算的字段
     * @param e
     */
    @Override
    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
        // 原单分录 数量
        e.getFieldKeys().add("quantity");
        // 开票数量
        e.getFieldKeys().add("ninvqty");
        // 开票金额
        e.getFieldKeys().add("e_ninvamount");
        // 可开票数量
        e.getFieldKeys().add("noninvqty");
        // 可开票金额
        e.getFieldKeys().add("e_noninvamount");

        // 价税合计
        e.getFieldKeys().add("e_pricetaxtotal");

        // 增加可开票金额字段
        e.getFieldKeys().add("noninvamount");

        // 增加汇率
        e.getFieldKeys().add("exchangerate");
        // The base-currency fields are loaded as well, so afterCommitAmount can write them.
        e.getFieldKeys().add("e_noninvamountbase");
        e.getFieldKeys().add("e_ninvamountbase");
        e.getFieldKeys().add("noninvamountbase");

    }

    /**
     * 计算后，赋值到单据
     * @param e
     */
    @Override
    public void afterCommitAmount(AfterCommitAmountEventArgs e) {
        // 源单行
        DynamicObject srcActiveRow = e.getSrcActiveRow();
        // 开票单行
        DynamicObject targetActiveRow = e.getTargetActiveRow();

        // The source row's parent is the source bill header, which holds noninvamount and
        // exchangerate.
        DynamicObject srcparent = (DynamicObject)srcActiveRow.getParent();
        String opType = this.getOpType();
        // 获取来源单名称
        String srcbillType = srcparent.getDataEntityType().getName();

        // 本位币汇率
        BigDecimal exchangerate = srcparent.getBigDecimal("exchangerate");

        // Other source bill types are left unchanged; only lastsrcActiveRow is updated for them.
        if("ap_businessapbill".equals(srcbillType)){
            // Save or Draft with a target row marks the source row as fully invoiced: ninvqty
            // equals quantity, so noninvqty becomes zero. e_ninvamount scales the target total by
            // srcQty/targetQty at scale 10, HALF_UP; e.g. target total 500, target qty 5, source
            // qty 10 gives 1000. targetQuantity must be non-zero or divide throws
            // ArithmeticException.
            if(targetActiveRow != null && ("Draft".equals(opType) || "Save".equals(opType))) {
                // 源单数量
                BigDecimal srcQuantity = srcActiveRow.getBigDecimal("quantity");
                // 开票数量
                BigDecimal targetQuantity = targetActiveRow.getBigDecimal("quantity");

                // 开票单行 价税合计
                BigDecimal targetPriceTaxTotal = targetActiveRow.getBigDecimal("e_pricetaxtotal");

                // 源单本次开票数量 ninvqty
                srcActiveRow.set("ninvqty", srcQuantity);

                // 源单本次开票金额
                srcActiveRow.set("e_ninvamount", targetPriceTaxTotal.multiply(srcQuantity)
                        .divide(targetQuantity, 10,  RoundingMode.HALF_UP));
                // 源单可开票数量 noninvqty
                srcActiveRow.set("noninvqty", srcQuantity.subtract(srcActiveRow.getBigDecimal("ninvqty")));
                // 源单分录当前可开票金额 e_noninvamount
                srcActiveRow.set("e_noninvamount", srcActiveRow.getBigDecimal("e_pricetaxtotal").subtract(
                        srcActiveRow.getBigDecimal("e_ninvamount")));

                // 源单表头 可开票金额
                BigDecimal srcHeadNoNinvAmt = srcparent.getBigDecimal("noninvamount");
                // 同一源单行再次回写时，先加回上次的开票金额
                if(lastsrcActiveRow != null && lastsrcActiveRow.getPkValue().equals(srcActiveRow.getPkValue())){
                    // On a repeated write-back to the same source row, the earlier amount is added
                    // back before the new one is taken off; e.g. header 3000, earlier 1000, new
                    // 1200 gives 2800.
                    srcparent.set("noninvamount",srcHeadNoNinvAmt.add(lastsrcActiveRow.getBigDecimal("e_ninvamount")).
                            subtract(srcActiveRow.getBigDecimal("e_ninvamount")));
                }else {
                    // The first write-back for a row subtracts its new invoiced amount from the
                    // header.
                    srcparent.set("noninvamount", srcHeadNoNinvAmt.subtract(srcActiveRow.getBigDecimal("e_ninvamount")));
                }


                }else if("Delete".equals(opType) || targetActiveRow == null){
                    // 如果是删除， 把开票数量和可开票数量复原（可开票金额复原）
                    // 源单数量
                    BigDecimal srcQuantity = srcActiveRow.getBigDecimal("quantity");

                    // 表头 可开票金额
                    BigDecimal srcHeadNoNinvAmt = srcparent.getBigDecimal("noninvamount");
                    // The invoiced amount goes back to the header before the row amount is zeroed,
                    // so these two steps must stay in this order. The row then ends with noninvqty
                    // equal to quantity and e_noninvamount equal to e_pricetaxtotal.
                    srcparent.set("noninvamount", srcHeadNoNinvAmt.add(srcActiveRow.getBigDecimal("e_ninvamount")));
                    // 源单本次开票数量 ninvqty
                    srcActiveRow.set("ninvqty", BigDecimal.ZERO);
                    // 源单本次开票金额
                    srcActiveRow.set("e_ninvamount", BigDecimal.ZERO);
                    // 源单可开票数量
                    srcActiveRow.set("noninvqty", srcQuantity.subtract(srcActiveRow.getBigDecimal("ninvqty")));
                    // 源单分录当前可开票金额 e_noninvamount
                    srcActiveRow.set("e_noninvamount", srcActiveRow.getBigDecimal("e_pricetaxtotal").subtract(
                            srcActiveRow.getBigDecimal("e_ninvamount")));
                }
                // 计算本位币
            srcActiveRow.set("e_noninvamountbase", srcActiveRow.getBigDecimal("e_noninvamount").multiply(exchangerate));
            // The base-currency values are recomputed after either branch by multiplying by the
            // header exchangerate; e.g. e_noninvamount 200 at rate 7 gives 1400. exchangerate must
            // be non-null for multiply.
            srcActiveRow.set("e_ninvamountbase", srcActiveRow.getBigDecimal("e_ninvamount").multiply(exchangerate));

            // The header base amount follows the noninvamount set just above.
            srcparent.set("noninvamountbase",srcparent.getBigDecimal("noninvamount").multiply(exchangerate));

        }
        // 记录上一次的源单行，用于差值计算
        lastsrcActiveRow = srcActiveRow;
    }
}
