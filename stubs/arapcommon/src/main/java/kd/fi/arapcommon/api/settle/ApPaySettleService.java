// Stand-in for the AR/AP module's settlement of payables against payment or payable refund bills, run on the amounts a caller assigns.
package kd.fi.arapcommon.api.settle;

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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.enums.APSettleStatusEnum;
import kd.fi.arapcommon.enums.SettleDetailTypeEnum;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;

/**
 * A plain stand-in for the settlement engine, which would outgrow all its callers: each bill's
 * assigned amount is spread over its rows in their order (a payable's "detailentry" rows by
 * "unsettleamt", then its plan rows by "unplansettleamt"; other bills' "entry" rows by
 * "e_unsettledamt", on payment bills only the rows of the settling org), the main rows are paired
 * with the assistant rows in order, the bills are written back and saved, and each main row that
 * settled gets one "ap_settlerecord" (relation appaysettle) with one entry row per assistant row.
 */
public class ApPaySettleService implements ISettleService {

    @Override
    public void assignSettle(AssignSettleParam param) {
        if (!SettleDetailTypeEnum.BYHEAD.getValue().equals(param.getSettleDetailType())) {
            throw new KDBizException(ResManager.loadKDString("不支持的结算明细类型：%s。", "ApPaySettleService_0",
                "fi-arapcommon", param.getSettleDetailType()));
        }
        BigDecimal mainTotal = total(param.getMainDetailParamList());
        BigDecimal asstTotal = total(param.getAsstDetailParamList());
        if (mainTotal.signum() == 0 || mainTotal.compareTo(asstTotal) != 0) {
            throw new KDBizException(ResManager.loadKDString("主方结算金额合计%1$s与辅方结算金额合计%2$s不相等，不能结算。",
                "ApPaySettleService_1", "fi-arapcommon", mainTotal.toPlainString(), asstTotal.toPlainString()));
        }
        if (!param.isNotNeedLock()) {
            boolean isAuto = SettleTypeEnum.AUTO.getValue().equals(param.getSettleType());
            CommonSettleServiceHelper.settleAddMutexCtrlInTX(ids(param.getMainDetailParamList()), param.getMainEntity(), isAuto);
            CommonSettleServiceHelper.settleAddMutexCtrlInTX(ids(param.getAsstDetailParamList()), param.getAsstEntity(), isAuto);
        }
        Map<Long, DynamicObject> mainBills = load(param.getMainEntity(), param.getMainDetailParamList());
        Map<Long, DynamicObject> asstBills = load(param.getAsstEntity(), param.getAsstDetailParamList());
        List<Part> mainParts = new ArrayList<>();
        for (SettleDetailParam detail : param.getMainDetailParamList()) {
            mainParts.addAll(spread(param.getMainEntity(), mainBills.get(detail.getBillId()), detail.getSettleAmt(), param.getOrgId()));
        }
        List<Part> asstParts = new ArrayList<>();
        for (SettleDetailParam detail : param.getAsstDetailParamList()) {
            asstParts.addAll(spread(param.getAsstEntity(), asstBills.get(detail.getBillId()), detail.getSettleAmt(), param.getOrgId()));
        }
        for (DynamicObject bill : mainBills.values()) {
            updateHead(param.getMainEntity(), bill);
        }
        List<DynamicObject> bills = new ArrayList<>(mainBills.values());
        bills.addAll(asstBills.values());
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(records(param, mainParts, asstParts));
    }

    /** Where a bill keeps its settled amounts. */
    private static final class Layout {
        final String entry;
        final String unsettle;
        final String settled;

        Layout(String entry, String unsettle, String settled) {
            this.entry = entry;
            this.unsettle = unsettle;
            this.settled = settled;
        }
    }

    private static Layout layout(String entity) {
        return "ap_finapbill".equals(entity) ? new Layout("detailentry", "unsettleamt", "settledamt")
            : new Layout("entry", "e_unsettledamt", "e_settledamt");
    }

    /** The part of the assigned amount one row took. */
    private static final class Part {
        final DynamicObject bill;
        final DynamicObject row;
        BigDecimal amt;

        Part(DynamicObject bill, DynamicObject row, BigDecimal amt) {
            this.bill = bill;
            this.row = row;
            this.amt = amt;
        }
    }

