/*
 * Checks that the payable amount and base quantity that payable bills accumulate against each
 * purchase order, purchase contract or outsourced purchase order entry stay within that entry's
 * limits. validate first reads two execution-control switches and the operation key into fields
 * that the helpers read later. queryCoreBill collects the referenced core entries and fetches
 * their limits from the supply-chain services. getCtrlBillInfo sums the current bills' rows with
 * the stored rows of other payable bills, per core entry, org and supplier, in the core bill's
 * currency. doValidate compares each sum with its limit and adds a message per exceeding row.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.vo.CoreBillInfo;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;

/**
 * 财务应付单按单据核心累计应付金额、基本数量的执行控制校验
 */
public class FinPaymentSecurityAuditValidator extends AbstractExecControlValidator{

    private static final Log logger = LogFactory.getLog(FinPaymentSecurityAuditValidator.class);
    /**
     * Set to true by initValidataLevel when control SZJK-PRE-0088 is enabled and false otherwise;
     * when true, the base quantity check in doValidate runs.
     */
    private boolean isValidataQty;
    /**
     * Set to true by initValidataLevel when control SZJK-PRE-0087 is enabled; when true, the
     * amount check in doValidate runs.
     */
    private boolean isValidataAmt;
    /**
     * Filled in validate before queryCoreBill and getCtrlBillInfo run, because both treat "delete"
     * differently and read this field.
     */
    private String operateKey;

