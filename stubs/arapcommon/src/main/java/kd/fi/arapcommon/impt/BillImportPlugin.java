// Stand-in for the AR/AP module's base of its bills' batch import plug-ins: each bill's business check (bizCheck) before the platform's save, and the checks the plug-ins share. Business operators are "bd_operator" objects (number, name, operatorgrp: the "bd_operatorgroup" they belong to, whose "operatorgrouptype" is CGZ for purchase, XSZ for sales).
package kd.fi.arapcommon.impt;

import java.util.Iterator;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class BillImportPlugin extends BatchImportPlugin {

    /** Receivable bills (sales operators) or payable bills (purchase operators). */
    private final boolean isAr;

    protected BillImportPlugin(boolean isAr) {
        this.isAr = isAr;
    }

    /** The bill's business check, run on its data before the save: null passes, else the reason it is refused. */
    protected String bizCheck(JSONObject data) {
        return null;
    }

    /**
     * Refuses (logs as failed and leaves out) each bill whose business check gives a message or
     * throws a business exception, then saves the others.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        Iterator<ImportBillData> iterator = rowdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData rowdata = iterator.next();
            String message;
            try {
                message = bizCheck(rowdata.getData());
            } catch (KDBizException e) {
                message = e.getMessage();
            }
            if (message != null) {
                logger.log(rowdata.getStartIndex(), message).fail();
                iterator.remove();
            }
        }
        return super.save(rowdatas, logger);
    }

    /** Throws when an entry row's value is missing (null or blank text); seq counts rows from 1. */
    protected void checkEntryNull(Object value, String title, int seq) {
        if (value == null || value instanceof String && ((String) value).trim().isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行分录%2$s不能为空！",
                "BillImportPlugin_1", "fi-arapcommon"), seq, title));
        }
    }

    /** The two fine-tuning switches (amount, amount with tax) may not both be on. */
    protected void checkIsFx(boolean isfx, boolean isfxpricetaxtotal) {
        if (isfx && isfxpricetaxtotal) {
            throw new KDBizException(ResManager.loadKDString("微调金额与微调应付金额开关不可同时打开，请修改后重新引入。",
                "BillImportPlugin_2", "fi-arapcommon"));
        }
    }

    /**
     * Checks the bill's operator (field operatorKey, by number) and operator group (groupKey): each
     * given must exist, the group must be of the purchase (payable) or sales (receivable) kind, and
     * the operator must belong to the group. Null passes, else the reason.
     */
    protected String checkOperatorAndgroup(JSONObject data, String operatorKey, String groupKey) {
        JSONObject operatorData = data.getJSONObject(operatorKey);
        JSONObject groupData = data.getJSONObject(groupKey);
        DynamicObject operator = null;
        if (operatorData != null && operatorData.getString("number") != null) {
            operator = BusinessDataServiceHelper.loadSingle("bd_operator", "number,operatorgrp",
                new QFilter[] {new QFilter("number", "=", operatorData.getString("number"))});
            if (operator == null) {
                return String.format(ResManager.loadKDString("编码为%s的业务员不存在。", "BillImportPlugin_3",
                    "fi-arapcommon"), operatorData.getString("number"));
            }
        }
        if (groupData == null || groupData.getString("number") == null) {
            return null;
        }
        DynamicObject group = BusinessDataServiceHelper.loadSingle("bd_operatorgroup", "number,operatorgrouptype",
            new QFilter[] {new QFilter("number", "=", groupData.getString("number"))});
        if (group == null || !(isAr ? "XSZ" : "CGZ").equals(group.getString("operatorgrouptype"))) {
            return String.format(ResManager.loadKDString("编码为%s的业务组不存在或不是%s类型。", "BillImportPlugin_4",
                "fi-arapcommon"), groupData.getString("number"), isAr ? ResManager.loadKDString("销售",
                "BillImportPlugin_5", "fi-arapcommon") : ResManager.loadKDString("采购", "BillImportPlugin_6",
                "fi-arapcommon"));
        }
        DynamicObject operatorGroup = operator == null ? null : operator.getDynamicObject("operatorgrp");
        if (operator != null && (operatorGroup == null || operatorGroup.getLong("id") != group.getLong("id"))) {
            return String.format(ResManager.loadKDString("业务员%1$s不属于业务组%2$s。", "BillImportPlugin_7",
                "fi-arapcommon"), operatorData.getString("number"), groupData.getString("number"));
        }
        return null;
    }
}
