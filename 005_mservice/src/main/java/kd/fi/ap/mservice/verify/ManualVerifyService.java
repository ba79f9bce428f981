/*
 * manualVerify turns the selected rows into VerifyRow objects on loaded bills, pairs them by
 * material key, writes back each side, then saves one record per main row and returns the record
 * keys through the param. Write-back uses each row's own requested quantity and amount, not the
 * paired parts; the pairing only shapes the record entries. Rows of the same bill share one bill
 * object, so write-back changes accumulate on it before the single save.
 */
package kd.fi.ap.mservice.verify;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.mservice.IManualVerifyService;
import kd.fi.ap.vo.ManualVerifyParam;

/**
 * 手工核销：界面选中的主方行与辅方行按物料（及版本、辅助属性、配置号、跟踪号）分组，组内按本次核销基本数量的绝对值依次配对。
 * 每一行核销其本次核销数量与金额：财务应付单明细（detailentry）减少未核销数量、未核销金额，增加已核销数量、已核销金额，表头未核销金额与核销状态随之更新；
 * 入库类单据分录（billentry）减少未核销数量。每条主方行生成一张核销记录（ap_verifyrecord），配对的辅方行逐条记入核销记录分录。
 */
public class ManualVerifyService implements IManualVerifyService {

    private static final String FINAPBILL = "ap_finapbill";

    private static final String VERIFY_RECORD = "ap_verifyrecord";

    /**
     * Main and assistant entity keys decide the entry collection and the write-back fields: only
     * ap_finapbill uses detailentry and the payable fields.
     */
    private final String mainEntity;

    private final String asstEntity;

    private final String verifyRelation;

    /**
     * @param mainEntity 主方单据标识
     * @param asstEntity 辅方单据标识
     * @param verifyRelation 核销关系
     */
    public ManualVerifyService(String mainEntity, String asstEntity, String verifyRelation) {
        this.mainEntity = mainEntity;
        this.asstEntity = asstEntity;
        this.verifyRelation = verifyRelation;
    }

    @Override
    public void manualVerify(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualVerifyParam param) {
        List<VerifyRow> mains = toRows(mainEntity, "main_", mainRows);
        List<VerifyRow> assts = toRows(asstEntity, "asst_", asstRows);
        List<Object> recordPks = new ArrayList<>(mains.size());
        param.setRecordPks(recordPks);
        if (mains.isEmpty() || assts.isEmpty()) {
            return;
        }
        // Pairing reads only the open base quantities, so it must run before records are built but
        // does not depend on write-back.
        Map<VerifyRow, List<Pair>> pairs = pair(mains, assts);
        writeBack(mains);
        writeBack(assts);
        // Every record gets the org from the param, not from the bills.
        DynamicObject[] records = buildRecords(pairs, param.getOrgId());
        SaveServiceHelper.save(records);
        // Keys are read after the save.
        for (DynamicObject record : records) {
            recordPks.add(record.getPkValue());
        }
    }

