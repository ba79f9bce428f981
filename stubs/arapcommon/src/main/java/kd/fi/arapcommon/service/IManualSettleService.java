// Stand-in for the AR/AP module's manual settlement service: settles the rows chosen on the manual settlement screen, with loaders of the bills it settles.
package kd.fi.arapcommon.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ManualSettleParam;

public interface IManualSettleService {

    /** Settles the chosen main rows against the chosen assistant rows. */
    void manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam manualParam)
        throws KDBizException;

    /** The receipt bills ("cas_recbill") with the ids, whole; none for no ids. */
    default DynamicObject[] reloadRecArr(Set<Long> ids) {
        return ids.isEmpty() ? new DynamicObject[0]
            : RecBillHandlerHelper.loadRec(new QFilter[] {new QFilter("id", "in", ids)});
    }

    /** The receivable refund bills ("ar_receivedbill") with the ids, whole; none for no ids. */
    default DynamicObject[] reloadRecedArr(Set<Long> ids) {
        return ids.isEmpty() ? new DynamicObject[0]
            : BusinessDataServiceHelper.load("ar_receivedbill", null, new QFilter[] {new QFilter("id", "in", ids)});
    }

    /** The payment bills ("cas_paybill") with the ids, whole; none for no ids. */
    default DynamicObject[] reloadPayArr(Set<Long> ids) {
        return ids.isEmpty() ? new DynamicObject[0]
            : PayBillHandleHelper.loadPay(new QFilter[] {new QFilter("id", "in", ids)});
    }

    /** The payable refund bills ("ap_paidbill") with the ids, whole; none for no ids. */
    default DynamicObject[] reloadPaidArr(Set<Long> ids) {
        return ids.isEmpty() ? new DynamicObject[0]
            : BusinessDataServiceHelper.load("ap_paidbill", null, new QFilter[] {new QFilter("id", "in", ids)});
    }

    /** The items with a positive amount. */
    default List<BillSettleVO> getPositiveList(List<BillSettleVO> items) {
        List<BillSettleVO> positive = new ArrayList<>();
        for (BillSettleVO item : items) {
            if (item.getUnSettleAmt().signum() > 0) {
                positive.add(item);
            }
        }
        return positive;
    }

    /** The items with a negative amount. */
    default List<BillSettleVO> getNegativeList(List<BillSettleVO> items) {
        List<BillSettleVO> negative = new ArrayList<>();
        for (BillSettleVO item : items) {
            if (item.getUnSettleAmt().signum() < 0) {
                negative.add(item);
            }
        }
        return negative;
    }
}
