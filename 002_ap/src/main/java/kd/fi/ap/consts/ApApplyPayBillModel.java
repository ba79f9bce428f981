/*
 * Holds the property keys for a payment-request bill's header and its "entry" rows, plus one
 * deprecated helper that splits request bills into four groups. The helper first collects the
 * distinct settlement-organization ids of AP-sourced and AR-sourced bills and fetches each
 * organization's settlement parameter once. It then routes every bill by its source type and that
 * parameter. Two pairs of keys share a string: HEAD_BIZTYPE and HEAD_BILLTYPE are both "billtype",
 * and ENTRY_E_PAIDAMT and ENTRY_E_PAID_AMT are both "e_paidamt", so each pair reads the same
 * property.
 */
package kd.fi.ap.consts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * All members are static and the class keeps no instance state, so the keys and the helper are
 * used through the class name alone.
 */
public class ApApplyPayBillModel {

    /**
     * 单据编号
     */
    public static final String HEAD_NUMBER = "billno";
    /**
     * 单据状态
     */
    public static final String HEAD_STATUS = "billstatus";
    /**
     * 创建时间
     */
    public static final String HEAD_CREATETIME = "createtime";
    /**
     * 创建人
     */
    public static final String HEAD_CREATOR = "creator";
    /**
     * 修改时间
     */
    public static final String HEAD_MODIFYTIME = "modifytime";
    /**
     * 修改人
     */
    public static final String HEAD_MODIFIER = "modifier";
    /**
     * 审核时间
     */
    public static final String HEAD_AUDITTIME = "auditdate";
    /**
     * 审核人
     */
    public static final String HEAD_AUDITOR = "auditor";

    /**
     * 业务类型 billtype
     */
    public static final String HEAD_BIZTYPE = "billtype";
    /**
     * 单据类型 billtype
     */
    public static final String HEAD_BILLTYPE = "billtype";

    /**
     * 申请日期 applydate
     */
    public static final String HEAD_APPLYDATE = "applydate";

    /**
     * 申请组织applyorg
     */
    public static final String HEAD_APPLYORG = "applyorg";
    /**
     * 结算组织 settleorg
     */
    public static final String HEAD_SETTLEORG = "settleorg";
    /**
     * 采购组织 purorg
     */
    public static final String HEAD_PURORG = "purorg";
    /**
     * 采购部门 purdept
     */
    public static final String HEAD_PURDEPT = "purdept";
    /**
     * 付款组织 payorg
     */
    public static final String HEAD_PAYORG = "payorg";
    /**
     * 付款币别 paycurrency
     */
    public static final String HEAD_PAYCURRENCY = "paycurrency";
    /**
     * 结算币别 settlecurrency
     */
    public static final String HEAD_SETTLECURRENCY = "settlecurrency";
    /**
     * 汇率 exchangerate
     */
    public static final String HEAD_EXCHANGERATE = "exchangerate";

    // 折算汇率表
    public static final String HEAD_EXRATETABLE = "exratetable";

    // 汇率类型
    public static final String HEAD_QUOTATION = "quotation";
    /**
     * 申请金额 applyamount
     */
    public static final String HEAD_APPLYAMOUNT ="applyamount";


    /**
     * 经办人选择申请金额 appseleamount
     */
    public static final String Head_APPSELEAMOUNT ="appseleamount";

    /**
     * 审批金额 approvalamount
     */
    public static final String HEAD_APPROVALAMOUNT = "approvalamount";

    /**
     * 审批选择金额 aprseleamount
     */
    public static final String HEAD_ARRSELEAMOUNT = "aprseleamount";

    /**
     * 单据分录
     */
    public static final String ENTRY = "entry";
    /**
     * 付款方式 e_paymenttype
     */
    public static final String ENTRY_E_PAYMENTTYPE = "e_paymenttype";
    /**
     * 分录收款对象类型 e_asstacttype
     */
    public static final String ENTRY_E_ASSTACTTYPE = "e_asstacttype";
    /**
     * 分录收款对象 e_asstact
     */
    public static final String ENTRY_EASSTACT = "e_asstact";
    /**
     * 收款银行账号 e_assacct
     */
    public static final String ENTRY_E_ASSACCT = "e_assacct";

