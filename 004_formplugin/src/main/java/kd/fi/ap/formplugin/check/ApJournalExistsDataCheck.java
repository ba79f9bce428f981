/*
 * Supplies the payable-side entity name, ap_journal, to the journal-existence check inherited from
 * its base class.
 */
package kd.fi.ap.formplugin.check;

import kd.fi.arapcommon.check.ArApJournalExistsDataCheck;

/**
 * 应付单是否关联有效日记账
 *
 */
public class ApJournalExistsDataCheck extends ArApJournalExistsDataCheck{
    @Override
    public String getEntityName() {
        return "ap_journal";
    }
}
