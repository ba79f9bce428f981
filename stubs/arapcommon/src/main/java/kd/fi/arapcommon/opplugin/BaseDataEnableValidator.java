// Stand-in for the AR/AP module's check that the base data a bill refers to is not disabled.
package kd.fi.arapcommon.opplugin;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class BaseDataEnableValidator extends AbstractValidator {

    /**
     * Every reference on the bill head and on its entry rows whose object keeps an "enable" value
     * that is off (false, 0) gives one message naming the field, the row and the object. References
     * to objects without an "enable" value are not base data that can be disabled.
     */
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            for (String name : new ArrayList<>(bill.valueNames())) {
                Object value = bill.get(name);
                if (value instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) value;
                    for (int i = 0; i < rows.size(); i++) {
                        DynamicObject row = rows.get(i);
                        for (String field : new ArrayList<>(row.valueNames())) {
                            Object ref = row.get(field);
                            if (isDisabled(ref)) {
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                    "%1$s第%2$s行：%3$s“%4$s”已禁用，请修改。", "BaseDataEnableValidator_1",
                                    "fi-arapcommon"), name, i + 1, field, label((DynamicObject) ref)));
                            }
                        }
                    }
                } else if (isDisabled(value)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s“%2$s”已禁用，请修改。",
                        "BaseDataEnableValidator_0", "fi-arapcommon"), name, label((DynamicObject) value)));
                }
            }
        }
    }

    private static boolean isDisabled(Object value) {
        if (!(value instanceof DynamicObject)) {
            return false;
        }
        DynamicObject object = (DynamicObject) value;
        return object.valueNames().contains("enable") && object.get("enable") != null && !object.getBoolean("enable");
    }

    private static String label(DynamicObject object) {
        String name = object.getString("name");
        return name.isEmpty() ? object.getString("number") : name;
    }
}
