// Stand-in for the AR/AP module's check that a liquidation bill is drawn wholly from source bills: it has rows and each names the source bill and row it was drawn from.
package kd.fi.arapcommon.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class AllEntriesIsDrawValidator extends AbstractValidator {

    /**
     * A bill without "entryentity" rows fails; otherwise each row without "sourcebillid" or
     * "sourceentryid" gives one message.
     */
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObjectCollection rows = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
            if (rows.isEmpty()) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：没有明细，请先选择源单。",
                    "AllEntriesIsDrawValidator_0", "fi-arapcommon"), dataEntity.getBillNo()));
                continue;
            }
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                if (row.getLong("sourcebillid") == 0L || row.getLong("sourceentryid") == 0L) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "%1$s：第%2$s行不是从源单选取的，请从源单选取。", "AllEntriesIsDrawValidator_1", "fi-arapcommon"),
                        dataEntity.getBillNo(), i + 1));
                }
            }
        }
    }
}
