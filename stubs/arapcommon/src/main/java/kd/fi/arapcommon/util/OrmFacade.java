// Stand-in for the AR/AP module's facade over the platform's data loading: objects of an entity loaded from the host's store.
package kd.fi.arapcommon.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrmFacade {

    /** The object of the entity with the key, with the listed fields (entries as "entry.field"); null when none has it. */
    public DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName, selectProperties);
    }
}
