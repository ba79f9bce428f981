/*
 * Settles a source payable against the payables made from it, working on freshly loaded copies of
 * the source bills. Rows of the new bills that are already in a record of this relation are
 * skipped. Each remaining row's whole amount is spread over its source rows, and the per-bill
 * totals then drive the header write-back. The changed source bills are saved first, then one
 * settlement record per settled source row, and the record keys reach the caller through the
 * scheme.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 源应付单与由其生成的应付单结算：转付（PAYTRANS）、质保金（PREMSETTLE）。
 * A transfer bill or a retention bill takes a part of its source payable and stays open itself,
 * to be paid to its own payee later. Settling them therefore only settles the source: each detail
 * row of the new bill (assistant side) settles its whole amount (e_pricetaxtotal) on its source
 * row (e_sourcebillid, e_sourcebillentryid; any open row of the source bill, in order, when no
 * source row is named), the source row's unsettleamt goes down and settledamt up, and the source
 * header, plan rows and settle status follow. Rows of the new bill are not changed. Each source
 * row that settled gets one ap_settlerecord naming the new rows; rows already in a record of the
 * relation are not settled again.
 */
public class FinApSrcSettleService extends AbstractSettleTemplate {

    private static final Log logger = LogFactory.getLog(FinApSrcSettleService.class);

    private static final String FINAPBILL = "ap_finapbill";

    /**
     * Written onto each record and used to find earlier records, so a row recorded under one
     * relation does not block the other relation.
     */
    private final String settleRelation;

    /**
     * @param settleRelation 结算关系：转付或质保金
     */
    public FinApSrcSettleService(String settleRelation) {
        this.settleRelation = settleRelation;
    }

    @Override
    public void settle(DynamicObject[] mainObjs, DynamicObject[] asstObjs, SettleSchemeVO scheme, String settleType) {
        // The key list is set on the scheme before any early return, so the caller always gets a
        // list, empty when nothing settled.
        List<Object> recordPks = new ArrayList<>(8);
        scheme.setRecordPks(recordPks);
        if (mainObjs == null || mainObjs.length == 0 || asstObjs == null || asstObjs.length == 0) {
            return;
        }
        Set<Long> sourceIds = new HashSet<>(mainObjs.length);
        for (DynamicObject mainObj : mainObjs) {
            sourceIds.add(mainObj.getLong("id"));
        }
        // The stored source bills are written, so amounts settled earlier are taken into account.
        DynamicObject[] sources = BusinessDataServiceHelper.load(FINAPBILL, null, new QFilter[]{new QFilter("id", "in", sourceIds)});
        Map<Long, DynamicObject> sourceMap = new HashMap<>(sources.length);
        for (DynamicObject source : sources) {
            sourceMap.put(source.getLong("id"), source);
        }
        // Skipping rows already recorded keeps a repeated call from settling the same new row
        // twice.
        Set<Long> settledRowIds = getSettledRowIds(asstObjs);

        // 源单分录 -> 本次结算的新单分录及金额
        Map<DynamicObject, List<Object[]>> sourceRowMatches = new LinkedHashMap<>(16);
        // Total settled per source bill, in the order sources were first hit, fed to the header
        // write-back.
        Map<DynamicObject, BigDecimal> sourceSettledAmt = new LinkedHashMap<>(4);
        for (DynamicObject asstObj : asstObjs) {
            // The header source is used only when it is a payable. Otherwise a row without
            // e_sourcebillid resolves to id 0 and finds no source.
            long defaultSourceId = FINAPBILL.equals(asstObj.getString("sourcebilltype")) ? asstObj.getLong("sourcebillid") : 0L;
            for (DynamicObject asstRow : asstObj.getDynamicObjectCollection("detailentry")) {
                BigDecimal amt = asstRow.getBigDecimal("e_pricetaxtotal");
                if (amt.signum() == 0 || settledRowIds.contains(asstRow.getLong("id"))) {
                    continue;
                }
                long sourceId = asstRow.getLong("e_sourcebillid") == 0 ? defaultSourceId : asstRow.getLong("e_sourcebillid");
                DynamicObject source = sourceMap.get(sourceId);
                // Rows whose source is not among the loaded main bills are skipped without error.
                if (source == null) {
                    continue;
                }
                settleOnSource(source, asstObj, asstRow, amt, sourceRowMatches);
                // For example, two rows of 300 and 200 on one source add up to 500 for its header.
                sourceSettledAmt.merge(source, amt, BigDecimal::add);
            }
        }
        logger.info(settleRelation + " settle: " + sourceRowMatches.size() + " source rows settled");
        // With no source row settled, nothing is saved and no record is made.
        if (sourceRowMatches.isEmpty()) {
            return;
        }
        for (Map.Entry<DynamicObject, BigDecimal> settled : sourceSettledAmt.entrySet()) {
            // Each source header is written back once, with the total of all its rows.
            AbstractFinApEntrySettleService.writeBackFinApHead(settled.getKey(), settled.getValue());
        }
        // Only the sources that settled are saved, and this happens before the records that point
        // to them are saved.
        SaveServiceHelper.save(sourceSettledAmt.keySet().toArray(new DynamicObject[0]));
        DynamicObject[] records = buildRecords(sourceRowMatches, scheme, settleType);
        SaveServiceHelper.save(records);
        // Keys are read after the save, which assigns them.
        for (DynamicObject record : records) {
            recordPks.add(record.getPkValue());
        }
    }

