/*
 * Both entry points turn their input into SettleRow lists and then share one run. The only
 * difference between them is whether each row keeps its source entry. That run matches the rows
 * first, then writes the amounts back onto freshly loaded stored bills and saves them. Only after
 * that does it build and save the settle records and put their pks on the scheme. The pk list is
 * set even when nothing matched, and then it is empty. Subclasses must say which rows may meet and
 * which relation the records carry; they may also change the entry key, the amount fields, the
 * load selectors and the two after-write-back hooks. A row's openAmt is the only state that
 * changes during the run.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * Plain settlement of bill entries against bill entries, shared by the settle services of this
 * package. It stands in for the product's settlement engine and does only what their callers
 * need: main and assistant entries are paired in the order given, each pair settles the smaller
 * of the two open amounts, the settled amounts are written back to the stored bills, and every
 * main entry that settled gets one ap_settlerecord whose ids end up in the scheme's record pks.
 * Which entries may meet (their currency and counterparty too) is left to the subclass; matching
 * by org is left to the caller, which hands over only bills of one org.
 */
abstract class AbstractEntrySettleService extends AbstractSettleTemplate {

    private static final Log logger = LogFactory.getLog(AbstractEntrySettleService.class);

    /**
     * The entity of the records that buildRecords creates.
     */
    protected static final String SETTLE_RECORD = "ap_settlerecord";

    /**
     * 按单据结算：各分录当前的未结算金额即本次可结算金额。结算后传入单据上的金额同步更新。
     */
    @Override
    public void settle(DynamicObject[] mainObjs, DynamicObject[] asstObjs, SettleSchemeVO scheme, String settleType) {
        execute(toRows(mainObjs), toRows(asstObjs), scheme, settleType);
    }

    /**
     * 按结算视图对象结算：每个视图对象是一条分录，其未结算金额即本次可结算金额。
     */
    public void settleByVO(List<BillSettleVO> mainVOs, List<BillSettleVO> asstVOs, SettleSchemeVO scheme, String settleType) {
        // View-object rows carry no entry, so matching changes no object in memory and only the
        // stored bills change, through writeBack.
        execute(voToRows(mainVOs), voToRows(asstVOs), scheme, settleType);
    }

    /**
     * @return 结算记录上的结算关系
     */
    protected abstract String getSettleRelation();

    /**
     * @return 两条分录能否相互结算；两者的未结算金额都不为0
     */
    protected abstract boolean canSettle(SettleRow mainRow, SettleRow asstRow);

    /**
     * @return 单据上参与结算的分录
     */
    protected String getEntryKey(String entity) {
        return "entry";
    }

    /**
     * @return 分录上的未结算金额字段
     */
    protected String getUnSettleField(String entity) {
        return "e_unsettledamt";
    }

    /**
     * @return 分录上的已结算金额字段；为null时不记已结算金额
     */
    protected String getSettledField(String entity) {
        return "e_settledamt";
    }

    /**
     * @return 回写时加载已存单据的字段
     */
    protected List<String> getWriteBackSelectors(String entity) {
        // id, billno, org and bizdate are read by buildRecords from the loaded bills. The entry id
        // and amount fields are read and written by writeBackEntry, so an override should keep all
        // of them.
        String entryKey = getEntryKey(entity);
        List<String> selectors = new ArrayList<>(8);
        selectors.add("id");
        selectors.add("billno");
        selectors.add("org");
        selectors.add("bizdate");
        selectors.add(entryKey + ".id");
        selectors.add(entryKey + "." + getUnSettleField(entity));
        // A null settled field adds no selector, in line with reduce and writeBackEntry, which
        // then skip it.
        String settledField = getSettledField(entity);
        if (settledField != null) {
            selectors.add(entryKey + "." + settledField);
        }
        return selectors;
    }

    /**
     * 分录回写后，按单据本次结算金额合计更新单据上其余的金额，默认不处理
     */
    protected void afterWriteBack(String entity, DynamicObject bill, BigDecimal settledAmt) {
    }

    /**
     * 已存分录回写结算金额后（unSettleAmt 为回写前的未结算金额）更新分录上其余的金额，默认不处理
     */
    protected void afterWriteBackEntry(String entity, DynamicObject entry, BigDecimal amt, BigDecimal unSettleAmt) {
    }

