/*
 * autoVerify runs one fixed chain: load both sides, flatten entries with open quantity into
 * VerifyRow objects, pair and verify them, write back and save the bills, then build and save the
 * verify records. The VerifyRow open quantity and amount are working copies that each verify call
 * reduces, so later pairs in the same run see only what earlier pairs left; the order of payable
 * rows and main rows therefore decides which pairs receive quantity. Entry fields on the bills
 * change only in writeBack, and buildRecords reads the same match list afterwards. Subclasses
 * supply only the relation string.
 */
package kd.fi.ap.mservice.verify;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.mservice.IAutoVerifyService;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * Plain automatic verification of inbound bill rows (main side, "billentry" rows by their
 * unverified quantity "unverifyqty") against financial payable detail rows (assistant side, by
 * "unverifyquantity" and "e_unverifyamount"). It stands in for the product's verification engine
 * and does only what its callers need. A payable row first verifies with the main rows it was made
 * from (a BOTP link or e_sourcebillentryid); a payable row linked to none of the given main rows
 * verifies with main rows of the same core bill (corebillentryid to mainbillentryid, else
 * corebillno to mainbillnumber) and the same material. Each pair verifies the smaller quantity of
 * the same direction; the payable row gives the matching part of its unverified amount. Both sides
 * are written back and saved, the payables' verify status follows, and every verified main row
 * gets one ap_verifyrecord per payable org, numbered by one verify sequence of that org per run.
 */
abstract class AbstractAutoVerifyService implements IAutoVerifyService {

    private static final Log logger = LogFactory.getLog(AbstractAutoVerifyService.class);

    protected static final String FINAPBILL = "ap_finapbill";

    protected static final String VERIFY_RECORD = "ap_verifyrecord";

    /** 核销状态：未核销、部分核销、已核销 */
    static final String UNVERIFIED = "10";
    /**
     * Package-private so ManualVerifyService returns the same codes from its own status check.
     */
    static final String PARTVERIFIED = "20";
    static final String VERIFIED = "30";

    /**
     * Main-side entity key: used to load main bills, as the target of the BOTP source lookup, and
     * as billtype on every record.
     */
    private final String entityKey;

    /**
     * Default main bill ids, used only when autoVerify receives none; never null after
     * construction.
     */
    private final Set<Long> mainIds;

    /**
     * @param entityKey 主方单据标识
     * @param mainIds 主方单据ID；核销时未传入主方单据时使用
     */
    protected AbstractAutoVerifyService(String entityKey, Set<Long> mainIds) {
        this.entityKey = entityKey;
        // A null argument becomes an empty set so autoVerify can test isEmpty without a null
        // check.
        this.mainIds = mainIds == null ? new HashSet<>(0) : mainIds;
    }

    /**
     * @return 核销记录上的核销关系
     */
    protected abstract String getVerifyRelation();

    /**
     * Returns without saving anything when either side has no ids, when no entry has open
     * quantity, or when no pair verifies.
     */
    @Override
    public void autoVerify(Set<Long> mainIds, Set<Long> asstIds, SettleSchemeVO scheme) {
        // Ids passed to the call win; a null or empty set falls back to the constructor ids.
        Set<Long> mainBillIds = mainIds == null || mainIds.isEmpty() ? this.mainIds : mainIds;
        if (mainBillIds.isEmpty() || asstIds == null || asstIds.isEmpty()) {
            return;
        }
        // Both sides are loaded as whole bills so that the same objects are changed in writeBack
        // and then saved.
        DynamicObject[] mainBills = BusinessDataServiceHelper.load(entityKey, null, new QFilter[]{new QFilter("id", "in", mainBillIds)});
        DynamicObject[] apBills = BusinessDataServiceHelper.load(FINAPBILL, null, new QFilter[]{new QFilter("id", "in", asstIds)});
        // Main rows carry a zero amount because only quantity is written back on the main side.
        List<VerifyRow> mainRows = toRows(mainBills, "billentry", "unverifyqty", null);
        List<VerifyRow> apRows = toRows(apBills, "detailentry", "unverifyquantity", "e_unverifyamount");
        if (mainRows.isEmpty() || apRows.isEmpty()) {
            return;
        }
        // Reduces the open quantities and amounts held in mainRows and apRows as a side effect.
        List<VerifyMatch> matches = match(mainRows, apRows);
        logger.info(getClass().getSimpleName() + " verify: " + matches.size() + " pairs of entries verified");
        if (matches.isEmpty()) {
            return;
        }
        // Bills are written back and saved first; records are built afterwards from the same
        // matches.
        writeBack(matches, apBills, mainBills);
        SaveServiceHelper.save(buildRecords(matches));
    }