    /**
     * 对方银行 e_bebank
     */
    public static final String ENTRY_E_BEBANK = "e_bebank";

    /**
     * 分录付款金额 e_payamount
     */
    public static final String ENTRY_E_PAYAMOUNT = "e_payamount";
    /**
     * 分录申请金额 e_applyamount
     */
    public static final String ENTRY_E_APPLYAMOUNT = "e_applyamount";
    /**
     * 分录经办人选择金额 e_appseleamount
     */
    public static final String ENTRY_E_APPSELEAMOUNT = "e_appseleamount";
    /**
     * 审批金额 e_approvedamt
     */
    public static final String ENTRY_E_APPROVEDAMT ="e_approvedamt";

    /**
     * 分录审批人选择金额 e_approvedseleamt
     */
    public static final String ENTRY_E_APPROVEDSELEAMT = "e_approvedseleamt";

    /**
     * 预计付款日期 e_expaydate
     */
    public static final String ENTRY_E_EXPAYDATE = "e_expaydate";
    /**
     * 到期日 e_duedate
     */
    public static final String ENTRY_E_DUEDATE = "e_duedate";
    /**
     * 结算方式 e_settlementtype
     */
    public static final String ENTRY_E_SETTLEMENTTYPE = "e_settlementtype";

    /**
     * 已生成付款单金额
     */
    public static final String ENTRY_E_PAIDAMT = "e_paidamt";
    /**
     * 源单类型 e_corebilltype
     */
    public static final String ENTRY_E_COREBILLTYPE = "e_corebilltype";
    /**
     * 源单编号 e_corebillno
     */
    public static final String ENTRY_E_COREBILLNO = "e_corebillno";
    /**
     * 源单ID e_corebillid
     */
    public static final String ENTRY_E_COREBILLID = "e_corebillid";
    /**
     * 源单分录ID e_corebillentryid
     */
    public static final String ENTRY_E_COREBILLENTRYID = "e_corebillentryid";
    /**
     * 源单分录行号 e_corebillentryseq
     */
    public static final String ENTRY_E_COREBILLENTRYSEQ = "e_corebillentryseq";

    /**
     * 原币 e_sourcecurrency
     */
    public static final String ENTRY_E_SOURCECURRENCY = "e_sourcecurrency";

    /**
     * 分录上的备注 e_remark
     */
    public static final String ENTRY_E_REMARK = "e_remark";

    /**
     * 物料
     */
    public static final String ENTRY_E_MATERIAL = "e_material";
    /**
     * 物料版本
     */
    public static final String ENTRY_E_MATERIALVERSION = "e_materialversion";
    /**
     * 规格型号
     */
    public static final String ENTRY_E_SPECTYPE = "e_spectype";
    /**
     * 辅助属性
     */
    public static final String ENTRY_E_ASSISTANTATTR = "e_assistantattr";
    /**
     * 费用项目
     */
    public static final String ENTRY_E_EXPENSEITEM = "e_expenseitem";

    /**
     * 合同
     */
    public static final String ENTRY_E_CONTRACT = "e_contract";

    /**
     * 已付金额
     */
    public static final String ENTRY_E_PAID_AMT = "e_paidamt";

    /**
     * 被锁定金额
     */
    public static final String ENTRY_E_LOCKED_AMT = "lockedamt";