    private void execute(List<SettleRow> mainRows, List<SettleRow> asstRows, SettleSchemeVO scheme, String settleType) {
        // Matching lowers the rows' open amounts, and those of bill entries, before anything is
        // loaded or saved.
        List<SettleMatch> matches = match(mainRows, asstRows);
        logger.info(getClass().getSimpleName() + " settle: " + matches.size() + " pairs of entries settled");
        List<Object> recordPks = new ArrayList<>(matches.size());
        // With no pair nothing is loaded or saved, and the scheme gets an empty pk list.
        if (!matches.isEmpty()) {
            // Bills are written back and saved first, because buildRecords takes each record's
            // bill number, org and date from the loaded bills.
            Map<String, Map<Long, DynamicObject>> entryBillMap = writeBack(matches);
            DynamicObject[] records = buildRecords(matches, entryBillMap, scheme, settleType);
            SaveServiceHelper.save(records);
            for (DynamicObject record : records) {
                recordPks.add(record.getPkValue());
            }
        }
        scheme.setRecordPks(recordPks);
    }

    /**
     * 依次为每条主方分录寻找可结算的辅方分录，直到主方分录结清或辅方分录用完。
     * 例：主方 100，辅方 60、70，则先结 60，再结 40，辅方第二行剩 30。
     */
    private List<SettleMatch> match(List<SettleRow> mainRows, List<SettleRow> asstRows) {
        List<SettleMatch> matches = new ArrayList<>(mainRows.size());
        for (SettleRow mainRow : mainRows) {
            for (SettleRow asstRow : asstRows) {
                // Checked before each assistant row, so a main row that is settled, or that starts
                // at zero, stops its scan at once.
                if (mainRow.openAmt.signum() == 0) {
                    break;
                }
                // Assistant rows used up by earlier main rows are skipped, and canSettle decides
                // the rest.
                if (asstRow.openAmt.signum() == 0 || !canSettle(mainRow, asstRow)) {
                    continue;
                }
                // Example with signs: a main row of -100 against an assistant row of 60 gives amt
                // 60, mainAmt -60 and asstAmt 60. The main row goes to -40 and the assistant row
                // to 0.
                BigDecimal amt = mainRow.openAmt.abs().min(asstRow.openAmt.abs());
                // Each side moves toward zero, so the signed amount follows its own open amount.
                BigDecimal mainAmt = mainRow.openAmt.signum() > 0 ? amt : amt.negate();
                BigDecimal asstAmt = asstRow.openAmt.signum() > 0 ? amt : amt.negate();
                reduce(mainRow, mainAmt);
                reduce(asstRow, asstAmt);
                // Each pair makes one match, so a main row split over two assistant rows gives two
                // matches, which are later merged into one record.
                matches.add(new SettleMatch(mainRow, asstRow, mainAmt, asstAmt));
            }
        }
        return matches;
    }

    /**
     * 行的未结算金额减少本次结算金额；来自传入单据的行同步更新该分录
     */
    private void reduce(SettleRow row, BigDecimal amt) {
        // openAmt changes for every row; only rows built from bills also update their entry's
        // unsettled and settled fields.
        row.openAmt = row.openAmt.subtract(amt);
        if (row.entry != null) {
            String unSettleField = getUnSettleField(row.entity);
            row.entry.set(unSettleField, row.entry.getBigDecimal(unSettleField).subtract(amt));
            String settledField = getSettledField(row.entity);
            if (settledField != null) {
                row.entry.set(settledField, row.entry.getBigDecimal(settledField).add(amt));
            }
        }
    }