    /**
     * 新单分录的金额记到源单分录上：有源单分录时记到该分录，否则依次记到方向相同、尚有未结算金额的分录，
     * 最后一行记余下的金额。源单分录的未结算金额不能越过0。
     */
    private void settleOnSource(DynamicObject source, DynamicObject asstObj, DynamicObject asstRow, BigDecimal amt,
                                Map<DynamicObject, List<Object[]>> sourceRowMatches) {
        DynamicObjectCollection sourceRows = source.getDynamicObjectCollection("detailentry");
        long sourceEntryId = asstRow.getLong("e_sourcebillentryid");
        // A named source row is the only target. With no name, every row of the source bill is a
        // candidate, and a named id missing from the source leaves no target, so the exception
        // below is raised.
        List<DynamicObject> targets = new ArrayList<>(sourceRows.size());
        for (DynamicObject sourceRow : sourceRows) {
            if (sourceEntryId == 0 || sourceRow.getLong("id") == sourceEntryId) {
                targets.add(sourceRow);
            }
        }
        BigDecimal remainAmt = amt;
        for (DynamicObject sourceRow : targets) {
            BigDecimal unSettleAmt = sourceRow.getBigDecimal("unsettleamt");
            // Zero-open rows and rows of the opposite direction are skipped.
            if (unSettleAmt.signum() != remainAmt.signum()) {
                continue;
            }
            // For example, 500 over rows open 300 and 400 takes 300, then 200, leaving 200 open on
            // the second row.
            BigDecimal curAmt = remainAmt.abs().compareTo(unSettleAmt.abs()) > 0 ? unSettleAmt : remainAmt;
            // Called before unsettleamt changes, since it needs the open amount before this
            // settlement.
            AbstractFinApEntrySettleService.moveBase(sourceRow, "unsettleamtbase", "settledamtbase", curAmt, unSettleAmt);
            sourceRow.set("unsettleamt", unSettleAmt.subtract(curAmt));
            sourceRow.set("settledamt", sourceRow.getBigDecimal("settledamt").add(curAmt));
            // Each part is kept with its source bill, new bill, new row and amount for
            // buildRecords.
            sourceRowMatches.computeIfAbsent(sourceRow, k -> new ArrayList<>(2)).add(new Object[]{source, asstObj, asstRow, curAmt});
            remainAmt = remainAmt.subtract(curAmt);
            if (remainAmt.signum() == 0) {
                return;
            }
        }
        // This is reached when an amount is left over after all targets. Because the exception
        // ends the settle call before any save, nothing of the run is stored.
        throw new KDBizException(ResManager.loadKDString("%1$s：源单%2$s的未结算金额不足，不能结算。",
                "FinApSrcSettleService_0", "fi-ap-mservice", asstObj.getString("billno"), source.getString("billno")));
    }