    /**
     * 根据结算组织结算参数分类数据（参数为1时按物料结算，否则按计划结算）
     */
    @Deprecated
    public static Map<String,ArrayList<DynamicObject>> filterSettleModle(DynamicObject[] entities){
        // When EmptyUtils reports the array empty, the result is a map with none of the four group
        // keys. The normal path always puts all four, so a caller reading a key here gets null
        // rather than an empty list.
        if (EmptyUtils.isEmpty(entities)){
            return new HashMap<>();
        }
        Map<String,ArrayList<DynamicObject>> result = new HashMap<>(4);
        // Each list is sized to the whole input because, at the extreme, every bill can fall into
        // one group. The four lists together never hold more than entities.length bills.
        ArrayList<DynamicObject> applyForArBillByPlan = new ArrayList<>(entities.length);
        ArrayList<DynamicObject> applyForArBillByMaterial = new ArrayList<>(entities.length);
        ArrayList<DynamicObject> applyForApBillByPlan = new ArrayList<>(entities.length);
        ArrayList<DynamicObject> applyForApBillByMaterial = new ArrayList<>(entities.length);
        // Defaults to empty maps so both variables are set even when no bill of that source type
        // exists. They are only read for bills of the matching type, whose organization ids were
        // then collected and mapped.
        Map<Long, Integer> arSettleMap = new HashMap<>(entities.length);
        Map<Long, Integer> apSettleMap = new HashMap<>(entities.length);
        // Distinct settlement-organization ids of bills sourced from "ap_finapbill". Using a set
        // means three bills of one organization lead to a single parameter lookup, not three.
        Set<Long> apSettle = Arrays.stream(entities).filter(dy -> "ap_finapbill".equals(dy.getString("sourcebilltype"))).map(dy -> dy.getDynamicObject("settleorg").getLong("id")).collect(Collectors.toSet());
        // Same collection for bills sourced from "ar_finarbill". An organization that appears
        // under both types is looked up once in each set.
        Set<Long> arSettle = Arrays.stream(entities).filter(dy -> "ar_finarbill".equals(dy.getString("sourcebilltype"))).map(dy -> dy.getDynamicObject("settleorg").getLong("id")).collect(Collectors.toSet());
        if (EmptyUtils.isNotEmpty(apSettle)){
            // Builds the id-to-parameter map by calling ArApHelper.getApSettleParam once per
            // distinct id. For example, five AP bills spread over organizations 101 and 102 cost
            // two calls.
            apSettleMap = apSettle.stream().collect(Collectors.toMap(e -> e,e -> ArApHelper.getApSettleParam(e)));
        }
        if (EmptyUtils.isNotEmpty(arSettle)){
            // Same mapping for AR bills, using the AR-side lookup ArApHelper.getArSettleParam.
            arSettleMap = arSettle.stream().collect(Collectors.toMap(e -> e,e -> ArApHelper.getArSettleParam(e)));
        }
        // Routing pass: each bill goes to at most one list, and each list keeps the input order.
        for (DynamicObject appBill : entities){
            String sourceBillType = appBill.getString("sourcebilltype");
            // Bills whose sourcebilltype is neither "ap_finapbill" nor "ar_finarbill" match no
            // branch and appear in no output list.
            if ("ap_finapbill".equals(sourceBillType)){
                // The key is always present because this bill's organization id was gathered into
                // the AP set above; intValue unboxes the stored parameter.
                int settleParam = apSettleMap.get(appBill.getDynamicObject("settleorg").getLong("id")).intValue();
                // Only the value 1 selects material settlement; 0 or any other number falls to
                // plan. Example: if organization 101 has parameter 1 and 102 has 0, AP bills of
                // 101 go to applyForApBillByMaterial and those of 102 go to applyForApBillByPlan.
                if (1 == settleParam){
                    applyForApBillByMaterial.add(appBill);
                }else {
                    applyForApBillByPlan.add(appBill);
                }
            }else if ("ar_finarbill".equals(sourceBillType)){
                // Same lookup against the AR map, whose key is guaranteed by the AR set built
                // earlier; again only 1 means material.
                int settleParam = arSettleMap.get(appBill.getDynamicObject("settleorg").getLong("id")).intValue();
                if (1 == settleParam){
                    applyForArBillByMaterial.add(appBill);
                }else {
                    applyForArBillByPlan.add(appBill);
                }
            }
        }
        // All four keys are put even when their lists are empty, so on this path a caller can read
        // any of them without a null check. The key strings must match exactly what callers look
        // up.
        result.put("applyForArBillByPlan",applyForArBillByPlan);
        result.put("applyForArBillByMaterial",applyForArBillByMaterial);
        result.put("applyForApBillByPlan",applyForApBillByPlan);
        result.put("applyForApBillByMaterial",applyForApBillByMaterial);
        return result;
    }
}
