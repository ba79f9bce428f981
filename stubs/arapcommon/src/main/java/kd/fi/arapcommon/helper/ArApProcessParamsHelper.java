// Stand-in for the AR/AP module's write-back to supply chain bills: the quantity and amount payables take up on the stock or order rows they were made from.
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Links;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ArApProcessParamsHelper {

    /**
     * For each payable detail row made from a supply chain row (a link from a bill of an entity
     * outside the AR/AP and cash ones, "ap_", "ar_", "cas_"), the source row's "apjoinqty" goes up
     * by the row's "quantity" and its "apjoinamount" by its "e_pricetaxtotal" when isAudit, and
     * down again otherwise. The source bills are saved.
     */
    public static void writeBackScmcBill(DynamicObject[] bills, boolean isAudit) {
        Map<Long, DynamicObject> rowsById = new HashMap<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("detailentry")) {
                rowsById.put(row.getLong("id"), row);
            }
        }
        Map<String, DynamicObject> sources = new LinkedHashMap<>();
        for (Links.Link link : Links.all()) {
            DynamicObject row = rowsById.get(link.targetEntryId);
            if (row == null || !"ap_finapbill".equals(link.targetEntity) || link.sourceEntryId == 0L
                || link.sourceEntity.startsWith("ap_") || link.sourceEntity.startsWith("ar_")
                || link.sourceEntity.startsWith("cas_")) {
                continue;
            }
            DynamicObject source = sources.computeIfAbsent(link.sourceEntity + "#" + link.sourceId,
                key -> BusinessDataServiceHelper.loadSingle(link.sourceId, link.sourceEntity));
            DynamicObject sourceRow = source == null ? null : findRow(source, link.sourceEntryId);
            if (sourceRow == null) {
                continue;
            }
            BigDecimal qty = row.getBigDecimal("quantity");
            BigDecimal amount = row.getBigDecimal("e_pricetaxtotal");
            if (!isAudit) {
                qty = qty.negate();
                amount = amount.negate();
            }
            sourceRow.set("apjoinqty", sourceRow.getBigDecimal("apjoinqty").add(qty));
            sourceRow.set("apjoinamount", sourceRow.getBigDecimal("apjoinamount").add(amount));
        }
        if (!sources.isEmpty()) {
            SaveServiceHelper.save(sources.values().toArray(new DynamicObject[0]));
        }
    }

    /** The row with the id in any entry of the bill. */
    private static DynamicObject findRow(DynamicObject bill, long rowId) {
        for (String name : bill.valueNames()) {
            Object value = bill.get(name);
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (row.getLong("id") == rowId) {
                        return row;
                    }
                }
            }
        }
        return null;
    }
}