    /**
     * @return 新单中已记入本结算关系结算记录的分录
     */
    private Set<Long> getSettledRowIds(DynamicObject[] asstObjs) {
        Set<Long> rowIds = new HashSet<>(16);
        for (DynamicObject asstObj : asstObjs) {
            for (DynamicObject asstRow : asstObj.getDynamicObjectCollection("detailentry")) {
                rowIds.add(asstRow.getLong("id"));
            }
        }
        Set<Long> settledRowIds = new HashSet<>(rowIds.size());
        // With no new rows there is nothing to look up, so the query is not run.
        if (rowIds.isEmpty()) {
            return settledRowIds;
        }
        // Only records of this relation whose entries name one of the new rows are read.
        DynamicObjectCollection rows = QueryServiceHelper.query(AbstractEntrySettleService.SETTLE_RECORD, "entry.billentryid",
                new QFilter[]{new QFilter("settlerelation", "=", settleRelation), new QFilter("entry.billentryid", "in", rowIds)});
        for (DynamicObject row : rows) {
            settledRowIds.add(row.getLong("entry.billentryid"));
        }
        return settledRowIds;
    }

    /**
     * 每条结算了的源单分录生成一张结算记录，新单分录逐条记入结算记录分录
     */
    private DynamicObject[] buildRecords(Map<DynamicObject, List<Object[]>> sourceRowMatches, SettleSchemeVO scheme, String settleType) {
        // Without a settle date on the scheme, the current time is used.
        Date settleDate = scheme.getSettleDate() == null ? new Date() : scheme.getSettleDate();
        List<DynamicObject> records = new ArrayList<>(sourceRowMatches.size());
        for (Map.Entry<DynamicObject, List<Object[]>> sourceEntry : sourceRowMatches.entrySet()) {
            DynamicObject sourceRow = sourceEntry.getKey();
            // Every match under a source row carries the same source bill, so the first match
            // supplies it.
            DynamicObject source = (DynamicObject) sourceEntry.getValue().get(0)[0];
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(AbstractEntrySettleService.SETTLE_RECORD);
            record.set("org", source.get("org"));
            // Records are created in status C, with the write-off flags cleared.
            record.set("billstatus", "C");
            record.set("settlerelation", settleRelation);
            record.set("settletype", settleType);
            record.set("settledate", settleDate);
            record.set("billentity", FINAPBILL);
            record.set("mainbillid", source.getLong("id"));
            record.set("mainbillentryid", sourceRow.getLong("id"));
            record.set("mainbizdate", source.getDate("bizdate"));
            record.set("iswrittenoff", Boolean.FALSE);
            record.set("hadwrittenoff", Boolean.FALSE);
            // The main amount is the sum of the entry amounts, for example 120 and 80 give 200.
            BigDecimal mainSettleAmt = BigDecimal.ZERO;
            DynamicObjectCollection recordEntries = record.getDynamicObjectCollection("entry");
            for (Object[] match : sourceEntry.getValue()) {
                DynamicObject asstObj = (DynamicObject) match[1];
                DynamicObject asstRow = (DynamicObject) match[2];
                BigDecimal amt = (BigDecimal) match[3];
                // Each new-bill part becomes one record entry pointing to its bill, row and
                // settled amount.
                DynamicObject recordEntry = recordEntries.addNew();
                recordEntry.set("e_billentity", FINAPBILL);
                recordEntry.set("billid", asstObj.getLong("id"));
                recordEntry.set("billentryid", asstRow.getLong("id"));
                recordEntry.set("billdate", asstObj.getDate("bizdate"));
                recordEntry.set("settleamt", amt);
                mainSettleAmt = mainSettleAmt.add(amt);
            }
            record.set("mainsettleamt", mainSettleAmt);
            records.add(record);
        }
        return records.toArray(new DynamicObject[0]);
    }
}
