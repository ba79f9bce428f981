/*
 * Finds payment-side bills that can settle against given payables through a shared core bill
 * number, and names the main and assistant entities of each settlement relation. The two public
 * finders differ only in the entity they pass to one shared query builder. That builder runs one
 * query per payable and merges the ids in the order they are found.
 */
package kd.fi.ap.mservice.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * 结算服务帮助类：按核心单据查找可结算的付款类单据，及各结算关系的单据
 */
public class SettleServiceHelper {

    /**
     * These entity keys are shared by the relation table and the finders; the finders branch on
     * PAYBILL to choose field names and status.
     */
    private static final String FINAPBILL = "ap_finapbill";
    private static final String PAYBILL = "cas_paybill";
    private static final String PAIDBILL = "ap_paidbill";

    /**
     * 按核心单据查找付款处理单：同组织、同往来户、同币别，已审核，分录核心单据编号与应付单明细相同且尚有未结算金额
     *
     * @param apBills 财务应付单
     * @return 付款处理单ID
     */
    public static Set<Long> getPaidBillIdsByCoreBill(DynamicObject[] apBills) {
        return getBillIdsByCoreBill(PAIDBILL, apBills);
    }

    /**
     * 按核心单据查找付款单：结算组织为应付单组织、同收款人、同币别，已付款，分录核心单据编号与应付单明细相同且尚有未结算金额
     *
     * @param apBills 财务应付单
     * @return 付款单ID
     */
    public static Set<Long> getPayBillIdsByCoreBill(DynamicObject[] apBills) {
        return getBillIdsByCoreBill(PAYBILL, apBills);
    }

    /**
     * 结算关系的主方、辅方单据
     *
     * @param settleRelation 结算关系
     * @return 两个单据标识：第一个为主方，第二个为辅方
     */
    public static List<String> getEntityByRelation(String settleRelation) {
        // Each branch lists the main entity first and the assistant second; self relations name
        // the same entity twice.
        String[] entities;
        if (SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation)) {
            entities = new String[]{FINAPBILL, PAYBILL};
        } else if (SettleRelationEnum.ARPAYSETTLE.getValue().equals(settleRelation)) {
            entities = new String[]{"ar_finarbill", PAYBILL};
        } else if (SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation)) {
            entities = new String[]{FINAPBILL, "ar_finarbill"};
        } else if (SettleRelationEnum.APRECSETTLE.getValue().equals(settleRelation)) {
            entities = new String[]{"cas_recbill", PAYBILL};
        } else if (SettleRelationEnum.APLIQUIDATIONSETTLE.getValue().equals(settleRelation)) {
            entities = new String[]{FINAPBILL, "ap_liquidation"};
        } else if (SettleRelationEnum.PAYSELF.getValue().equals(settleRelation)) {
            entities = new String[]{PAYBILL, PAYBILL};
        } else if (SettleRelationEnum.PAYRECSETTLE.getValue().equals(settleRelation)) {
            entities = new String[]{PAYBILL, "cas_recbill"};
        } else if (SettleRelationEnum.APSELF.getValue().equals(settleRelation)
                || SettleRelationEnum.APWRITEOFF.getValue().equals(settleRelation)
                || SettleRelationEnum.PAYTRANS.getValue().equals(settleRelation)
                || SettleRelationEnum.PREMSETTLE.getValue().equals(settleRelation)) {
            entities = new String[]{FINAPBILL, FINAPBILL};
        } else {
            // An unknown code, or null, ends here rather than returning an empty list.
            throw new KDBizException(ResManager.loadKDString("结算关系%s没有对应的结算单据。", "SettleServiceHelper_0",
                    "fi-ap-mservice", new Object[]{settleRelation}));
        }
        // Returns a new mutable list on each call, so callers may add to or change it.
        return new ArrayList<>(Arrays.asList(entities));
    }

    /**
     * 每张应付单按其组织、往来户、币别及明细行的核心单据编号查找付款类单据
     */
    private static Set<Long> getBillIdsByCoreBill(String entity, DynamicObject[] apBills) {
        // Ids follow payable order and then query order, and a bill found for several payables
        // appears only once.
        Set<Long> billIds = new LinkedHashSet<>(16);
        // A null array gives an empty set without any query.
        if (apBills == null) {
            return billIds;
        }
        for (DynamicObject apBill : apBills) {
            Set<String> coreBillNos = new HashSet<>(8);
            for (DynamicObject entry : apBill.getDynamicObjectCollection("detailentry")) {
                String coreBillNo = entry.getString("corebillno");
                // Numbers made only of spaces are dropped; other numbers are kept untrimmed, so
                // the filter compares the stored text as it is.
                if (!coreBillNo.trim().isEmpty()) {
                    coreBillNos.add(coreBillNo);
                }
            }
            DynamicObject org = apBill.getDynamicObject("org");
            DynamicObject asstact = apBill.getDynamicObject("asstact");
            // Payables with no core number, org or counterparty are skipped without a query.
            if (coreBillNos.isEmpty() || org == null || asstact == null) {
                continue;
            }
            boolean isPay = PAYBILL.equals(entity);
            // Payment bills carry the settlement org on each entry, while paid bills carry the org
            // on the header.
            QFilter filter = new QFilter(isPay ? "entry.settleorg" : "org", "=", org.getLong("id"));
            // The bill's payee type and payee must equal the payable's counterparty type and
            // counterparty.
            filter.and(new QFilter("payeetype", "=", apBill.getString("asstacttype")));
            filter.and(new QFilter("payee", "=", asstact.getLong("id")));
            DynamicObject currency = apBill.getDynamicObject("currency");
            // If the payable has no currency, bills in any currency match.
            if (currency != null) {
                filter.and(new QFilter("currency", "=", currency.getLong("id")));
            }
            // Paid bills of the payable side are audited (C); payment bills count once paid (D).
            filter.and(new QFilter("billstatus", "=", isPay ? "D" : "C"));
            filter.and(new QFilter("entry.e_corebillno", "in", coreBillNos));
            // A zero open amount means the entry is fully settled; the not-equal test also keeps
            // negative open amounts.
            filter.and(new QFilter("entry.e_unsettledamt", "<>", BigDecimal.ZERO));
            // Runs one query per payable, and the set keeps a bill found twice only once.
            for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter[]{filter})) {
                billIds.add(row.getLong("id"));
            }
        }
        return billIds;
    }
}
