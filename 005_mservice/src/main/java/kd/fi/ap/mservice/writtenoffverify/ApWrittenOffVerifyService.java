/*
 * Offsets the unwritten-off amounts and quantities of the chosen ap_busbill rows against one
 * another. Rows are split by the sign of e_unwoffamt, and each positive row is paired, in load
 * order, with every negative row of the same material. Both sides of a pair move toward zero by
 * the same step. The header total and the written-off flag are then recomputed from the rows, and
 * all loaded bills are saved in one call.
 */
package kd.fi.ap.mservice.writtenoffverify;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 暂估应付单红蓝冲回：选中的蓝字暂估与红字暂估按同一物料互相冲回未冲回金额、数量
 */
public class ApWrittenOffVerifyService {

    /**
     * 蓝字行（未冲回金额为正）依次与同物料的红字行（为负）冲回双方未冲回金额、数量中较小的部分，
     * 表头未冲回金额取分录合计，全部冲回的单据标记为已冲回。
     * 例：蓝字 100、红字 -60，冲回后蓝字余 40，红字余 0。
     * @param busBillIds 暂估应付单主键
     */
    public void verify(List<Object> busBillIds) {
        DynamicObject[] bills = BusinessDataServiceHelper.load("ap_busbill", "id,unwoffamt,hadwrittenoff,entry",
            new QFilter[] {new QFilter("id", "in", busBillIds)});
        List<DynamicObject> blueRows = new ArrayList<>();
        List<DynamicObject> redRows = new ArrayList<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                // A row whose amount is zero joins neither list, so it is never paired even if its
                // quantity is not zero.
                int sign = row.getBigDecimal("e_unwoffamt").signum();
                if (sign > 0) {
                    blueRows.add(row);
                } else if (sign < 0) {
                    redRows.add(row);
                }
            }
        }
        for (DynamicObject blue : blueRows) {
            for (DynamicObject red : redRows) {
                // pk reduces a material reference to its primary key, so reference values and
                // raw-id values compare alike. Objects.equals also pairs two rows that both lack a
                // material.
                if (!Objects.equals(pk(blue.get("e_material")), pk(red.get("e_material")))) {
                    continue;
                }
                BigDecimal amt = blue.getBigDecimal("e_unwoffamt").min(red.getBigDecimal("e_unwoffamt").negate()).max(BigDecimal.ZERO);
                // Quantity is matched on its own. A blue quantity of 5 against a red quantity of 3
                // gives min(5, -3) = -3, which is floored to 0, so both quantities stay as they
                // were.
                BigDecimal qty = blue.getBigDecimal("e_unwoffqty").min(red.getBigDecimal("e_unwoffqty").negate()).max(BigDecimal.ZERO);
                blue.set("e_unwoffamt", blue.getBigDecimal("e_unwoffamt").subtract(amt));
                blue.set("e_unwoffqty", blue.getBigDecimal("e_unwoffqty").subtract(qty));
                red.set("e_unwoffamt", red.getBigDecimal("e_unwoffamt").add(amt));
                red.set("e_unwoffqty", red.getBigDecimal("e_unwoffqty").add(qty));
            }
        }
        for (DynamicObject bill : bills) {
            BigDecimal unwoffAmt = BigDecimal.ZERO;
            boolean open = false;
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                unwoffAmt = unwoffAmt.add(row.getBigDecimal("e_unwoffamt"));
                // Any row that still holds an amount or a quantity keeps the bill open, and this
                // includes rows the pairing skipped.
                open |= row.getBigDecimal("e_unwoffamt").signum() != 0 || row.getBigDecimal("e_unwoffqty").signum() != 0;
            }
            bill.set("unwoffamt", unwoffAmt);
            if (!open) {
                bill.set("hadwrittenoff", Boolean.TRUE);
            }
        }
        SaveServiceHelper.save(bills);
    }

    private static Object pk(Object material) {
        return material instanceof DynamicObject ? ((DynamicObject) material).getPkValue() : material;
    }
}
