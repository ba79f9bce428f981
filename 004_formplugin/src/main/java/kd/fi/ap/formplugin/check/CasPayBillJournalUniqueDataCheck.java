/*
 * Runs the inherited journal-uniqueness check on cas_paybill for the payable side, and narrows the
 * candidate bills through an overridden base filter.
 */
package kd.fi.ap.formplugin.check;

import java.util.Arrays;

import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.check.ArApJournalUniqueDataCheck;

public class CasPayBillJournalUniqueDataCheck extends ArApJournalUniqueDataCheck {
    @Override
    public String getEntityName() {
        return("cas_paybill");
    }

    @Override
    protected QFilter getBaseFilter(){
        // Only bills whose payment type is flagged as part payment, and whose billstatus is
        // neither A nor B, take part in the check.
        return new QFilter("paymenttype.ispartpayment", "=", Boolean.TRUE)
                .and(new QFilter("billstatus", "not in", Arrays.asList("A","B")));
    }

    @Override
    protected boolean isAr() {
        return false;
    }
}