    /**
     * 把各分录的结算金额回写到已存单据并保存
     * @return 单据类型 -> 分录ID -> 回写后的单据
     */
    private Map<String, Map<Long, DynamicObject>> writeBack(List<SettleMatch> matches) {
        // Amounts are summed per entity and entry id, so an entry settled in several pairs is
        // written back once with its total. For example, 60 then 40 on the same entry gives 100.
        Map<String, Map<Long, BigDecimal>> settledAmtMap = new LinkedHashMap<>(4);
        for (SettleMatch match : matches) {
            settledAmtMap.computeIfAbsent(match.mainRow.entity, k -> new LinkedHashMap<>(16))
                    .merge(match.mainRow.entryId, match.mainAmt, BigDecimal::add);
            settledAmtMap.computeIfAbsent(match.asstRow.entity, k -> new LinkedHashMap<>(16))
                    .merge(match.asstRow.entryId, match.asstAmt, BigDecimal::add);
        }

        Map<String, Map<Long, DynamicObject>> entryBillMap = new HashMap<>(4);
        List<DynamicObject> bills = new ArrayList<>(16);
        for (Map.Entry<String, Map<Long, BigDecimal>> entitySettled : settledAmtMap.entrySet()) {
            String entity = entitySettled.getKey();
            String entryKey = getEntryKey(entity);
            Map<Long, BigDecimal> entryAmtMap = entitySettled.getValue();
            // Bills are found through their entries, because a caller may hand over a bill that
            // carries entries of several stored bills.
            DynamicObject[] storedBills = BusinessDataServiceHelper.load(entity, String.join(",", getWriteBackSelectors(entity)),
                    new QFilter[]{new QFilter(entryKey + ".id", "in", entryAmtMap.keySet())});
            Map<Long, DynamicObject> billOfEntry = new HashMap<>(entryAmtMap.size());
            for (DynamicObject bill : storedBills) {
                BigDecimal billSettledAmt = BigDecimal.ZERO;
                for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                    long entryId = entry.getLong("id");
                    BigDecimal amt = entryAmtMap.get(entryId);
                    // Entries of a loaded bill that took no part are left as they were.
                    if (amt == null) {
                        continue;
                    }
                    writeBackEntry(entity, bill, entry, amt);
                    billOfEntry.put(entryId, bill);
                    billSettledAmt = billSettledAmt.add(amt);
                }
                // afterWriteBack runs once for each loaded bill, with the sum over its settled
                // entries. For example, a bill with entries settled for 60 and 40 gets 100.
                afterWriteBack(entity, bill, billSettledAmt);
                bills.add(bill);
            }
            // An entry id found in no loaded bill makes the count fall short, and the whole settle
            // fails before any bill or record is saved.
            if (billOfEntry.size() < entryAmtMap.size()) {
                throw new KDBizException(ResManager.loadKDString("参与结算的单据分录不存在或已删除，请刷新后重试。",
                        "AbstractEntrySettleService_0", "fi-ap-mservice", new Object[0]));
            }
            // buildRecords later finds each row's bill through this map, by entity and then by
            // entry id.
            entryBillMap.put(entity, billOfEntry);
        }
        // Bills of every entity are saved in one call, and only after all entities have passed the
        // check.
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        return entryBillMap;
    }

    /**
     * 已存分录的未结算金额减少、已结算金额增加结算金额；结算金额只能把未结算金额减到0，不能越过0。
     */
    private void writeBackEntry(String entity, DynamicObject bill, DynamicObject entry, BigDecimal amt) {
        String unSettleField = getUnSettleField(entity);
        BigDecimal unSettleAmt = entry.getBigDecimal(unSettleField);
        BigDecimal newUnSettleAmt = unSettleAmt.subtract(amt);
        // The amount must have the same sign as the unsettled amount and must not push it past
        // zero. Unsettled 50 with 50 leaves 0 and passes. Unsettled 50 with 60 leaves -10 and
        // fails. An unsettled 0 fails for any nonzero amount.
        if (unSettleAmt.signum() != amt.signum() || newUnSettleAmt.signum() == -amt.signum()) {
            throw new KDBizException(ResManager.loadKDString("%1$s：第%2$s行分录的未结算金额不足，不能结算。",
                    "AbstractEntrySettleService_1", "fi-ap-mservice", new Object[]{bill.getString("billno"), entry.getInt("seq")}));
        }
        entry.set(unSettleField, newUnSettleAmt);
        String settledField = getSettledField(entity);
        if (settledField != null) {
            entry.set(settledField, entry.getBigDecimal(settledField).add(amt));
        }
        // The hook gets the amount from before the write-back; for example, settling 30 against 50
        // passes 30 and 50 while the entry now holds 20.
        afterWriteBackEntry(entity, entry, amt, unSettleAmt);
    }

    /**
     * 每条结算了的主方分录生成一张结算记录，辅方分录逐条记入结算记录分录
     */
    private DynamicObject[] buildRecords(List<SettleMatch> matches, Map<String, Map<Long, DynamicObject>> entryBillMap,
                                         SettleSchemeVO scheme, String settleType) {
        // SettleRow does not override equality, so matches are grouped by row object, and one
        // record is made per main row in the order of its first match.
        Map<SettleRow, List<SettleMatch>> mainMatches = new LinkedHashMap<>(matches.size());
        for (SettleMatch match : matches) {
            mainMatches.computeIfAbsent(match.mainRow, k -> new ArrayList<>(4)).add(match);
        }
        // Without a settle date on the scheme, the current time is used.
        Date settleDate = scheme.getSettleDate() == null ? new Date() : scheme.getSettleDate();
        List<DynamicObject> records = new ArrayList<>(mainMatches.size());
        for (Map.Entry<SettleRow, List<SettleMatch>> mainEntry : mainMatches.entrySet()) {
            SettleRow mainRow = mainEntry.getKey();
            // The bill is the one loaded and written back, so the record's fields come from the
            // stored bill.
            DynamicObject mainBill = entryBillMap.get(mainRow.entity).get(mainRow.entryId);
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(SETTLE_RECORD);
            record.set("org", mainBill.get("org"));
            record.set("billstatus", "C");
            record.set("settlerelation", getSettleRelation());
            record.set("settletype", settleType);
            record.set("settledate", settleDate);
            record.set("billentity", mainRow.entity);
            record.set("mainbillid", mainBill.getLong("id"));
            record.set("mainbillnum", mainBill.getString("billno"));
            record.set("mainbillentryid", mainRow.entryId);
            record.set("mainbizdate", mainBill.getDate("bizdate"));
            record.set("iswrittenoff", Boolean.FALSE);
            record.set("hadwrittenoff", Boolean.FALSE);
            BigDecimal mainSettleAmt = BigDecimal.ZERO;
            DynamicObjectCollection recordEntries = record.getDynamicObjectCollection("entry");
            for (SettleMatch match : mainEntry.getValue()) {
                SettleRow asstRow = match.asstRow;
                DynamicObject asstBill = entryBillMap.get(asstRow.entity).get(asstRow.entryId);
                DynamicObject recordEntry = recordEntries.addNew();
                recordEntry.set("e_billentity", asstRow.entity);
                recordEntry.set("billid", asstBill.getLong("id"));
                recordEntry.set("billnum", asstBill.getString("billno"));
                recordEntry.set("billentryid", asstRow.entryId);
                recordEntry.set("billdate", asstBill.getDate("bizdate"));
                // Each record entry holds the assistant side's signed amount, while mainsettleamt
                // sums the main side's signed amounts. For example, a main row of 100 settled
                // against 60 and 40 gives two entries of 60 and 40 and a mainsettleamt of 100.
                recordEntry.set("settleamt", match.asstAmt);
                mainSettleAmt = mainSettleAmt.add(match.mainAmt);
            }
            record.set("mainsettleamt", mainSettleAmt);
            records.add(record);
        }
        return records.toArray(new DynamicObject[0]);
    }

    private List<SettleRow> toRows(DynamicObject[] bills) {
        List<SettleRow> rows = new ArrayList<>(16);
        if (bills == null) {
            return rows;
        }
        for (DynamicObject bill : bills) {
            // The entity name of each bill picks its entry key and amount field, so one call may
            // mix bill types.
            String entity = bill.getDataEntityType().getName();
            String unSettleField = getUnSettleField(entity);
            for (DynamicObject entry : bill.getDynamicObjectCollection(getEntryKey(entity))) {
                // A null unsettled amount becomes 0 in SettleRow, so that entry is never matched.
                rows.add(new SettleRow(entity, bill.getLong("id"), entry.getLong("id"), entry.getBigDecimal(unSettleField), entry));
            }
        }
        return rows;
    }

    private List<SettleRow> voToRows(List<BillSettleVO> vos) {
        List<SettleRow> rows = new ArrayList<>(16);
        if (vos == null) {
            return rows;
        }
        for (BillSettleVO vo : vos) {
            // View objects carry no entry, so their rows change only openAmt.
            rows.add(new SettleRow(vo.getEntityKey(), vo.getBillId(), vo.getEntryId(), vo.getUnSettleAmt(), null));
        }
        return rows;
    }

    /**
     * 一条参与结算的分录；entry 为传入单据上的分录，按视图对象结算时为null
     */
    protected static final class SettleRow {
        final String entity;
        final long billId;
        final long entryId;
        final DynamicObject entry;
        /**
         * Starts as the unsettled amount, with null read as 0, and is lowered by reduce as pairs
         * are made.
         */
        BigDecimal openAmt;

        SettleRow(String entity, long billId, long entryId, BigDecimal openAmt, DynamicObject entry) {
            this.entity = entity;
            this.billId = billId;
            this.entryId = entryId;
            this.openAmt = openAmt == null ? BigDecimal.ZERO : openAmt;
            this.entry = entry;
        }
    }

    /**
     * 一次结算：主方、辅方分录及各自的结算金额（带方向）
     */
    private static final class SettleMatch {
        final SettleRow mainRow;
        final SettleRow asstRow;
        /**
         * mainAmt and asstAmt have the same size, but each carries the sign of its own row's open
         * amount.
         */
        final BigDecimal mainAmt;
        final BigDecimal asstAmt;

        SettleMatch(SettleRow mainRow, SettleRow asstRow, BigDecimal mainAmt, BigDecimal asstAmt) {
            this.mainRow = mainRow;
            this.asstRow = asstRow;
            this.mainAmt = mainAmt;
            this.asstAmt = asstAmt;
        }
    }
}