    /**
     * A payable row with at least one linked main row verifies only with those rows and never
     * falls back to the core bill rule, even if the linked rows have no open quantity left;
     * unlinked payable rows scan every main row in load order.
     */
    private List<VerifyMatch> match(List<VerifyRow> mainRows, List<VerifyRow> apRows) {
        Map<Long, VerifyRow> mainRowMap = new HashMap<>(mainRows.size());
        for (VerifyRow mainRow : mainRows) {
            mainRowMap.put(mainRow.entry.getLong("id"), mainRow);
        }
        Map<Long, Set<Long>> linkMap = getLinkMap(apRows, mainRowMap);
        List<VerifyMatch> matches = new ArrayList<>(apRows.size());
        for (VerifyRow apRow : apRows) {
            Set<Long> linkedRowIds = linkMap.get(apRow.entry.getLong("id"));
            if (linkedRowIds != null) {
                for (Long linkedRowId : linkedRowIds) {
                    verify(mainRowMap.get(linkedRowId), apRow, matches);
                }
                continue;
            }
            // Load order settles allocation: a payable row of 10 units meeting main rows A of 6
            // and B of 6 on the same core bill verifies 6 with A and 4 with B.
            for (VerifyRow mainRow : mainRows) {
                if (isSameCoreBill(mainRow.entry, apRow.entry)) {
                    verify(mainRow, apRow, matches);
                }
            }
        }
        return matches;
    }

    /**
     * @return 应付单分录ID -> 关联的主方分录ID（只含本次传入的主方分录）
     */
    private Map<Long, Set<Long>> getLinkMap(List<VerifyRow> apRows, Map<Long, VerifyRow> mainRowMap) {
        // All payable entry ids go to one BOTP lookup instead of one call per row.
        Long[] apRowIds = new Long[apRows.size()];
        for (int i = 0; i < apRows.size(); i++) {
            apRowIds[i] = apRows.get(i).entry.getLong("id");
        }
        Map<Long, Set<Long>> sourceRowMap = BOTPHelper.loadSourceRowIdsMap(FINAPBILL, "detailentry", apRowIds, entityKey);
        Map<Long, Set<Long>> linkMap = new HashMap<>(apRows.size());
        for (VerifyRow apRow : apRows) {
            long apRowId = apRow.entry.getLong("id");
            Set<Long> linkedRowIds = new HashSet<>(4);
            Set<Long> sourceRowIds = sourceRowMap.get(apRowId);
            if (sourceRowIds != null) {
                linkedRowIds.addAll(sourceRowIds);
            }
            // The source entry id is added even when zero; the retainAll below drops it unless it
            // is one of the loaded main entry ids.
            linkedRowIds.add(apRow.entry.getLong("e_sourcebillentryid"));
            // Keeps only main entries loaded in this run, so links to other bills do not stop the
            // core bill fallback.
            linkedRowIds.retainAll(mainRowMap.keySet());
            // Empty sets are not stored, so match sees null and uses the core bill rule.
            if (!linkedRowIds.isEmpty()) {
                linkMap.put(apRowId, linkedRowIds);
            }
        }
        return linkMap;
    }

