/*
 * Payable variant of the inherited journal-uniqueness check, run on ap_busbill with isAr returning
 * false.
 */
package kd.fi.ap.formplugin.check;

import kd.fi.arapcommon.check.ArApJournalUniqueDataCheck;

/**
 * 检查资产暂估单是否存在多条日记账(暂估单审核)
 */
public class BusApJournalUniqueDataCheck extends ArApJournalUniqueDataCheck {
    @Override
    public String getEntityName() {
        return "ap_busbill";
    }

    @Override
    public boolean isAr() {
        return false;
    }
}
