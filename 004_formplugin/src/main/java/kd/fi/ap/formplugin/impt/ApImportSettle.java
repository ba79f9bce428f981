/*
 * Checks a batch of settlement import rows and passes only the rows that pass to the base class
 * save. save first makes sure every row carries one batch number that the ap_settleimport entity
 * does not already hold, and throws to reject the whole call if not. It then runs checks on each
 * row, logging and dropping the rows that fail, before it delegates. Each row is checked in this
 * order: required fields, then that the organization exists, has finished initialization and has a
 * code rule, then the settlement relation against a fixed list. Orgs that are found are cached by
 * number in dataCache, and batchNum keeps the first batch number for later save calls on the same
 * instance.
 */
package kd.fi.ap.formplugin.impt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.arapcommon.impt.BillImportPlugin;
import kd.fi.arapcommon.util.QueryUtil;

public class ApImportSettle extends BillImportPlugin {

    /**
     * Keys are "bos_org_" plus the org number. Only orgs that were found are stored, and they stay
     * for the life of this plugin instance.
     */
    private final Map<String,Object> dataCache = new HashMap<String,Object>(2);
    private final QueryUtil queryUtil = new QueryUtil();
    /**
     * Set by the first checkBatchNo call. Later calls only compare against it and do not query for
     * an existing batch again.
     */
    private String batchNum;

    public ApImportSettle() {
        super(false);
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // The batch check throws KDBizException before any row is checked, so a bad or mixed batch
        // number rejects every row instead of only some.
        checkBatchNo(rowdatas);
        checkData(rowdatas, logger);
        return super.save(rowdatas, logger);
    }