    /**
     * 核心单据分录都有时按分录匹配，否则按核心单据编号匹配；两边都录了物料时物料须相同
     */
    private boolean isSameCoreBill(DynamicObject mainEntry, DynamicObject apEntry) {
        // When both entry ids are nonzero they decide alone, so differing ids reject the pair even
        // if the bill numbers agree; an empty core bill number never matches.
        long apCoreEntryId = apEntry.getLong("corebillentryid");
        long mainCoreEntryId = mainEntry.getLong("mainbillentryid");
        boolean sameCore;
        if (apCoreEntryId != 0 && mainCoreEntryId != 0) {
            sameCore = apCoreEntryId == mainCoreEntryId;
        } else {
            String coreBillNo = apEntry.getString("corebillno");
            sameCore = !coreBillNo.isEmpty() && coreBillNo.equals(mainEntry.getString("mainbillnumber"));
        }
        if (!sameCore) {
            return false;
        }
        DynamicObject mainMaterial = mainEntry.getDynamicObject("material");
        DynamicObject apMaterial = apEntry.getDynamicObject("material");
        // A side with no material passes the material test.
        return mainMaterial == null || apMaterial == null || mainMaterial.getLong("id") == apMaterial.getLong("id");
    }

    /**
     * 核销两行方向相同的较小数量，应付行按数量比例核销未核销金额，最后一次核销取余下的全部金额。
     * Example: a payable row of 10 units and 1000 open verifying 4 units gives 400.
     */
    private void verify(VerifyRow mainRow, VerifyRow apRow, List<VerifyMatch> matches) {
        // Opposite signs never verify: a main row of 5 against a payable row of -3 is skipped.
        if (mainRow == null || mainRow.openQty.signum() == 0 || apRow.openQty.signum() == 0
                || mainRow.openQty.signum() != apRow.openQty.signum()) {
            return;
        }
        // The smaller absolute open quantity takes the common sign: main -4 with payable -10 gives
        // -4.
        BigDecimal qty = mainRow.openQty.abs().min(apRow.openQty.abs());
        if (apRow.openQty.signum() < 0) {
            qty = qty.negate();
        }
        BigDecimal amt;
        // When the pair uses the payable row's whole open quantity it takes the whole remaining
        // amount, so rounding leaves no residue. Example: 3 units and 100 open, verified 1 at a
        // time: 100*1/3 gives 33.33, then 66.67*1/2 gives 33.34, then the last unit takes the
        // remaining 33.33, total 100.
        if (qty.compareTo(apRow.openQty) == 0) {
            amt = apRow.openAmt;
        } else {
            // Scale is at least 2 even when the open amount has scale 0; the share is taken from
            // the current remainder, not the original amount.
            int scale = Math.max(2, apRow.openAmt.scale());
            amt = apRow.openAmt.multiply(qty).divide(apRow.openQty, scale, RoundingMode.HALF_UP);
        }
        // These reductions are the shared state that later verify calls in the same run read.
        mainRow.openQty = mainRow.openQty.subtract(qty);
        apRow.openQty = apRow.openQty.subtract(qty);
        apRow.openAmt = apRow.openAmt.subtract(amt);
        matches.add(new VerifyMatch(mainRow, apRow, qty, amt));
    }

