// Stand-in for the platform's data provider of a list: the stored bills of the list's entity that pass its filters, in its order (the list host gives the entity, filters and order); plug-ins may give their own.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    private String entityId;
    private QFilter[] filters = new QFilter[0];
    private String orderBy;

    /** The list host's query: the list's entity, its filters and order. */
    public void setQuery(String entityId, QFilter[] filters, String orderBy) {
        this.entityId = entityId;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    /** The rows from start on, at most limit of them (all when limit is negative). */
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = Store.load(entityId, filters, orderBy);
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = limit < 0 ? rows.size() : Math.min(rows.size(), from + limit);
        return new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityId), null, rows.subList(from, to));
    }

    /** Whether selecting all rows takes only their ids. */
    protected boolean isOnlyPK4SelectedAllRows() {
        return false;
    }
}
