// Stand-in for the base data's invoice business type service (bd bd InvoiceBizTypeService: getInvoiceBizType), reading the types (bd_invoicebiztype) in the host's store.
package kd.bd.invoice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InvoiceBizTypeService {

    /**
     * The "id" of the invoice business type stored for the invoice category
     * ("invoicecategory"), null when none is; the business ids of the caller do not narrow it.
     */
    public Map<String, Object> getInvoiceBizType(Long invoiceCategoryId, String bizIds) {
        DynamicObject type = QueryServiceHelper.queryOne("bd_invoicebiztype", "id",
            new QFilter[] {new QFilter("invoicecategory", "=", invoiceCategoryId)});
        if (type == null) {
            return null;
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("id", type.getLong("id"));
        return result;
    }
}