    /**
     * 应付单明细未核销数量、未核销金额减少，已核销数量、已核销金额增加，表头未核销金额及核销状态随之更新；
     * 主方分录未核销数量减少。
     */
    private void writeBack(List<VerifyMatch> matches, DynamicObject[] apBills, DynamicObject[] mainBills) {
        // The header unverified amount of each payable bill is reduced once by the sum of its
        // match amounts; main bills are saved only if at least one of their entries verified.
        Map<DynamicObject, BigDecimal> apBillAmtMap = new LinkedHashMap<>(apBills.length);
        Set<DynamicObject> verifiedMainBills = new HashSet<>(mainBills.length);
        for (VerifyMatch match : matches) {
            DynamicObject apEntry = match.apRow.entry;
            // Quantities are signed: an entry with unverified -10 verifying -4 ends with
            // unverified -6 and verified -4.
            apEntry.set("unverifyquantity", apEntry.getBigDecimal("unverifyquantity").subtract(match.qty));
            apEntry.set("verifyquantity", apEntry.getBigDecimal("verifyquantity").add(match.qty));
            apEntry.set("e_unverifyamount", apEntry.getBigDecimal("e_unverifyamount").subtract(match.amt));
            apEntry.set("verifyamount", apEntry.getBigDecimal("verifyamount").add(match.amt));
            apBillAmtMap.merge(match.apRow.bill, match.amt, BigDecimal::add);
            DynamicObject mainEntry = match.mainRow.entry;
            mainEntry.set("unverifyqty", mainEntry.getBigDecimal("unverifyqty").subtract(match.qty));
            verifiedMainBills.add(match.mainRow.bill);
        }
        for (Map.Entry<DynamicObject, BigDecimal> apBillAmt : apBillAmtMap.entrySet()) {
            DynamicObject apBill = apBillAmt.getKey();
            apBill.set("unverifyamount", apBill.getBigDecimal("unverifyamount").subtract(apBillAmt.getValue()));
            // Status is judged after all entry updates of the run and over every detail entry of
            // the bill, touched or not.
            apBill.set("verifystatus", getVerifyStatus(apBill));
        }
        // Payable bills are saved before main bills; the records are saved later by autoVerify.
        SaveServiceHelper.save(apBillAmtMap.keySet().toArray(new DynamicObject[0]));
        SaveServiceHelper.save(verifiedMainBills.toArray(new DynamicObject[0]));
    }

