// Stand-in for the AR/AP module's form services: the units of measure each material of a bill's rows may be kept in, and a bill model's rows held to them.
package kd.fi.arapcommon.form;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FormServiceHelper {

    /**
     * Fills unitIdsByMaterial with the units each material of the rows (field materialKey) may be
     * kept in: its base unit ("baseunit") and every unit its conversions ("bd_measureunitconv":
     * material, srcunit, desunit) lead from or to. Materials already in the map are not looked up
     * again.
     */
    public static void checkMeasureUnitRange(DynamicObjectCollection rows, String materialKey,
                                             Map<Long, Set<Long>> unitIdsByMaterial) {
        for (DynamicObject row : rows) {
            DynamicObject material = row.getDynamicObject(materialKey);
            if (material == null || unitIdsByMaterial.containsKey(material.getLong("id"))) {
                continue;
            }
            long materialId = material.getLong("id");
            Set<Long> unitIds = new HashSet<>();
            DynamicObject baseUnit = material.getDynamicObject("baseunit");
            if (baseUnit != null) {
                unitIds.add(baseUnit.getLong("id"));
            }
            for (DynamicObject conversion : QueryServiceHelper.query("bd_measureunitconv", "srcunit,desunit",
                new QFilter[] {new QFilter("material", "=", materialId)})) {
                unitIds.add(conversion.getLong("srcunit"));
                unitIds.add(conversion.getLong("desunit"));
            }
            unitIds.remove(0L);
            unitIdsByMaterial.put(materialId, unitIds);
        }
    }

    /**
     * On a bill's model: a row of the entry whose unit (unitKey) is not one its material
     * (materialKey) may be kept in loses the unit, so that the material's base unit takes its place.
     */
    public static void checkMeasureUnitRange(IDataModel model, String entryKey, String materialKey, String unitKey) {
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        Map<Long, Set<Long>> unitIds = new HashMap<>();
        checkMeasureUnitRange(rows, materialKey, unitIds);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject material = rows.get(i).getDynamicObject(materialKey);
            DynamicObject unit = rows.get(i).getDynamicObject(unitKey);
            if (material != null && unit != null && !unitIds.get(material.getLong("id")).contains(unit.getLong("id"))) {
                model.setValue(unitKey, null, i);
            }
        }
    }

    /**
     * Limits the unit field's selection list to the units the material of the row (materialKey of
     * the entry) may be kept in; a row without a material lists every unit.
     */
    public static void addMeasureUnitFilter(IDataModel model, String materialKey, String entryKey, BasedataEdit unitEdit) {
        unitEdit.addBeforeF7SelectListener(evt -> {
            int row = evt.getRow() >= 0 ? evt.getRow() : model.getEntryCurrentRowIndex(entryKey);
            if (row < 0 || row >= model.getEntryRowCount(entryKey)) {
                return;
            }
            DynamicObject material = (DynamicObject) model.getValue(materialKey, row);
            if (material == null) {
                return;
            }
            DynamicObjectCollection rows = new DynamicObjectCollection();
            rows.add(model.getEntryEntity(entryKey).get(row));
            Map<Long, Set<Long>> unitIds = new HashMap<>();
            checkMeasureUnitRange(rows, materialKey, unitIds);
            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters()
                .add(new QFilter("id", "in", unitIds.get(material.getLong("id"))));
        });
    }

    /**
     * After the payment property changed to one based on amount ("isbasedonamt"), each row's
     * quantity becomes 1, or -1 on a row whose quantity is negative; other properties leave the
     * quantities as they are.
     */
    public static void paypropertyChanged(IDataModel model, String entryKey, String quantityKey) {
        DynamicObject payProperty = (DynamicObject) model.getValue("payproperty");
        if (payProperty == null || !payProperty.getBoolean("isbasedonamt")) {
            return;
        }
        int count = model.getEntryRowCount(entryKey);
        for (int i = 0; i < count; i++) {
            Object quantity = model.getValue(quantityKey, i);
            boolean negative = quantity instanceof BigDecimal && ((BigDecimal) quantity).signum() < 0;
            BigDecimal one = negative ? BigDecimal.ONE.negate() : BigDecimal.ONE;
            if (!(quantity instanceof BigDecimal) || ((BigDecimal) quantity).compareTo(one) != 0) {
                model.setValue(quantityKey, one, i);
            }
        }
    }

    /** Puts a head field's old value back, quietly, and shows it. */
    public static void recoverOldValue(IFormView view, String key, Object oldValue) {
        IDataModel model = view.getModel();
        model.beginInit();
        try {
            model.setValue(key, oldValue);
        } finally {
            model.endInit();
        }
        view.updateView(key);
    }

    /** Puts an entry field's old value back on the row, quietly, and shows it. */
    public static void recoverOldValue(IFormView view, String key, Object oldValue, int row) {
        IDataModel model = view.getModel();
        model.beginInit();
        try {
            model.setValue(key, oldValue, row);
        } finally {
            model.endInit();
        }
        view.updateView(key, row);
    }
}