    /* 取出有效数据返回保存 */
    public void checkData(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Built once per call and shared by every row's check.
        List<String> rightRelation = getSettleRelation();
        Iterator<ImportBillData> iterator = rowdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData rowdata = iterator.next();
            JSONObject data = rowdata.getData();
            String message = check(data, rightRelation);
            if (message != null) {
                // The row is logged at its start index and then removed through the iterator. The
                // list handed to super.save then holds only rows that passed, and removing this
                // way avoids a ConcurrentModificationException.
                logger.log(rowdata.getStartIndex(), message).fail();
                iterator.remove();
            }
        }
    }

    /**
     * Returns the first failing message or null. mustInputCheck has already made sure org is
     * present, so the cast and getString below do not meet a null org object.
     */
    private String check(JSONObject data, List<String> rightRelation) {
        String message = null;
        // 常规的必录字段
        message = mustInputCheck(data);
        if (message != null) {
            return message;
        }
        JSONObject orgJson = (JSONObject)data.get("org");
        String orgNumber = orgJson.getString("number");
        String settleRelation = data.getString("settlerelation");
        message = checkOrg(orgNumber);
        if (message != null) { return message; }
        // Exact, case-sensitive match against getSettleRelation. For example, "appaysettle" passes
        // and "APPAYSETTLE" fails.
        if (!rightRelation.contains(settleRelation)) {
            return ResManager.loadKDString("结算关系不存在，不允许引入。","ApImportSettle_2", "fi-ap-formplugin");
        }
        return message;
    }

    /**
     * Checks the header fields and then each auxiliary row in a fixed order, and stops at the
     * first missing value. Only null counts as missing for the string fields.
     */
    private String mustInputCheck(JSONObject data) {
        JSONObject orgJson = (JSONObject)data.get("org");
        if (orgJson == null) {
            return ResManager.loadKDString("结算组织是必录项，请检查。","ApImportSettle_0", "fi-ap-formplugin");
        }
        String settleRelation = data.getString("settlerelation");
        if (settleRelation == null) {
            return ResManager.loadKDString("结算关系是必录项，请检查。","ApImportSettle_1", "fi-ap-formplugin");
        }
        String mainBillNo = data.getString("mainbillnum");
        if (mainBillNo == null) {
            return ResManager.loadKDString("主方单据编号必须引入，请检查。","ApImportSettle_9", "fi-ap-formplugin");
        }
        BigDecimal mainCurSettleAmt = data.getBigDecimal("totalsettleamt");
        // compareTo treats 0.00 as zero, which equals would not, so a zero with any scale is
        // rejected. Negative amounts pass.
        if (mainCurSettleAmt == null || mainCurSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
            return ResManager.loadKDString("主方本次结算金额必须录入且不为0，请检查。","ApImportSettle_10", "fi-ap-formplugin");
        }
        JSONArray rows = (JSONArray)data.get("entry");
        if (rows == null || rows.size() == 0) {
            return ResManager.loadKDString("请录入辅方单据信息。","ApImportSettle_11", "fi-ap-formplugin");
        }
        // Every auxiliary row needs billnum and a non-zero settleamt. The first row that fails
        // ends the check.
        for (Object o : rows) {
            JSONObject row = (JSONObject)o;
            String asstBillNo = row.getString("billnum");
            if (asstBillNo == null) {
                return ResManager.loadKDString("辅方单据编号必须引入，请检查。","ApImportSettle_12", "fi-ap-formplugin");
            }
            BigDecimal asstCurSettleAmt = row.getBigDecimal("settleamt");
            if (asstCurSettleAmt == null || asstCurSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                return ResManager.loadKDString("辅方本次结算金额必须录入且不为0，请检查。","ApImportSettle_13", "fi-ap-formplugin");
            }
        }
        return null;
    }

    /***
     * 检查结算组织
     * @return 不为null为出错原因
     */
    public String checkOrg(String orgNumber) {
        // Returns null when the org exists, has finished AP initialization and has a usable code
        // rule. Otherwise it returns the reason.
        String message = null;
        String orgKey = "bos_org_" + orgNumber;
        // On a cache hit the lookup is skipped. An org that is not found is not cached, so each
        // row naming it queries again.
        DynamicObject org = (DynamicObject)dataCache.get(orgKey);
        if (org == null) {
            org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "isfinishinit", new QFilter[] {
                    new QFilter("number", "=", orgNumber) });
            if (org == null) {
                return String.format(ResManager.loadKDString("结算组织%s不存在，请检查。","ApImportSettle_3", "fi-ap-formplugin"), orgNumber);
            }
            dataCache.put(orgKey, org);
        }
        Long orgId = org.getLong("id");
        // 结算组织是否完成初始化
        DynamicObject init = queryUtil.getInitObj(orgId, "ap_init");
        // A missing ap_init record is treated the same as one with isfinishinit false.
        if (init == null || !init.getBoolean("isfinishinit")) {
            return String.format(ResManager.loadKDString("结算组织%s未结束初始化，不允许引入。","ApImportSettle_4", "fi-ap-formplugin"), orgNumber);
        }
        // 结算组织是否有可用的编码规则
        DynamicObject apImportSettle = BusinessDataServiceHelper.newDynamicObject("ap_settleimport");
        boolean hasCodeRule = CodeRuleServiceHelper.isExist("ap_settleimport", apImportSettle, orgId.toString());
        if (!hasCodeRule) {
            message = String.format(ResManager.loadKDString("没有可用的编码规则，不允许引入。","ApImportSettle_5", "fi-ap-formplugin"), orgNumber);
        }
        return message;
    }

    private void checkBatchNo(List<ImportBillData> rowdatas) {
        // Rows without a batchnumber are skipped. For example, null, "B1", "B1" counts as one
        // batch, "B1".
        Set<String> batchNos = new HashSet<>(2);
        for (ImportBillData rowdata : rowdatas) {
            JSONObject data = rowdata.getData();
            String batchNumber = (String)data.get("batchnumber");
            if (batchNumber != null) {
                batchNos.add(batchNumber);
            }
            // Throws as soon as a second distinct value appears. With "B1", "B1", "B2" it throws
            // on the third row.
            if (batchNos.size() > 1) { throw new KDBizException(ResManager.loadKDString("引入数据批次号必须一致。","ApImportSettle_6", "fi-ap-formplugin")); }
        }
        // Every row lacked a batch number.
        if (batchNos.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("引入结算批次号是必须引入的，请检查。","ApImportSettle_7", "fi-ap-formplugin"));
        }
        String batchNo = batchNos.iterator().next();
        // Only the first call checks the database. Later calls need only match the stored number,
        // so rows saved by an earlier call do not make the number count as existing.
        if (batchNum == null) {
            batchNum = batchNo;
            // 是否已经存在
            boolean existsBatchNo = QueryServiceHelper.exists(this.getEntityName(),
                new QFilter[]{new QFilter("batchnumber", "=", batchNos.iterator().next())}
            );
            if (existsBatchNo) {
                throw new KDBizException(ResManager.loadKDString("引入结算批号已存在，请检查。","ApImportSettle_8", "fi-ap-formplugin"));
            }
        }
        else if (!batchNum.equals(batchNo)) {
            throw new KDBizException(ResManager.loadKDString("引入数据批次号必须一致。","ApImportSettle_6", "fi-ap-formplugin"));
        }
    }

    /**
     * The entity that is queried for an existing batch number and whose code rule is checked.
     */
    public String getEntityName() {
        return "ap_settleimport";
    }

    /**
     * The settlerelation codes that are accepted. A new list is built on each call.
     */
    public List<String> getSettleRelation() {
        List<String> settleRelation = new ArrayList<>();
        settleRelation.add("appaysettle");
        settleRelation.add("payself");
        settleRelation.add("apself");
        settleRelation.add("aparsettle");
        settleRelation.add("payrecsettle");
        settleRelation.add("aprecsettle");
        return settleRelation;
    }

    /* 强制成批引入 */
    protected boolean isForceBatch() {
        return true;
    }
}