    /**
     * 各行都没有未核销数量为已核销，有已核销数量为部分核销，否则为未核销
     */
    private String getVerifyStatus(DynamicObject apBill) {
        // Example: entries with unverified 0 and 5 and verified 5 and 0 give partly verified. A
        // bill with no detail entries counts as fully verified because allVerified stays true.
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
            return VERIFIED;
        }
        return anyVerified ? PARTVERIFIED : UNVERIFIED;
    }

    /**
     * 每条核销了的主方分录按应付单组织各生成一张核销记录，应付单分录逐条记入核销记录分录
     */
    private DynamicObject[] buildRecords(List<VerifyMatch> matches) {
        Map<String, List<VerifyMatch>> recordMatches = new LinkedHashMap<>(matches.size());
        for (VerifyMatch match : matches) {
            // The key joins main entry id and payable org id, so one main entry verified by
            // payables of two orgs gets two records.
            String key = match.mainRow.entry.getLong("id") + "#" + getOrgId(match.apRow.bill);
            recordMatches.computeIfAbsent(key, k -> new ArrayList<>(4)).add(match);
        }
        Map<Long, Integer> orgSeqMap = new HashMap<>(4);
        Date verifyDate = new Date();
        List<DynamicObject> records = new ArrayList<>(recordMatches.size());
        for (List<VerifyMatch> rowMatches : recordMatches.values()) {
            VerifyRow mainRow = rowMatches.get(0).mainRow;
            DynamicObject apBill = rowMatches.get(0).apRow.bill;
            long orgId = getOrgId(apBill);
            // The sequence is queried once per org per run; every record of that org in this run
            // shares it. Example: an existing maximum of 7 gives 8 to all of them.
            Integer verifySeq = orgSeqMap.computeIfAbsent(orgId, this::getNextVerifySeq);
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(VERIFY_RECORD);
            // All matches in the group share the org id by key, so the first payable bill's org
            // stands for the group.
            record.set("org", apBill.get("org"));
            record.set("verifyrelation", getVerifyRelation());
            record.set("verifyseq", verifySeq);
            record.set("verifydate", verifyDate);
            record.set("isvoucher", Boolean.FALSE);
            record.set("billtype", entityKey);
            record.set("billid", mainRow.bill.getLong("id"));
            record.set("billno", mainRow.bill.getString("billno"));
            record.set("billentryid", mainRow.entry.getLong("id"));
            record.set("material", mainRow.entry.get("material"));
            BigDecimal verifyQty = BigDecimal.ZERO;
            DynamicObjectCollection recordEntries = record.getDynamicObjectCollection("entry");
            for (VerifyMatch match : rowMatches) {
                DynamicObject recordEntry = recordEntries.addNew();
                recordEntry.set("e_billtype", FINAPBILL);
                recordEntry.set("e_billid", match.apRow.bill.getLong("id"));
                recordEntry.set("e_billno", match.apRow.bill.getString("billno"));
                recordEntry.set("e_billentryid", match.apRow.entry.getLong("id"));
                recordEntry.set("e_verifyqty", match.qty);
                recordEntry.set("e_verifyamount", match.amt);
                verifyQty = verifyQty.add(match.qty);
            }
            // Sum of the signed match quantities in this record.
            record.set("verifyqty", verifyQty);
            records.add(record);
        }
        return records.toArray(new DynamicObject[0]);
    }

    /**
     * A bill without org yields 0, so such matches group together.
     */
    private long getOrgId(DynamicObject bill) {
        DynamicObject org = bill.getDynamicObject("org");
        return org == null ? 0L : org.getLong("id");
    }

    /**
     * @return 组织的下一个核销序号：已有核销记录的最大序号加1
     */
    private Integer getNextVerifySeq(Long orgId) {
        // Scans every record of the org for its highest sequence; an org with no records starts at
        // 1.
        int maxSeq = 0;
        for (DynamicObject row : QueryServiceHelper.query(VERIFY_RECORD, "verifyseq", new QFilter[]{new QFilter("org", "=", orgId)})) {
            maxSeq = Math.max(maxSeq, row.getInt("verifyseq"));
        }
        return maxSeq + 1;
    }

    /**
     * Rows follow bill load order, then entry order; entries with zero open quantity are skipped
     * so they never pair, and a null amount field gives a zero amount.
     */
    private List<VerifyRow> toRows(DynamicObject[] bills, String entryKey, String qtyField, String amtField) {
        List<VerifyRow> rows = new ArrayList<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                BigDecimal qty = entry.getBigDecimal(qtyField);
                if (qty.signum() != 0) {
                    rows.add(new VerifyRow(bill, entry, qty, amtField == null ? BigDecimal.ZERO : entry.getBigDecimal(amtField)));
                }
            }
        }
        return rows;
    }

    /**
     * 一条参与核销的分录及其未核销数量、金额
     */
    private static final class VerifyRow {
        /**
         * bill and entry are the loaded objects changed by writeBack; openQty and openAmt are
         * working remainders that only verify reduces.
         */
        final DynamicObject bill;
        final DynamicObject entry;
        BigDecimal openQty;
        BigDecimal openAmt;

        VerifyRow(DynamicObject bill, DynamicObject entry, BigDecimal openQty, BigDecimal openAmt) {
            this.bill = bill;
            this.entry = entry;
            this.openQty = openQty;
            this.openAmt = openAmt;
        }
    }

    /**
     * 一次核销：主方分录、应付单分录、核销数量（带方向）及应付单核销金额
     */
    private static final class VerifyMatch {
        final VerifyRow mainRow;
        final VerifyRow apRow;
        final BigDecimal qty;
        final BigDecimal amt;

        VerifyMatch(VerifyRow mainRow, VerifyRow apRow, BigDecimal qty, BigDecimal amt) {
            this.mainRow = mainRow;
            this.apRow = apRow;
            this.qty = qty;
            this.amt = amt;
        }
    }
}
