// Stand-in for the AR/AP module's form services: the units of measure each material of a bill's rows may be kept in.
package kd.fi.arapcommon.form;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
}