    private static BigDecimal total(List<SettleDetailParam> details) {
        BigDecimal total = BigDecimal.ZERO;
        for (SettleDetailParam detail : details) {
            total = total.add(detail.getSettleAmt());
        }
        return total;
    }

    private static Set<Long> ids(List<SettleDetailParam> details) {
        Set<Long> ids = new HashSet<>(details.size());
        for (SettleDetailParam detail : details) {
            ids.add(detail.getBillId());
        }
        return ids;
    }

    private static Map<Long, DynamicObject> load(String entity, List<SettleDetailParam> details) {
        Map<Long, DynamicObject> bills = new LinkedHashMap<>(details.size());
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, null,
            new QFilter[] {new QFilter("id", "in", ids(details))})) {
            bills.put(bill.getLong("id"), bill);
        }
        for (SettleDetailParam detail : details) {
            if (!bills.containsKey(detail.getBillId())) {
                throw new KDBizException(ResManager.loadKDString("参与结算的单据（%1$s：%2$s）不存在或已删除。",
                    "ApPaySettleService_2", "fi-arapcommon", entity, detail.getBillId()));
            }
        }
        return bills;
    }

    /**
     * Takes the amount from the bill's rows in their order, each row at most its open amount of the
     * same sign; refused when the rows cannot take it all. A payable's plan rows take the same
     * amount by "unplansettleamt" and "plansettledamt"; the base-currency fields ("unsettleamtbase",
     * "settledamtbase", "unplansettlelocamt", "plansettledlocamt") move by the same share.
     */
    private static List<Part> spread(String entity, DynamicObject bill, BigDecimal amt, long orgId) {
        Layout layout = layout(entity);
        List<Part> parts = new ArrayList<>();
        BigDecimal rest = amt;
        for (DynamicObject row : bill.getDynamicObjectCollection(layout.entry)) {
            if (rest.signum() == 0) {
                break;
            }
            if ("cas_paybill".equals(entity) && row.getLong("settleorg.id") != 0L && row.getLong("settleorg.id") != orgId) {
                continue;
            }
            BigDecimal take = take(row, layout.unsettle, layout.settled, rest);
            if (take.signum() != 0) {
                if ("ap_finapbill".equals(entity)) {
                    moveBase(row, "unsettleamtbase", "settledamtbase", take, row.getBigDecimal(layout.unsettle).add(take));
                }
                parts.add(new Part(bill, row, take));
                rest = rest.subtract(take);
            }
        }
        if (rest.signum() != 0) {
            throw new KDBizException(ResManager.loadKDString("单据%1$s的未结算金额不足，不能结算%2$s。", "ApPaySettleService_3",
                "fi-arapcommon", bill.getString("billno"), amt.toPlainString()));
        }
        if ("ap_finapbill".equals(entity)) {
            BigDecimal planRest = amt;
            for (DynamicObject plan : bill.getDynamicObjectCollection("planentity")) {
                if (planRest.signum() == 0) {
                    break;
                }
                BigDecimal planTake = take(plan, "unplansettleamt", "plansettledamt", planRest);
                if (planTake.signum() != 0) {
                    moveBase(plan, "unplansettlelocamt", "plansettledlocamt", planTake,
                        plan.getBigDecimal("unplansettleamt").add(planTake));
                }
                planRest = planRest.subtract(planTake);
            }
        }
        return parts;
    }

    /** Moves at most the row's open amount of the same sign as rest from open to settled; the amount moved. */
    private static BigDecimal take(DynamicObject row, String unsettleField, String settledField, BigDecimal rest) {
        BigDecimal open = row.getBigDecimal(unsettleField);
        if (open.signum() == 0 || open.signum() != rest.signum()) {
            return BigDecimal.ZERO;
        }
        BigDecimal take = open.abs().compareTo(rest.abs()) < 0 ? open : rest;
        row.set(unsettleField, open.subtract(take));
        row.set(settledField, row.getBigDecimal(settledField).add(take));
        return take;
    }

    /** Moves the base-currency share of the amount taken, by the row's open base amount to its open amount before. */
    private static void moveBase(DynamicObject row, String unsettleBase, String settledBase, BigDecimal take, BigDecimal openBefore) {
        BigDecimal openBase = row.getBigDecimal(unsettleBase);
        if (openBase.signum() == 0 || openBefore.signum() == 0) {
            return;
        }
        BigDecimal base = take.compareTo(openBefore) == 0 ? openBase
            : openBase.multiply(take).divide(openBefore, Math.max(openBase.scale(), 2), RoundingMode.HALF_UP);
        row.set(unsettleBase, openBase.subtract(base));
        row.set(settledBase, row.getBigDecimal(settledBase).add(base));
    }

    /** A payable's head amounts and settle status follow its rows. */
    private static void updateHead(String entity, DynamicObject bill) {
        if (!"ap_finapbill".equals(entity)) {
            return;
        }
        BigDecimal unsettle = BigDecimal.ZERO;
        BigDecimal settled = BigDecimal.ZERO;
        BigDecimal unsettleBase = BigDecimal.ZERO;
        BigDecimal settledBase = BigDecimal.ZERO;
        for (DynamicObject row : bill.getDynamicObjectCollection("detailentry")) {
            unsettle = unsettle.add(row.getBigDecimal("unsettleamt"));
            settled = settled.add(row.getBigDecimal("settledamt"));
            unsettleBase = unsettleBase.add(row.getBigDecimal("unsettleamtbase"));
            settledBase = settledBase.add(row.getBigDecimal("settledamtbase"));
        }
        bill.set("unsettleamount", unsettle);
        bill.set("settleamount", settled);
        bill.set("unsettleamountbase", unsettleBase);
        bill.set("settleamountbase", settledBase);
        String status = unsettle.signum() == 0 ? APSettleStatusEnum.SETTLED.getValue()
            : settled.signum() == 0 ? APSettleStatusEnum.UNSETTLE.getValue() : APSettleStatusEnum.PARTSETTLE.getValue();
        bill.set("settlestatus", status);
    }

    /** Pairs the main parts with the assistant parts in order; one record per main row. */
    private static DynamicObject[] records(AssignSettleParam param, List<Part> mainParts, List<Part> asstParts) {
        Map<DynamicObject, DynamicObject> recordOfRow = new LinkedHashMap<>();
        Map<DynamicObject, BigDecimal> mainAmtOfRow = new HashMap<>();
        Date settleDate = new Date();
        int asstIndex = 0;
        for (Part main : mainParts) {
            BigDecimal rest = main.amt;
            while (rest.signum() != 0 && asstIndex < asstParts.size()) {
                Part asst = asstParts.get(asstIndex);
                BigDecimal amt = rest.abs().compareTo(asst.amt.abs()) < 0 ? rest : asst.amt;
                DynamicObject record = recordOfRow.computeIfAbsent(main.row, row -> newRecord(param, main, settleDate));
                DynamicObject recordRow = record.getDynamicObjectCollection("entry").addNew();
                recordRow.set("e_billentity", param.getAsstEntity());
                recordRow.set("billid", asst.bill.getLong("id"));
                recordRow.set("billentryid", asst.row.getLong("id"));
                recordRow.set("billdate", asst.bill.getDate("bizdate"));
                recordRow.set("settleamt", amt);
                mainAmtOfRow.merge(main.row, amt, BigDecimal::add);
                rest = rest.subtract(amt);
                asst.amt = asst.amt.subtract(amt);
                if (asst.amt.signum() == 0) {
                    asstIndex++;
                }
            }
        }
        for (Map.Entry<DynamicObject, DynamicObject> entry : recordOfRow.entrySet()) {
            entry.getValue().set("mainsettleamt", mainAmtOfRow.get(entry.getKey()));
        }
        return recordOfRow.values().toArray(new DynamicObject[0]);
    }

    private static DynamicObject newRecord(AssignSettleParam param, Part main, Date settleDate) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("ap_settlerecord");
        record.set("org", main.bill.get("org"));
        record.set("billstatus", "C");
        record.set("settlerelation", SettleRelationEnum.APPAYSETTLE.getValue());
        record.set("settletype", param.getSettleType());
        record.set("settledate", settleDate);
        record.set("billentity", param.getMainEntity());
        record.set("mainbillid", main.bill.getLong("id"));
        record.set("mainbillentryid", main.row.getLong("id"));
        record.set("mainbizdate", main.bill.getDate("bizdate"));
        record.set("iswrittenoff", Boolean.FALSE);
        record.set("hadwrittenoff", Boolean.FALSE);
        return record;
    }
}
