// Stand-in for the receivables application's self settlement of receipts (fi ar recself: settleByVO): positive receipt rows against negative ones on the bills in the host's store, with settle records (ar_settlerecord) of relation "recself".
package kd.fi.ar.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * Each positive row settles with the negative rows in the order given, the smaller of the two
 * open amounts at a time; both rows' "e_unsettledamt" move toward zero and "e_settledamt" takes
 * the amount, and each positive row that settled gets one record.
 */
public class RecSelfSettleService {

    public void settleByVO(List<BillSettleVO> positives, List<BillSettleVO> negatives, SettleSchemeVO scheme, String settleType) {
        Map<Long, BigDecimal> open = new HashMap<>();
        Map<String, DynamicObject> bills = new LinkedHashMap<>();
        List<DynamicObject> records = new ArrayList<>();
        for (BillSettleVO positive : positives) {
            DynamicObject record = null;
            for (BillSettleVO negative : negatives) {
                BigDecimal positiveOpen = open.getOrDefault(positive.getEntryId(), positive.getUnSettleAmt());
                BigDecimal negativeOpen = open.getOrDefault(negative.getEntryId(), negative.getUnSettleAmt());
                BigDecimal amt = positiveOpen.min(negativeOpen.negate());
                if (amt.signum() <= 0) {
                    continue;
                }
                open.put(positive.getEntryId(), positiveOpen.subtract(amt));
                open.put(negative.getEntryId(), negativeOpen.add(amt));
                settle(bills, positive, amt);
                settle(bills, negative, amt.negate());
                if (record == null) {
                    DynamicObject bill = bills.get(positive.getEntityKey() + positive.getBillId());
                    record = BusinessDataServiceHelper.newDynamicObject("ar_settlerecord");
                    record.set("org", bill.get("org"));
                    record.set("billstatus", "C");
                    record.set("settlerelation", "recself");
                    record.set("settletype", settleType);
                    record.set("settledate", scheme.getSettleDate() == null ? new Date() : scheme.getSettleDate());
                    record.set("billentity", positive.getEntityKey());
                    record.set("mainbillid", positive.getBillId());
                    record.set("mainbillentryid", positive.getEntryId());
                    record.set("mainsettleamt", BigDecimal.ZERO);
                    records.add(record);
                }
                record.set("mainsettleamt", record.getBigDecimal("mainsettleamt").add(amt));
                DynamicObject row = record.getDynamicObjectCollection("entry").addNew();
                row.set("e_billentity", negative.getEntityKey());
                row.set("billid", negative.getBillId());
                row.set("billentryid", negative.getEntryId());
                row.set("settleamt", amt.negate());
            }
        }
        SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    /** Settles the amount on the item's row of its stored bill. */
    private static void settle(Map<String, DynamicObject> bills, BillSettleVO item, BigDecimal amt) {
        DynamicObject bill = bills.computeIfAbsent(item.getEntityKey() + item.getBillId(),
            key -> BusinessDataServiceHelper.loadSingle(item.getBillId(), item.getEntityKey()));
        String entryKey = bill.getDynamicObjectCollection("entry").isEmpty() ? "entryentity" : "entry";
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            if (row.getLong("id") == item.getEntryId()) {
                row.set("e_unsettledamt", row.getBigDecimal("e_unsettledamt").subtract(amt));
                row.set("e_settledamt", row.getBigDecimal("e_settledamt").add(amt));
            }
        }
    }
}