    /**
     * Lists the bill and detail-entry fields that the three passes read, so they are loaded into
     * the data entities before validate runs.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> lst = new HashSet<>(16);
        lst.add("billno");
        lst.add("org");
        lst.add("iswrittenoff");
        lst.add("ispremium");
        lst.add("istanspay");
        lst.add("asstact");
        lst.add("payproperty");
        lst.add("currency");
        lst.add("detailentry.corebillid");
        lst.add("detailentry.corebillentryid");
        lst.add("detailentry.corebilltype");
        lst.add("detailentry.seq");
        lst.add("detailentry.e_pricetaxtotal");
        lst.add("detailentry.e_baseunitqty");
        lst.add("biztype");
        return lst;
    }

    @Override
    public void validate(){
        // Must run first: when neither switch is enabled, no service call or history query is
        // made.
        initValidataLevel();
        if (!isValidataQty && !isValidataAmt){
            logger.info("execcontrol is disable");
            return;
        }
        operateKey = this.getOperateKey();
        // Only the first bill's written-off flag is read. On save, the check goes on only if that
        // bill is written off. Any other operation always goes on.
        DynamicObject finApBill = dataEntities[0].getDataEntity();
        if (!finApBill.getBoolean("iswrittenoff") && "save".equals(operateKey)){
            return;
        }
        // 查询单据核心字段
        Map<String, CoreBillInfo> coreBillInfoMap = queryCoreBill();
        // 按照 单据核心id_单据核心行id_组织_供应商 为key
        Map<String, CoreBillInfo> coreBillInfoGroupByOrg = getCtrlBillInfo(coreBillInfoMap);
        // queryCoreBill keys its map by coreBillId_entryId. getCtrlBillInfo re-keys it by
        // coreBillId_entryId_org_supplier, and those are the keys doValidate looks up.
        doValidate(coreBillInfoGroupByOrg);
    }

    private void doValidate(Map<String, CoreBillInfo> coreBillInfoGroupByOrg){
        // An empty map means no current row points at a queried core entry in a matching currency,
        // so there is nothing to check.
        if (coreBillInfoGroupByOrg.size() == 0){
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject bill = dataEntity.getDataEntity();
            String billNo = bill.getString("billno");
            String bizTypeNum = bill.getString("biztype.number");
            // The same three skips (premium, transfer-pay, business type 114-1) appear in the
            // other two passes and in the history query, so the checked rows and the summed rows
            // match.
            if(bill.getBoolean("ispremium") || bill.getBoolean("istanspay") || "114-1".equals(bizTypeNum)){
                continue;
            }
            Long orgId = bill.getLong("org.id");
            Long supplierId = bill.getLong("asstact.id");
            // When the bill's payment property is amount-based, the quantity check is skipped for
            // all its rows, but the amount check still applies.
            boolean isAmtBase = bill.getBoolean("payproperty.isbasedonamt");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
            for (DynamicObject row : entry){
                Long coreBillId = row.getLong("corebillid");
                Long coreBillEntryId = row.getLong("corebillentryid");
                // A zero id means the row is not linked to a core bill entry, so it is never
                // controlled.
                if (coreBillId == 0 || coreBillEntryId == 0){
                    continue;
                }
                String coreBillType = row.getString("corebilltype");
                // Only these three core types are sent to services in queryCoreBill, so the name
                // fills the %3$s slot in the messages below.
                String coreBillName = null;
                if ("pm_purorderbill".equals(coreBillType)){
                    coreBillName = ResManager.loadKDString("采购订单","FinPaymentSecurityAuditValidator_0",
                            "fi-ap-opplugin");
                }else if("conm_purcontract".equals(coreBillType)){
                    coreBillName = ResManager.loadKDString("采购合同","FinPaymentSecurityAuditValidator_1",
                            "fi-ap-opplugin");
                }else if("sctm_scpo".equals(coreBillType)){
                    coreBillName = ResManager.loadKDString("委外采购订单","FinPaymentSecurityAuditValidator_2",
                            "fi-ap-opplugin");
                }
                // Must be built the same way as the key in getCtrlBillInfo. For example, core bill
                // 1001, entry 2001, org 10 and supplier 20 give "1001_2001_10_20".
                String key = coreBillId + "_" + coreBillEntryId + "_" + orgId + "_" + supplierId;
                CoreBillInfo info = coreBillInfoGroupByOrg.get(key);
                // No entry exists when the currency differs from the core bill's, when the service
                // returned nothing for the entry, or, on delete, when the row was skipped in
                // queryCoreBill.
                if (info == null){
                    continue;
                }
                // Errs only when the sum is strictly greater. With a core amount of 1000 and a
                // summed amount of 1050, compareTo returns -1 and a message is added. A sum of
                // exactly 1000 passes. The allow-over-pay flag from the core bill turns this check
                // off.
                if (isValidataAmt && !info.isAllowOverPay() && info.getCoreBillAmt().compareTo(info.getSumAmt()) < 0){
                    String message = String.format(ResManager.loadKDString(
                            "单据编号%1$s：物料明细第%2$s行，按%3$s查询的财务应付单累计应付金额，超过%3$s价税合计，请检查。",
                            "FinPaymentSecurityAuditValidator_3", "fi-ap-opplugin"),
                            billNo, row.getInt("seq"), coreBillName);
                    addMessage(dataEntity, message);
                }
                // The limit is the receiving upper-limit quantity, or the plain base quantity when
                // the service gave none (see setCoreBillInfoMap). As with amount, a sum equal to
                // the limit passes.
                if (isValidataQty && !isAmtBase && info.getCoreBaseQtyUp().compareTo(info.getSumBaseQty()) < 0){
                    String message;
                    // The contract text names no core type, so the third format argument is simply
                    // unused there.
                    if ("conm_purcontract".equals(coreBillType)){
                        message = String.format(ResManager.loadKDString(
                                "单据编号%1$s：物料明细第%2$s行，按采购合同查询的财务应付单累计基本数量，超过采购合同基本数量，请检查。",
                                "FinPaymentSecurityAuditValidator_4", "fi-ap-opplugin"),
                                billNo, row.getInt("seq"), coreBillName);
                    }else {
                        message = String.format(ResManager.loadKDString(
                                "单据编号%1$s：物料明细第%2$s行，按%3$s查询的财务应付单累计基本数量，超过%3$s收货上限基本数量，请检查。",
                                "FinPaymentSecurityAuditValidator_5", "fi-ap-opplugin"),
                                billNo, row.getInt("seq"), coreBillName);
                    }
                    addMessage(dataEntity, message);
                }
            }
        }
    }

    /**
     * 根据单据核心字段，查询对应的采购、应付金额
     * @param coreBillInfo 单据核心字段信息 Key: 单据核心id_单据核心分录id
     * @return 单据核心字段受控分组信息 Key: 单据核心id_单据核心分录id_组织id_供应商id
     */
    private Map<String, CoreBillInfo> getCtrlBillInfo(Map<String, CoreBillInfo> coreBillInfo){
        // The result holds only entries whose core currency matches the current bill's currency.
        // Each value starts from the core limits and collects the sums.
        Map<String, CoreBillInfo> coreBillInfoGroupByOrg = new HashMap<>(16);
        if (coreBillInfo.size() == 0){
            return coreBillInfoGroupByOrg;
        }
        Set<Long> coreBillIds = new HashSet<>(16);
        // Ids of the bills under validation. They are used further down to keep their stored
        // copies out of the history totals.
        Set<Long> curBillIds = new HashSet<>(16);
        Set<Long> orgIds = new HashSet<>(16);
        /*
         * 先统计当前单据的累计基本数量和累计应付金额
         * 如果是删除，当前单据的基本数量和金额不计入累计
         */
        for (ExtendedDataEntity data : dataEntities){
            DynamicObject bill = data.getDataEntity();
            String bizTypeNum = bill.getString("biztype.number");
            if(bill.getBoolean("ispremium") || bill.getBoolean("istanspay") || "114-1".equals(bizTypeNum)){
                continue;
            }
            curBillIds.add(bill.getLong("id"));
            Long currencyId = bill.getLong("currency.id");
            Long orgId = bill.getLong("org.id");
            orgIds.add(orgId);
            Long supplierId = bill.getLong("asstact.id");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
            for (DynamicObject row : entry){
                Long coreBillId = row.getLong("corebillid");
                Long coreBillEntryId = row.getLong("corebillentryid");
                if (coreBillId == 0 || coreBillEntryId == 0){
                    continue;
                }
                // Lookup key for queryCoreBill's map; entries the services did not return are
                // skipped.
                String coreKey = coreBillId + "_" + coreBillEntryId;
                CoreBillInfo info = coreBillInfo.get(coreKey);
                if (info == null){
                    continue;
                }
                Long coreCurrencyId = info.getCurrencyId();
                // 过滤掉单据核心币别和当前单据币别不一致的，不参与受控
                if (!coreCurrencyId.equals(currencyId)){
                    continue;
                }
                coreBillIds.add(coreBillId);
                String ctrlCoreKey = coreBillId + "_" + coreBillEntryId + "_" + orgId + "_" + supplierId;
                CoreBillInfo ctrlInfo = coreBillInfoGroupByOrg.get(ctrlCoreKey);
                // The first row for a key seeds the sums, and later rows on the same key add to
                // them. For example, two rows of 60 and 50 against one core entry give a
                // sumBaseQty of 110.
                if (ctrlInfo == null){
                    // 初始化控制字段
                    ctrlInfo = new CoreBillInfo();
                    ctrlInfo.setCoreBillId(coreBillId);
                    ctrlInfo.setCurrencyId(coreCurrencyId);
                    ctrlInfo.setAllowOverPay(info.isAllowOverPay());
                    ctrlInfo.setCoreBillEntryId(coreBillEntryId);
                    ctrlInfo.setCoreBillAmt(info.getCoreBillAmt());
                    ctrlInfo.setCoreBaseQtyUp(info.getCoreBaseQtyUp());
                    // On delete, the bill's own rows count as zero, so the totals come only from
                    // the other bills added below.
                    if ("delete".equals(operateKey)){
                        ctrlInfo.setSumAmt(BigDecimal.ZERO);
                        ctrlInfo.setSumBaseQty(BigDecimal.ZERO);
                    }else {
                        ctrlInfo.setSumAmt(row.getBigDecimal("e_pricetaxtotal"));
                        ctrlInfo.setSumBaseQty(row.getBigDecimal("e_baseunitqty"));
                    }
                    coreBillInfoGroupByOrg.put(ctrlCoreKey, ctrlInfo);
                    continue;
                }
                // On delete, the sums stay at zero even when several rows share a key.
                if ("delete".equals(operateKey)){
                    continue;
                }
                ctrlInfo.setSumBaseQty(ctrlInfo.getSumBaseQty().add(row.getBigDecimal("e_baseunitqty")));
                ctrlInfo.setSumAmt(ctrlInfo.getSumAmt().add(row.getBigDecimal("e_pricetaxtotal")));
            }
        }
        // The history query is narrowed to the orgs and core bills collected above. It applies the
        // same exclusions as the loops and also leaves out bills with status A.
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter coreBillIdFilter = new QFilter("detailentry.corebillid", "in", coreBillIds);
        QFilter statusFilter = new QFilter("billstatus", "!=", "A");
        QFilter premFilter = new QFilter("ispremium", "=", Boolean.FALSE);
        QFilter transFilter = new QFilter("istanspay", "=", Boolean.FALSE);
        QFilter bizTypeFilter = new QFilter("biztype.number", "!=", "114-1");
        // Each returned row carries one detail entry's values under the aliases read below.
        DynamicObjectCollection historyBills = QueryServiceHelper.query("ap_finapbill",
                "id,org,asstact,currency,detailentry.corebillid corebillid,detailentry.corebillentryseq corebillseq,detailentry.e_baseunitqty "
                        + "baseqty,detailentry.e_pricetaxtotal amt,detailentry.corebillentryid corebillentryid",
                new QFilter[]{orgFilter, coreBillIdFilter, statusFilter,
                        premFilter, transFilter, bizTypeFilter});
        for (DynamicObject bill : historyBills){
            Long billId = bill.getLong("id");
            // Stored copies of the bills being validated are skipped, because their in-memory
            // values were already counted (or zeroed on delete) above. Without this they would be
            // counted twice.
            if (curBillIds.contains(billId)){
                continue;
            }
            Long orgId = bill.getLong("org");
            Long asstactId = bill.getLong("asstact");
            Long corebillId = bill.getLong("corebillid");
            Long coreBillEntryId = bill.getLong("corebillentryid");
            // Org and supplier are part of the key, so history from another org or supplier never
            // adds to these sums.
            String key =  corebillId + "_" + coreBillEntryId + "_" + orgId + "_" + asstactId;
            CoreBillInfo info = coreBillInfoGroupByOrg.get(key);
            if (info == null){
                continue;
            }
            Long infoCurrencyId = info.getCurrencyId();
            Long historyCurrencyId = bill.getLong("currency");
            // History bills in another currency add nothing. This keeps the sums in the core
            // bill's currency.
            if (infoCurrencyId.equals(historyCurrencyId)){
                info.setSumAmt(info.getSumAmt().add(bill.getBigDecimal("amt")));
                info.setSumBaseQty(info.getSumBaseQty().add(bill.getBigDecimal("baseqty")));
            }
        }
        return coreBillInfoGroupByOrg;
    }


