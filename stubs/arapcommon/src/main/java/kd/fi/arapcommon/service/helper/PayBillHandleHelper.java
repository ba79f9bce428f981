// Stand-in for the AR/AP module's payment bill handling: loading payment bills ("cas_paybill") and payable refund bills ("ap_paidbill"), and turning bills into settlement items.
package kd.fi.arapcommon.service.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.vo.BillSettleVO;

public class PayBillHandleHelper {

    /** The payment bills that pass the filters, whole. */
    public static DynamicObject[] loadPay(QFilter[] filters) {
        return BusinessDataServiceHelper.load("cas_paybill", null, filters);
    }

    /** The payable refund bills ("ap_paidbill") that pass the filters, whole. */
    public static DynamicObject[] loadPaid(QFilter[] filters) {
        return BusinessDataServiceHelper.load("ap_paidbill", null, filters);
    }

    /**
     * One settlement item per entry row with an amount left to settle, of bills of any kind: a
     * payable's "detailentry" rows by "unsettleamt", other bills' "entry" rows ("entryentity" on
     * bills without them) by "e_unsettledamt".
     */
    public static List<BillSettleVO> getMainListVO(DynamicObject[] bills) {
        List<BillSettleVO> items = new ArrayList<>();
        if (bills == null) {
            return items;
        }
        for (DynamicObject bill : bills) {
            if (bill == null) {
                continue;
            }
            String entity = bill.getDataEntityType().getName();
            boolean payable = "ap_finapbill".equals(entity);
            String unSettleField = payable ? "unsettleamt" : "e_unsettledamt";
            for (DynamicObject row : bill.getDynamicObjectCollection(payable ? "detailentry" : entryKey(bill))) {
                if (row.getBigDecimal(unSettleField).signum() != 0) {
                    items.add(new BillSettleVO(entity, bill.getLong("id"), row.getLong("id"),
                        row.getBigDecimal(unSettleField)));
                }
            }
        }
        return items;
    }

    private static String entryKey(DynamicObject bill) {
        if (!bill.valueNames().contains("entry") && !bill.getDynamicObjectCollection("entryentity").isEmpty()) {
            return "entryentity";
        }
        return "entry";
    }
}
