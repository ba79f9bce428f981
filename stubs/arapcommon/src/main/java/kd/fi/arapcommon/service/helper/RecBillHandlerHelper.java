// Stand-in for the AR/AP module's receipt bill handling: loading receipt bills ("cas_recbill") and turning bills into settlement items.
package kd.fi.arapcommon.service.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.vo.BillSettleVO;

public class RecBillHandlerHelper {

    /** The receipt bills that pass the filters, whole. */
    public static DynamicObject[] loadRec(QFilter[] filters) {
        return BusinessDataServiceHelper.load("cas_recbill", null, filters);
    }

    /** One settlement item per entry row with an amount left to settle, as PayBillHandleHelper.getMainListVO makes them. */
    public static List<BillSettleVO> getAsstListVO(DynamicObject[] bills) {
        return PayBillHandleHelper.getMainListVO(bills);
    }
}
