/*
 * Holds the bill type codes that do and do not take part in verification, reads the outsourced
 * inbound bill settings from standard config, and finds inbound bills that can verify against
 * given payables by core bill number. The type getters return copies, so callers may change them
 * without touching the shared constants.
 */
package kd.fi.ap.mservice.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 核销服务帮助类：参与核销的应付单据类型、委外入库单据，及按核心单据查找可核销的入库类单据
 */
public class VerifyServiceHelper {

    /** 新版委外完工入库单 */
    private static final String OM_CMPL_IN_BILL = "im_mdc_omcmplinbill";

    /** 启用核销的财务应付单据类型：采购应付、生产（委外）应付 */
    private static final Set<String> VERIFY_BILL_TYPES = Collections.unmodifiableSet(
            new LinkedHashSet<>(Arrays.asList("ApFin_pur_BT_S", "ApFin_product_BT_S")));

    /** 不参与核销的财务应付单据类型：费用、采购费用、销售费用、借款、其他应付 */
    private static final Set<String> EXCLUDE_BILL_TYPES = Collections.unmodifiableSet(
            new LinkedHashSet<>(Arrays.asList("ApFin_fee_BT_S", "ApFin_purfee_BT_S", "ApFin_salefee_BT_S",
                    "ApFin_borr_BT_S", "ApFin_other_BT_S")));

    /**
     * @return 启用核销的单据类型编码
     */
    public static Set<String> getVerifyBillTypeNum() {
        return new HashSet<>(VERIFY_BILL_TYPES);
    }

    /**
     * @return 不参与核销的单据类型编码
     */
    public static Set<String> getExcludeBillTypeNum() {
        return new HashSet<>(EXCLUDE_BILL_TYPES);
    }

    /**
     * 委外入库单据标识：标准配置 omInBillKey 指定时取其值（旧版为 im_mdc_ominbill），否则为新版委外完工入库单
     */
    public static String getOmInBillKey() {
        String omInBillKey = StdConfig.get("omInBillKey");
        // Spaces around the configured key are removed, and a value made only of spaces counts as
        // unset and gives the new-version key.
        return omInBillKey == null || omInBillKey.trim().isEmpty() ? OM_CMPL_IN_BILL : omInBillKey.trim();
    }

    /**
     * 旧版委外入库单（im_mdc_ominbill）是否适配核销：标准配置 imominbillVerify 的值，未配置为 "false"
     */
    public static String getImominbillVerifyFlag() {
        String flag = StdConfig.get("imominbillVerify");
        // Unlike the key, a flag made only of spaces comes back as an empty string rather than
        // "false".
        return flag == null ? "false" : flag.trim();
    }

    /**
     * 按核心单据查找入库类单据：已审核，供应商为应付单的供应商往来户，分录核心单据编号与应付单明细相同且尚有未核销数量
     *
     * @param entity 入库类单据标识，如 im_purinbill
     * @param apBills 财务应付单
     * @return 入库类单据ID
     */
    public static Set<Long> getMainBillIdsByCoreBill(String entity, DynamicObject[] apBills) {
        // Ids follow payable order and then query order, and each id appears once.
        Set<Long> billIds = new LinkedHashSet<>(16);
        if (apBills == null) {
            return billIds;
        }
        for (DynamicObject apBill : apBills) {
            Set<String> coreBillNos = new HashSet<>(8);
            for (DynamicObject entry : apBill.getDynamicObjectCollection("detailentry")) {
                String coreBillNo = entry.getString("corebillno");
                // Numbers made only of spaces are skipped, so a payable whose rows all lack a
                // number makes no query.
                if (!coreBillNo.trim().isEmpty()) {
                    coreBillNos.add(coreBillNo);
                }
            }
            DynamicObject asstact = apBill.getDynamicObject("asstact");
            // Inbound bills name a supplier, so a payable of another counterparty type finds none.
            if (coreBillNos.isEmpty() || !"bd_supplier".equals(apBill.getString("asstacttype")) || asstact == null) {
                continue;
            }
            QFilter filter = new QFilter("billstatus", "=", "C");
            filter.and(new QFilter("billentry.mainbillnumber", "in", coreBillNos));
            // A zero unverified quantity means the entry is fully verified; the not-equal test
            // also keeps negative quantities.
            filter.and(new QFilter("billentry.unverifyqty", "<>", BigDecimal.ZERO));
            filter.and(new QFilter("supplier", "=", asstact.getLong("id")));
            // Runs one query per payable against the entity the caller passes, for example the key
            // from getOmInBillKey.
            for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter[]{filter})) {
                billIds.add(row.getLong("id"));
            }
        }
        return billIds;
    }
}
