// Stand-in for the AR/AP module's payable bill handling: the fields the lock write-back and the payable operations read, and the loading of payables.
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

    /**
     * The payable fields the AR/AP handling of a payable reads on its operations: head, amounts
     * and statuses, detail rows with their open amounts, and plan rows.
     */
    public static List<String> getSelector() {
        return Arrays.asList("id", "billno", "billstatus", "org", "billtypeid", "biztype", "bizdate", "asstacttype",
            "asstact", "currency", "basecurrency", "exchangerate", "quotation", "amount", "pricetaxtotal",
            "pricetaxtotalbase", "unsettleamount", "unsettleamountbase", "settleamount", "settlestatus",
            "verifystatus", "detailentry", "e_pricetaxtotal", "unsettleamt", "settledamt", "lockedamt", "unlockamt",
            "e_unverifyamount", "unverifyquantity", "planentity", "planpricetax", "unplansettleamt",
            "plansettledamt", "planlockedamt", "unplanlockamt");
    }

    /** The payables ("ap_finapbill") that pass the filters, whole. */
    public static DynamicObject[] load(QFilter[] filters) {
        return BusinessDataServiceHelper.load("ap_finapbill", null, filters);
    }
}