    /**
     * Groups the referenced entry ids under each core bill id, with one map per core type, so each
     * service is called at most once with all ids for that type.
     */
    private Map<String, CoreBillInfo>  queryCoreBill(){
        // 根据单据核心字段做为key分组，一次性取到所有单据核心的相关金额和数量
        Map<Long, Set<Long>> coreOrderBillInfo = new HashMap<>(16);
        Map<Long, Set<Long>> coreConBillInfo = new HashMap<>(16);
        Map<Long, Set<Long>> coreOmBillInfo = new HashMap<>(16);
        for (ExtendedDataEntity data : dataEntities){
            DynamicObject bill = data.getDataEntity();
            boolean isPremium = bill.getBoolean("ispremium");
            boolean isTanspay = bill.getBoolean("istanspay");
            String bizTypeNum = bill.getString("biztype.number");
            if (isPremium || isTanspay || "114-1".equals(bizTypeNum)){
                continue;
            }
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
            for (DynamicObject row : entry){
                BigDecimal qty = row.getBigDecimal("e_baseunitqty");
                // 如果是删除，且删除的单据有数量，不做处理
                if ("delete".equals(operateKey) && qty.compareTo(BigDecimal.ZERO) > 0){
                    continue;
                }
                Long coreBillId = row.getLong("corebillid");
                Long coreBillEntryId = row.getLong("corebillentryid");
                if (coreBillId == 0 || coreBillEntryId == 0){
                    continue;

                }
                String coreBillType = row.getString("corebilltype");
                if ("pm_purorderbill".equals(coreBillType)){
                    // When the set is missing, it is created holding the first entry id. The
                    // continue only skips adding that same id again.
                    Set<Long> coreOrderBillEntryIds = coreOrderBillInfo.get(coreBillId);
                    if (coreOrderBillEntryIds == null){
                        coreOrderBillEntryIds = new HashSet<>(16);
                        coreOrderBillEntryIds.add(coreBillEntryId);
                        coreOrderBillInfo.put(coreBillId, coreOrderBillEntryIds);
                        continue;
                    }
                    coreOrderBillEntryIds.add(coreBillEntryId);
                }else if ("conm_purcontract".equals(coreBillType)){
                    Set<Long> coreConBillEntryIds = coreConBillInfo.get(coreBillId);
                    if (coreConBillEntryIds == null){
                        coreConBillEntryIds = new HashSet<>(16);
                        coreConBillEntryIds.add(coreBillEntryId);
                        coreConBillInfo.put(coreBillId, coreConBillEntryIds);
                        continue;
                    }
                    coreConBillEntryIds.add(coreBillEntryId);
                }else if ("sctm_scpo".equals(coreBillType)){
                    Set<Long> coreOmBillEntryIds = coreOmBillInfo.get(coreBillId);
                    if (coreOmBillEntryIds == null){
                        coreOmBillEntryIds = new HashSet<>(16);
                        coreOmBillEntryIds.add(coreBillEntryId);
                        coreOmBillInfo.put(coreBillId, coreOmBillEntryIds);
                        continue;
                    }
                    coreOmBillEntryIds.add(coreBillEntryId);
                }
            }
        }
        Map<String, CoreBillInfo> coreBillInfoMap = new HashMap<>(16);
        if (coreOrderBillInfo.size() > 0){
            logger.info(coreOrderBillInfo.toString());
            // Each service returns a list of maps. setCoreBillInfoMap expects the keys billid,
            // supplier, settlecurrency, isallowoverpay and entryinfo in them.
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService(
                    "scmc", "pm", "PurOrderService", "queryOverPayParamAndAmount",
                    new Object[]{coreOrderBillInfo});
            logger.info(orderInfo.toString());
            setCoreBillInfoMap(coreBillInfoMap, orderInfo);
        }
        if (coreConBillInfo.size() > 0){
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService(
                    "scmc", "conm", "PurConmService", "queryOverPayParamAndAmount",
                    new Object[]{coreConBillInfo});
            setCoreBillInfoMap(coreBillInfoMap, orderInfo);
        }
        if (coreOmBillInfo.size() > 0){
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService(
                    "scmc", "sctm", "ScPoService", "queryOverPayParamAndAmount",
                    new Object[]{coreOmBillInfo});
            setCoreBillInfoMap(coreBillInfoMap, orderInfo);
        }
        return coreBillInfoMap;
    }


