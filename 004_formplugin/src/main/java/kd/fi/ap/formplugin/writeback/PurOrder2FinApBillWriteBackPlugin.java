/*
 * Keeps the base-unit remaining payable quantity of a purchase order row in step with its
 * remaining payable quantity when amounts are written back on save, audit or unaudit.
 * beforeReadSourceBill adds the unit, base unit, material and quantity fields to the source read
 * only for pm_purorderbill under those operations, so afterCommitAmount can read them from the
 * source active row. afterCommitAmount converts joinpayablepriceqty from the row unit to the base
 * unit through getDesQtyConv, which uses the material's conversion record and the base unit's
 * precision and rounding mode from getPrecision and getPrecisionType.
 */
package kd.fi.ap.formplugin.writeback;

import java.math.BigDecimal;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 采购订单 回写 财务应付单
 */
public class PurOrder2FinApBillWriteBackPlugin extends AbstractWriteBackPlugIn {

    /**
     * 基本数量
     */
    private static final String QTY = "qty";
    /**
     * 基本单位
     */
    private static final String BASEUNIT = "baseunit";
    /**
     * 单位
     */
    private static final String UNIT = "unit";
    /**
     * 剩余可计价数量
     */
    private static final String JOINPAYABLEPRICEQTY = "joinpayablepriceqty";
    /**
     * 物料
     */
    private static final String MASTERID = "material";
    /**
     * 剩余可计价主数量
     */
    private static final String JOINPAYABLEBASEQTY = "joinpayablebaseqty";

    private static final BigDecimal ZERO = BigDecimal.ZERO;
    /**
     * Field names read from the conversion record and from the target unit when dividing.
     */
    private static final String CONV_NUMERATOR = "numerator";
    private static final String CONV_DENOMINATOR = "denominator";
    private static final String UNIT_PRECISION = "precision";
    private static final String UNIT_PRECISIONTYPE = "precisionaccount";


    @Override
    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
        super.beforeReadSourceBill(e);

        // 获取当前正在进行的操作
        String opType = this.getOpType();

