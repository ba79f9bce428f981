// Stand-in for the AR/AP module's invoice type lookup: "bd_invoicetype" base data in the host's store, found by number, and the message for a missing invoice type.
package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class InvoiceTypeHelper {

    /** The id of the invoice type with the given number, or 0 when there is none. */
    public static Long getInvoiceTypePK(String number) {
        DynamicObject row = QueryServiceHelper.queryOne("bd_invoicetype", "id",
            new QFilter[] {new QFilter("number", "=", number)});
        return row == null ? 0L : row.getLong("id");
    }

    /** Every invoice type by its number, as whole objects; a map the caller may change. */
    public static Map<String, DynamicObject> getInvoiceTypeMap() {
        Map<String, DynamicObject> types = new HashMap<>();
        for (DynamicObject type : BusinessDataServiceHelper.load("bd_invoicetype", "id,number,name", new QFilter[0])) {
            types.put(type.getString("number"), type);
        }
        return types;
    }

    /** The id of every invoice type by its number; a map the caller may change. */
    public static Map<String, Long> getInvoiceTypePKMap() {
        Map<String, Long> ids = new HashMap<>();
        for (DynamicObject type : QueryServiceHelper.query("bd_invoicetype", "id,number", new QFilter[0])) {
            ids.put(type.getString("number"), type.getLong("id"));
        }
        return ids;
    }

    /** The message given when an invoice names no invoice type. */
    public static String getValidateInfo() {
        return ResManager.loadKDString("发票类型不能为空，请选择发票类型。", "InvoiceTypeHelper_0", "fi-arapcommon");
    }
}
