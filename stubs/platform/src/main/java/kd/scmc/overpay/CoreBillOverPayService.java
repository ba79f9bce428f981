// Stand-in for the supply chain's services that give the over-payment limits of purchase orders, purchase contracts and outsourcing orders (scmc pm PurOrderService, conm PurConmService, sctm ScPoService: queryOverPayParamAndAmount), read from the core bills in the host's store.
package kd.scmc.overpay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A core bill is an object of its entity ("pm_purorderbill", "conm_purcontract", "sctm_scpo") with
 * "supplier" and "settlecurrency" references, "isallowoverpay" and "billentry" rows ("id", "seq",
 * "entrysettleorg" reference, "amountandtax", "baseqty", optionally "receivebaseqtyup", the base
 * quantity with the receiving upper limit).
 */
public abstract class CoreBillOverPayService {

    private final String entity;

    protected CoreBillOverPayService(String entity) {
        this.entity = entity;
    }

    /**
     * For each asked core bill that is stored, its "isallowoverpay", "billid", "supplier" and
     * "settlecurrency" ids and its "entryinfo": the asked rows that it has, each with "entryid",
     * "seq", "settleorg" id, "amountandtax", "baseqty" and, where the row has one, "receivebaseqtyup".
     */
    public List<Map<String, Object>> queryOverPayParamAndAmount(Map<Long, Set<Long>> entryIdsByBill) {
        List<Map<String, Object>> result = new ArrayList<>(entryIdsByBill.size());
        for (Map.Entry<Long, Set<Long>> asked : entryIdsByBill.entrySet()) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(asked.getKey(), entity);
            if (bill == null) {
                continue;
            }
            Map<String, Object> info = new HashMap<>(8);
            info.put("isallowoverpay", bill.getBoolean("isallowoverpay"));
            info.put("billid", bill.getLong("id"));
            info.put("supplier", bill.getLong("supplier.id"));
            info.put("settlecurrency", bill.getLong("settlecurrency.id"));
            List<Map<String, Object>> entries = new ArrayList<>();
            for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                if (!asked.getValue().contains(row.getLong("id"))) {
                    continue;
                }
                Map<String, Object> entry = new HashMap<>(8);
                entry.put("entryid", row.getLong("id"));
                entry.put("seq", row.getInt("seq"));
                entry.put("settleorg", row.getLong("entrysettleorg.id"));
                entry.put("amountandtax", row.getBigDecimal("amountandtax"));
                entry.put("baseqty", row.getBigDecimal("baseqty"));
                if (row.valueNames().contains("receivebaseqtyup")) {
                    entry.put("receivebaseqtyup", row.getBigDecimal("receivebaseqtyup"));
                }
                entries.add(entry);
            }
            info.put("entryinfo", entries);
            result.add(info);
        }
        return result;
    }

    /** Purchase orders. */
    public static class PurOrderService extends CoreBillOverPayService {
        public PurOrderService() {
            super("pm_purorderbill");
        }
    }

    /** Purchase contracts. */
    public static class PurConmService extends CoreBillOverPayService {
        public PurConmService() {
            super("conm_purcontract");
        }
    }

    /** Outsourcing purchase orders. */
    public static class ScPoService extends CoreBillOverPayService {
        public ScPoService() {
            super("sctm_scpo");
        }
    }
}
