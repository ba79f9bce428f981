// Stand-in for the AR/AP module's payable bill handling: the fields the lock write-back reads and the loading of payables.
package kd.fi.arapcommon.service.helper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FinApBillHandleHelper {

    /** The payable fields the lock write-back reads and writes. */
    public static List<String> getLockWBSelector() {
        return Arrays.asList("id", "org", "basecurrency", "pricetaxtotal", "detailentry", "e_pricetaxtotal",
            "lockedamt", "unlockamt", "planentity", "planpricetax", "planlockedamt", "unplanlockamt");
    }

    /** The payables ("ap_finapbill") that pass the filters, whole. */
    public static DynamicObject[] load(QFilter[] filters) {
        return BusinessDataServiceHelper.load("ap_finapbill", null, filters);
    }
}
