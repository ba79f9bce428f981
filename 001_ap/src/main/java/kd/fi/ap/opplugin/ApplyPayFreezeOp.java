/*
 * Guards the freeze operation on payment-apply bills with an inline validator. For each bill it
 * sums e_approvedamt and lockedamt over all entries and rejects the bill when the two totals are
 * equal, meaning nothing is left unlocked to freeze.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

public class ApplyPayFreezeOp extends AbstractOperationServicePlugIn {

    /**
     * Loads the settlement org and the two entry amounts that the validator reads.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> selecter = e.getFieldKeys();
        selecter.add("settleorg");
        selecter.add("entry.lockedamt");
        selecter.add("entry.e_approvedamt");
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            public void validate() {
                long orgId = 0L;
                for(ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject info = dataEntity.getDataEntity();
                    long billOrgId = (Long)info.getDynamicObject("settleorg").getPkValue();
                    if(orgId == 0L) {
                        orgId = billOrgId;
                    }
                    DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
                    BigDecimal e_approvedamt = BigDecimal.ZERO;
                    BigDecimal lockedamt = BigDecimal.ZERO;
                    // Totals are kept per bill and restart at zero for each one.
                    for(DynamicObject entry : entrys) {
                        e_approvedamt = e_approvedamt.add(entry.getBigDecimal("e_approvedamt"));
                        lockedamt = lockedamt.add(entry.getBigDecimal("lockedamt"));
                    }
                    // compareTo ignores scale, so 300.00 approved against 300 locked rejects the
                    // bill with message ApplyPayFreezeOp_0, while 300 approved against 100 locked
                    // passes. A negative difference also passes.
                    if(e_approvedamt.subtract(lockedamt).compareTo(BigDecimal.ZERO) == 0) {
                        addMessage(dataEntity, ResManager.loadKDString("\u660e\u7ec6.\u6838\u51c6\u91d1\u989d-\u660e\u7ec6.\u5df2\u9501\u5b9a\u91d1\u989d\u4e0d\u7b49\u4e8e0\u7684\u6570\u636e\u624d\u5141\u8bb8\u51bb\u7ed3\uff01", "ApplyPayFreezeOp_0", "fi-ap-opplugin", new Object[0]));
                    }
                }

            }
        });
    }
}
