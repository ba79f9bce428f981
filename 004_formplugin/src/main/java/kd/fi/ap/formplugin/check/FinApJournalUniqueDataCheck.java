/*
 * Payable variant of the inherited journal-uniqueness check on ap_finapbill, with isAr returning
 * false.
 */
package kd.fi.ap.formplugin.check;

import kd.fi.arapcommon.check.ArApJournalUniqueDataCheck;

/**
 * 检查财务暂估单(资产无形核销单)是否存在多条日记账
 */
public class FinApJournalUniqueDataCheck extends ArApJournalUniqueDataCheck {
    @Override
    public String getEntityName() {
        return "ap_finapbill";
    }

    @Override
    public boolean isAr() {
        return false;
    }
}