        // 源：采购订单  目标：财务应付单
        if ("pm_purorderbill".equals(e.getSrcMainType().getName())
                && ("save".equalsIgnoreCase(opType)
                || "audit".equalsIgnoreCase(opType) || "unaudit".equalsIgnoreCase(opType))) {
            // 单位
            e.getFieldKeys().add(UNIT);
            // 剩余可计价数量
            e.getFieldKeys().add(JOINPAYABLEPRICEQTY);
            // 剩余可计价主数量
            e.getFieldKeys().add(JOINPAYABLEBASEQTY);
            // 基本单位
            e.getFieldKeys().add(BASEUNIT);
            // 物料
            e.getFieldKeys().add(MASTERID);
            // 基本数量
            e.getFieldKeys().add(QTY);
        }

    }

    /**
     * 剩余可计价数量（joinpayablepriceqty）回写时，按单位换算后回写至剩余可计价主数量(joinpayablebaseqty)
     *
     * @param e
     */
    @Override
    public void afterCommitAmount(AfterCommitAmountEventArgs e) {
        super.afterCommitAmount(e);
        BillEntityType srcSubMainType = e.getSrcSubMainType();
        // 只有采购订单需要处理
        if (!"pm_purorderbill".equals(srcSubMainType.getName())) {
            return;
        }

        // 获取源单据行对象
        DynamicObject srcActiveRow = e.getSrcActiveRow();
        String opType = this.getOpType();
        // Without an operation type the switch below cannot run, so the handler stops here.
        if (opType == null) {
            return;
        }

        // 获取源单据字段键
        String srcFieldKey = e.getSrcFieldKey();
        // Only the write-back to the remaining payable quantity triggers a conversion; a
        // write-back to any other field, including joinpayablebaseqty itself, is ignored.
        if (JOINPAYABLEPRICEQTY.equals(srcFieldKey)) {
            // 只处理保存、审核、反审核操作
            switch (opType.toLowerCase(Locale.ENGLISH)) {
                case "save":
                case "audit":
                case "unaudit":
                    //主数量单位
                    DynamicObject baseUnit = srcActiveRow.getDynamicObject(BASEUNIT);
                    // 单位
                    DynamicObject unit = srcActiveRow.getDynamicObject(UNIT);
                    //剩余可计价主数量
                    BigDecimal joinPayBaseQty = getNotNull(srcActiveRow.getBigDecimal(JOINPAYABLEBASEQTY));
                    //剩余可计价数量
                    BigDecimal joinpayableqty = getNotNull(srcActiveRow.getBigDecimal(JOINPAYABLEPRICEQTY));
                    //物料信息
                    DynamicObject master = srcActiveRow.getDynamicObject(MASTERID);
                    // A row with no material is left unconverted by the null checks below.
                    DynamicObject masterid = master == null ? null : master.getDynamicObject("masterid");

                    // If either unit or the material master is missing, the base quantity is not
                    // recalculated.
                    if (baseUnit != null && masterid != null && unit != null) {
                        Long masterId = (Long) masterid.getPkValue();
                        BigDecimal baseQty = getDesQtyConv(masterId, unit, joinpayableqty, baseUnit);
                        // compareTo ignores scale, so 2.30 and 2.3 count as equal and no write
                        // happens; a zero remaining quantity converts to zero and clears a nonzero
                        // base quantity.
                        if (baseQty.compareTo(joinPayBaseQty) != 0) {
                            srcActiveRow.set(JOINPAYABLEBASEQTY, baseQty);
                        }
                    }


                    break;
                default:
                    break;
            }
        }

    }

    /**
     * 非 BigDecimal 值（含 null）按 0 处理
     */
    private static BigDecimal getNotNull(Object object) {
        if (object instanceof BigDecimal) {
            return (BigDecimal) object;
        }
        return ZERO;
    }

    /**
     * 按物料的计量单位换算，将源单位数量换算为目标单位数量，无法换算时返回 0
     */
    private static BigDecimal getDesQtyConv(Long materialId, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
        BigDecimal desQty = ZERO;
        if (materialId == null || srcUnit == null || desUnit == null) {
            return desQty;
        }
        // A zero quantity needs no lookup and returns zero; negative quantities go on to
        // conversion.
        if (srcQty == null || srcQty.compareTo(ZERO) == 0) {
            return desQty;
        }
        // 如果单位ID相等 则，目标数量就是原始数量值
        if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            // The same-unit case skips rounding, so srcQty is returned with its own scale.
            return srcQty;
        }

        // With no conversion record for this material and unit pair, or a zero denominator, the
        // result is zero rather than srcQty.
        DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, (Long) srcUnit.getPkValue(), (Long) desUnit.getPkValue());
        if (muConv == null) {
            return desQty;
        }

        int numberator = muConv.getInt(CONV_NUMERATOR);
        int denominator = muConv.getInt(CONV_DENOMINATOR);
        if (denominator == 0) {
            return desQty;
        }

        // Example: srcQty 7, numerator 1, denominator 3, unit precision 2 and mode code "1" give 7
        // × 1 / 3 = 2.33; with code "2" (ROUND_DOWN) it is also 2.33, and with "3" (ROUND_UP) it
        // is 2.34.
        desQty = srcQty.multiply(new BigDecimal(numberator)).divide(new BigDecimal(denominator), getPrecision(desUnit), getPrecisionType(desUnit));

        return desQty;
    }

    private static int getPrecision(DynamicObject unit) {
        // The fallback of 10 decimal places applies only when no unit is passed; otherwise the
        // unit's own precision field is used as read.
        int precision = 10;
        if (unit != null) {
            precision = unit.getInt(UNIT_PRECISION);
        }
        return precision;
    }

    private static int getPrecisionType(DynamicObject unit) {
        // Codes "1", "2" and "3" map to half-up, down and up; a blank field or any other code
        // keeps half-up.
        int precisionType = BigDecimal.ROUND_HALF_UP;
        if (unit != null && StringUtils.isNotBlank(unit.get(UNIT_PRECISIONTYPE))) {
            String precisionAccount = unit.getString(UNIT_PRECISIONTYPE);
            switch (precisionAccount) {
                case "1":
                    precisionType = BigDecimal.ROUND_HALF_UP;
                    break;
                case "2":
                    precisionType = BigDecimal.ROUND_DOWN;
                    break;
                case "3":
                    precisionType = BigDecimal.ROUND_UP;
                    break;
                default:
                    break;
            }
        }
        return precisionType;
    }




}