    /**
     * Flattens each service result into one CoreBillInfo per core entry, keyed coreBillId_entryId.
     * Allow-over-pay, supplier and settlement currency come from the bill level, while amount, org
     * and quantity come from the entry.
     */
    private void setCoreBillInfoMap(Map<String, CoreBillInfo> coreBillInfoMap,
                                           List<Map<String, Object>> params){
        for (Map<String, Object> map : params){
            boolean isAllowOverPay = (Boolean) map.get("isallowoverpay");
            Long id = (Long) map.get("billid");
            Long supplierId = (Long) map.get("supplier");
            Long currencyId = (Long) map.get("settlecurrency");
            List<Map<String, Object>> entrys = (List<Map<String, Object>>) map.get("entryinfo");
            for (Map<String, Object> entry : entrys){
                CoreBillInfo info = new CoreBillInfo();
                Long entryId = (Long) entry.get("entryid");
                info.setCoreBillId(id);
                info.setCoreBillEntryId(entryId);
                info.setAllowOverPay(isAllowOverPay);
                info.setOrgId((Long) entry.get("settleorg"));
                info.setSupplierId(supplierId);
                info.setCurrencyId(currencyId);
                info.setCoreBillAmt((BigDecimal) entry.get("amountandtax"));
                // When an entry has no receivebaseqtyup, its baseqty becomes the upper limit for
                // the quantity check.
                Object baseQty = entry.get("receivebaseqtyup");
                if (baseQty == null){
                    baseQty = entry.get("baseqty");
                }
                info.setCoreBaseQtyUp((BigDecimal) baseQty);
                // If two results share a bill id and entry id, the later one overwrites the
                // earlier.
                String key = id + "_" + entryId;
                coreBillInfoMap.put(key, info);
            }
        }
    }

    /**
     * Reads both control records in one query and can only turn a flag on. A record that is
     * missing or disabled leaves its check off.
     */
    private void initValidataLevel(){
        DynamicObjectCollection execcontrols = QueryServiceHelper.query(
                "arap_execcontrol", "number,enable", new QFilter[]{new QFilter(
                        "number", "in", (new String[] {"SZJK-PRE-0087","SZJK-PRE-0088"}))});
        for (DynamicObject ctrl : execcontrols){
            String number = ctrl.getString("number");
            if ("SZJK-PRE-0087".equals(number)){
                if (ctrl.getBoolean("enable")){
                    isValidataAmt = true;
                }
                continue;
            }
            if ("SZJK-PRE-0088".equals(number)){
                if (ctrl.getBoolean("enable")){
                    isValidataQty = true;
                }
            }

        }
    }

}
