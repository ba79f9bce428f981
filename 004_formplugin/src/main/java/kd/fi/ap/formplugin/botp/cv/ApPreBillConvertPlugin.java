/*
 * After conversion, this replaces the payment plan of each financial payable bill with a single
 * row built from header values. Plan rows produced by the mapping are cleared first. A new row is
 * then created from the plan collection's item type in the entity metadata. Due date and
 * settlement type come from the header. Plan, unlockable and unsettled amounts come from the
 * price-tax total, local amounts come from its local total, and the locked and settled amounts
 * start at zero.
 */
package kd.fi.ap.formplugin.botp.cv;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.property.EntryProp;

public class ApPreBillConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("ap_finapbill");
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject finapBill = entity.getDataEntity();
            DynamicObjectCollection planEntries = finapBill.getDynamicObjectCollection("planentity");
            // Clearing drops the rows the mapping produced, so exactly one plan row remains after
            // the add below.
            if (planEntries.size() > 0) {
                planEntries.clear();
            }
            // The row type is looked up by the bill's own entity name, so the new row matches the
            // collection it is added to.
            EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType(finapBill.getDataEntityType().getName()).findProperty("planentity");
            DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();
            DynamicObject planEntry = new DynamicObject(dt);

            // 按单据头重建唯一一行付款计划
            planEntry.set("planduedate", finapBill.get("premduedate"));
            planEntry.set("plansettletype", finapBill.get("settlementtype"));
            planEntry.set("planpricetax", finapBill.get("pricetaxtotal"));
            planEntry.set("planpricetaxloc", finapBill.get("pricetaxtotalbase"));
            // A new plan row is fully open: for example, a total of 500 gives locked 0, unlockable
            // 500, settled 0 and unsettled 500.
            planEntry.set("planlockedamt", BigDecimal.ZERO);
            planEntry.set("unplanlockamt", finapBill.get("pricetaxtotal"));
            planEntry.set("plansettledamt", BigDecimal.ZERO);
            planEntry.set("plansettledlocamt", BigDecimal.ZERO);
            planEntry.set("unplansettleamt", finapBill.get("pricetaxtotal"));
            planEntry.set("unplansettlelocamt", finapBill.get("pricetaxtotalbase"));
            finapBill.getDynamicObjectCollection("planentity").add(planEntry);
        }
    }
}