    /**
     * 界面行转为核销行：本次核销数量为0的行不参与；单据按ID整单加载，同一单据的行共用一个单据对象
     */
    private List<VerifyRow> toRows(String entity, String prefix, DynamicObject[] rows) {
        // The set removes duplicate ids so each bill loads once and all its rows share one object.
        Set<Long> billIds = new LinkedHashSet<>(rows.length);
        for (DynamicObject row : rows) {
            billIds.add(row.getLong(prefix + "id"));
        }
        Map<Long, DynamicObject> bills = new HashMap<>(billIds.size());
        // An empty id set skips the load.
        if (!billIds.isEmpty()) {
            for (DynamicObject bill : BusinessDataServiceHelper.load(entity, null, new QFilter[]{new QFilter("id", "in", billIds)})) {
                bills.put(bill.getLong("id"), bill);
            }
        }
        String entryKey = FINAPBILL.equals(entity) ? "detailentry" : "billentry";
        List<VerifyRow> verifyRows = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            BigDecimal qty = row.getBigDecimal(prefix + "curverifyqty");
            DynamicObject bill = bills.get(row.getLong(prefix + "id"));
            // Rows with zero requested quantity, or whose bill did not load, are dropped, as are
            // rows whose entry id is not found in the bill.
            if (qty.signum() == 0 || bill == null) {
                continue;
            }
            long entryId = row.getLong(prefix + "entryid");
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                if (entry.getLong("id") == entryId) {
                    verifyRows.add(new VerifyRow(entity, bill, entry, materialKey(prefix, row), qty,
                            row.getBigDecimal(prefix + "curverifybaseqty"), row.getBigDecimal(prefix + "curverifyamt")));
                    break;
                }
            }
        }
        return verifyRows;
    }

    /**
     * Appends each field's key or raw value followed by a bar, with null as empty, so two rows
     * agree only when all five fields agree; material 100 with nothing else gives 100|||||.
     */
    private static String materialKey(String prefix, DynamicObject row) {
        StringBuilder key = new StringBuilder();
        for (String field : new String[]{"material", "materialversion", "assistantattr", "configuredcode", "tracknumber"}) {
            Object value = row.get(prefix + field);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            key.append(value == null ? "" : value).append('|');
        }
        return key.toString();
    }

    /**
     * 同物料的主方行与辅方行依次配对，每对核销两者剩余基本数量绝对值的较小者；辅方核销金额按基本数量比例分摊，辅方行最后一次配对取余下金额
     */
    private Map<VerifyRow, List<Pair>> pair(List<VerifyRow> mains, List<VerifyRow> assts) {
        // Main rows are served in input order, each walking the assistant rows in input order and
        // stopping once exhausted. Open base quantities are absolute values, so a positive and a
        // negative row can pair. Example: a main row of 6 against assistant rows of 4 and 5 takes
        // 4, then 2.
        Map<VerifyRow, List<Pair>> pairs = new LinkedHashMap<>(mains.size());
        for (VerifyRow main : mains) {
            List<Pair> mainPairs = new ArrayList<>(4);
            pairs.put(main, mainPairs);
            for (VerifyRow asst : assts) {
                if (main.openBaseQty.signum() == 0) {
                    break;
                }
                if (asst.openBaseQty.signum() == 0 || !main.materialKey.equals(asst.materialKey)) {
                    continue;
                }
                BigDecimal baseQty = main.openBaseQty.min(asst.openBaseQty);
                BigDecimal amt;
                // The pair that uses the rest of an assistant row takes its remaining amount;
                // others take a share of the full amount over the full base quantity. Example: 100
                // over 3 units paired 1 at a time gives 33.33, 33.33, then 33.34.
                if (baseQty.compareTo(asst.openBaseQty) == 0) {
                    amt = asst.openAmt;
                } else {
                    amt = asst.amt.multiply(baseQty).divide(asst.baseQty.abs(), Math.max(2, asst.amt.scale()), RoundingMode.HALF_UP);
                }
                main.openBaseQty = main.openBaseQty.subtract(baseQty);
                asst.openBaseQty = asst.openBaseQty.subtract(baseQty);
                asst.openAmt = asst.openAmt.subtract(amt);
                // The stored base quantity takes the sign of the assistant row's base quantity.
                mainPairs.add(new Pair(asst, asst.baseQty.signum() < 0 ? baseQty.negate() : baseQty, amt));
            }
        }
        return pairs;
    }

    /**
     * Applies each row's requested quantity and amount; on the payable side the header unverified
     * amount drops by each row's amount. Bills are collected by id so each saves once.
     */
    private void writeBack(List<VerifyRow> rows) {
        Map<Long, DynamicObject> bills = new LinkedHashMap<>(rows.size());
        for (VerifyRow row : rows) {
            DynamicObject entry = row.entry;
            if (FINAPBILL.equals(row.entity)) {
                entry.set("unverifyquantity", entry.getBigDecimal("unverifyquantity").subtract(row.qty));
                entry.set("verifyquantity", entry.getBigDecimal("verifyquantity").add(row.qty));
                entry.set("e_unverifyamount", entry.getBigDecimal("e_unverifyamount").subtract(row.amt));
                entry.set("verifyamount", entry.getBigDecimal("verifyamount").add(row.amt));
                row.bill.set("unverifyamount", row.bill.getBigDecimal("unverifyamount").subtract(row.amt));
            } else {
                entry.set("unverifyqty", entry.getBigDecimal("unverifyqty").subtract(row.qty));
            }
            bills.put(row.bill.getLong("id"), row.bill);
        }
        // Every row in one list has the same entity, so the first row decides whether statuses are
        // recomputed.
        if (!rows.isEmpty() && FINAPBILL.equals(rows.get(0).entity)) {
            for (DynamicObject bill : bills.values()) {
                bill.set("verifystatus", getVerifyStatus(bill));
            }
        }
        if (!bills.isEmpty()) {
            SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * 各行都没有未核销数量为已核销（30），有已核销数量为部分核销（20），否则为未核销（10）
     */
    private static String getVerifyStatus(DynamicObject apBill) {
        boolean allVerified = true;
        boolean anyVerified = false;
        for (DynamicObject entry : apBill.getDynamicObjectCollection("detailentry")) {
            if (entry.getBigDecimal("unverifyquantity").signum() != 0) {
                allVerified = false;
            }
            if (entry.getBigDecimal("verifyquantity").signum() != 0) {
                anyVerified = true;
            }
        }
        if (allVerified) {
            return AbstractAutoVerifyService.VERIFIED;
        }
        return anyVerified ? AbstractAutoVerifyService.PARTVERIFIED : AbstractAutoVerifyService.UNVERIFIED;
    }

    /**
     * A main row that found no pair still gets a record, with no entries; the record quantity and
     * amount are the main row's requested values.
     */
    private DynamicObject[] buildRecords(Map<VerifyRow, List<Pair>> pairs, long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        // One sequence for all records of this call; an org with no records starts at 1.
        int verifySeq = getNextVerifySeq(orgId);
        Date verifyDate = new Date();
        List<DynamicObject> records = new ArrayList<>(pairs.size());
        for (Map.Entry<VerifyRow, List<Pair>> mainPairs : pairs.entrySet()) {
            VerifyRow main = mainPairs.getKey();
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(VERIFY_RECORD);
            record.set("org", org);
            record.set("verifyrelation", verifyRelation);
            record.set("verifyseq", verifySeq);
            record.set("verifydate", verifyDate);
            record.set("isvoucher", Boolean.FALSE);
            record.set("billtype", main.entity);
            record.set("billid", main.bill.getLong("id"));
            record.set("billno", main.bill.getString("billno"));
            record.set("billentryid", main.entry.getLong("id"));
            record.set("material", main.entry.get("material"));
            record.set("verifyqty", main.qty);
            record.set("verifyamount", main.amt);
            DynamicObjectCollection recordEntries = record.getDynamicObjectCollection("entry");
            for (Pair pair : mainPairs.getValue()) {
                DynamicObject recordEntry = recordEntries.addNew();
                recordEntry.set("e_billtype", pair.asst.entity);
                recordEntry.set("e_billid", pair.asst.bill.getLong("id"));
                recordEntry.set("e_billno", pair.asst.bill.getString("billno"));
                recordEntry.set("e_billentryid", pair.asst.entry.getLong("id"));
                recordEntry.set("e_verifyqty", pair.baseQty);
                recordEntry.set("e_verifyamount", pair.amt);
            }
            records.add(record);
        }
        return records.toArray(new DynamicObject[0]);
    }

    /**
     * @return 组织的下一个核销序号：已有核销记录的最大序号加1，一次核销共用一个序号
     */
    private static int getNextVerifySeq(long orgId) {
        int maxSeq = 0;
        for (DynamicObject row : QueryServiceHelper.query(VERIFY_RECORD, "verifyseq", new QFilter[]{new QFilter("org", "=", orgId)})) {
            maxSeq = Math.max(maxSeq, row.getInt("verifyseq"));
        }
        return maxSeq + 1;
    }

    /**
     * 一条参与核销的界面行：单据、分录、物料键，本次核销数量、基本数量、金额，及尚未配对的基本数量（绝对值）与金额
     */
    private static final class VerifyRow {
        /**
         * qty and amt feed write-back, baseQty and amt feed pairing shares, and openBaseQty and
         * openAmt are the remainders pair reduces.
         */
        final String entity;
        final DynamicObject bill;
        final DynamicObject entry;
        final String materialKey;
        final BigDecimal qty;
        final BigDecimal baseQty;
        final BigDecimal amt;
        BigDecimal openBaseQty;
        BigDecimal openAmt;

        VerifyRow(String entity, DynamicObject bill, DynamicObject entry, String materialKey, BigDecimal qty,
                  BigDecimal baseQty, BigDecimal amt) {
            this.entity = entity;
            this.bill = bill;
            this.entry = entry;
            this.materialKey = materialKey;
            this.qty = qty;
            this.baseQty = baseQty;
            this.amt = amt;
            this.openBaseQty = baseQty.abs();
            this.openAmt = amt;
        }
    }

    /**
     * 一次配对：辅方行、核销基本数量（带辅方方向）与辅方核销金额
     */
    private static final class Pair {
        final VerifyRow asst;
        final BigDecimal baseQty;
        final BigDecimal amt;

        Pair(VerifyRow asst, BigDecimal baseQty, BigDecimal amt) {
            this.asst = asst;
            this.baseQty = baseQty;
            this.amt = amt;
        }
    }
}
