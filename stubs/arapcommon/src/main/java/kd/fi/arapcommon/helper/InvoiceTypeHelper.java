// Stand-in for the AR/AP module's invoice type lookup: "bd_invoicetype" base data in the host's store, found by number.
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InvoiceTypeHelper {

    /** The id of the invoice type with the given number, or 0 when there is none. */
    public static Long getInvoiceTypePK(String number) {
        DynamicObject row = QueryServiceHelper.queryOne("bd_invoicetype", "id",
            new QFilter[] {new QFilter("number", "=", number)});
        return row == null ? 0L : row.getLong("id");
    }
}
