/*
 * Checks imported payment-application rows against amount and update rules. bizCheck drops status,
 * source and locked-amount fields. In override imports it loads the one ap_payapply matched by the
 * configured key fields, then runs the general amount checks and the source-bill check; other
 * import types get only the amount checks. save copies settleorg into org on every row and then
 * hands the list to the inherited save. Amounts are read through getEntryBigDecimal, so a missing
 * amount is checked as zero, and each broken rule throws KDBizException with a localized message.
 */
package kd.fi.ap.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.impt.BillImportPlugin;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

public class PayApplyImportCheck extends BillImportPlugin {
    public PayApplyImportCheck() {
		super(false);
	}

	@Override
	protected ApiResult save(List<ImportBillData> rowdatas,ImportLogger logger){
        Iterator<ImportBillData>iterator=rowdatas.iterator();
        while(iterator.hasNext()){
            ImportBillData rowdata=iterator.next();
            JSONObject data=rowdata.getData();
            // Every row's org is overwritten with its settleorg value before the inherited save
            // runs, so an org column in the sheet does not survive.
            data.put("org",data.get("settleorg"));
        }
        return super.save(rowdatas,logger);
    }

    public String bizCheck(JSONObject data) {
        // These header fields and each entry's lockedamt are removed, so values imported for them
        // never reach the bill.
        data.remove("billstatus");
        data.remove("sourcebilltype");
        data.remove("sourcebillid");
        JSONArray entries = (JSONArray) data.get("entry");
        for (int i = 0; i < entries.size(); i++) {
            JSONObject row = (JSONObject) entries.get(i);
            row.remove("lockedamt");
        }
        // The import type and KeyFields both come from the import options. Only "override" looks
        // up an existing bill; any other type just runs the amount checks.
        String importtype=ctx.getOption().get("importtype").toString();
        if("override".equals(importtype)){
            Object keyFileds=ctx.getOption().get("KeyFields");
            // KeyFields is a comma-separated list, so "billno,org" gives two equality filters that
            // must all match.
            String [] filterKeyFileds=keyFileds.toString().split(",");
            // The filter array has one slot per key field, filled at the same index.
            QFilter[] filters=new QFilter[filterKeyFileds.length];
            if (null != filterKeyFileds && filterKeyFileds.length > 0) {
                for(int i = 0; i < filterKeyFileds.length; i++) {
                    if(StringUtils.isNotEmpty(filterKeyFileds[i])) {
                        // Every named key field must have a value in the row; an empty one stops
                        // the import before any lookup.
                        if (!EmptyUtils.isNotEmpty(data.get(filterKeyFileds[i]))) {
                            throw new KDBizException(
                                    ResManager.loadKDString("更新导入数据替换规则字段未在excel中维护！", "payApplyImportCheck_7", "fi-ap-formplugin", new Object[0]));
                        }else{
                            if("id".equals(filterKeyFileds[i])){
                                // An id key is parsed to long, and a non-numeric value throws
                                // NumberFormatException here. Other keys are compared with the
                                // imported value as it is.
                                filters[i]=new QFilter(filterKeyFileds[i],"=",Long.parseLong(data.get(filterKeyFileds[i]).toString()));
                            }else{
                                filters[i]=new QFilter(filterKeyFileds[i],"=",data.get(filterKeyFileds[i]));
                            }
                        }
                    }
                }
            }
            // Only sourcebillid and the entry pay amounts are loaded, which is all the update
            // check reads. A null result means no single bill matched the filters.
            DynamicObject tarPayApplys = BusinessDataServiceHelper.loadSingle("ap_payapply",
                    "sourcebillid,entry,entry.e_payamount", filters);
            if (tarPayApplys == null) {
                throw new KDBizException(ResManager.loadKDString("目标单据不存在或目标单据不唯一！","payApplyImportCheck_6", "fi-ap-formplugin", new Object[0]));
            }
            // 数据层面校验
            commonImportCheck(data);
            // The update check runs after the general checks, so an override row must pass both.
            PayAppImportUpdateCheck(data, tarPayApplys);
        }else{
            commonImportCheck(data);
        }
        return null;
    }

    /**
     * Checks each entry and reports 1-based row numbers. The apply amount must be non-zero, apply
     * and pay amounts must not have opposite signs, and |apply| ≤ |pay| when pay is non-zero. For
     * example, pay 100 with apply 150 fails the range rule and apply -50 fails the sign rule. Pay
     * 0 with apply 30 passes, since the product is 0 and the range test is skipped. A row without
     * an entry array is not checked.
     */
    private void commonImportCheck(Map<String, Object> data) {
        JSONArray entryList = (JSONArray) data.get("entry");
        if (entryList == null) {
            return;
        }
        for (int i = 0; i < entryList.size(); i++) {
            JSONObject entry = (JSONObject) entryList.get(i);
            // 去除核心单据类型、编号和分录行号
            entry.remove("e_corebilltype");
            entry.remove("e_corebillno");
            entry.remove("e_corebillentryseq");
            BigDecimal applyAmt = getEntryBigDecimal(entry, "e_applyamount");
            BigDecimal payAmt = getEntryBigDecimal(entry, "e_payamount");
            if (applyAmt == null || payAmt == null) {
                // 不校验
            } else {
                // A missing e_applyamount reads as zero through getEntryBigDecimal, so it also
                // fails here.
                if (applyAmt.compareTo(BigDecimal.ZERO) == 0) {
                    throw new KDBizException(
                            ResManager.loadKDString("分录第%s行：申请金额不允许为0！", "payApplyImportCheck_0", "fi-ap-formplugin", new Object[] { i + 1 }));
                }
                // 应付、申请同向
                if (applyAmt.multiply(payAmt).compareTo(BigDecimal.ZERO) < 0) {
                    throw new KDBizException(
                            ResManager.loadKDString("分录第%s行：应付金额、申请金额需方向相同！", "payApplyImportCheck_1", "fi-ap-formplugin", new Object[] { i + 1 }));
                }
                // 申请金额的绝对值小于等于应付金额的绝对值
                if (payAmt.compareTo(BigDecimal.ZERO) != 0 && applyAmt.abs().compareTo(payAmt.abs()) > 0) {
                    // The sign of the pay amount picks which of the two range messages is shown.
                    if (payAmt.compareTo(BigDecimal.ZERO) > 0) {
                        throw new KDBizException(
                                ResManager.loadKDString("分录第%s行：申请金额应>0且≤应付金额！", "payApplyImportCheck_2", "fi-ap-formplugin", new Object[] { i + 1 }));
                    } else {
                        throw new KDBizException(
                                ResManager.loadKDString("分录第%s行：申请金额应<0且≥应付金额！", "payApplyImportCheck_3", "fi-ap-formplugin", new Object[] { i + 1 }));
                    }
                }
            }
        }
    }
    /**
     * Runs only when the matched bill has a sourcebillid. Each imported entry with an id must keep
     * the stored pay amount of the entry with the same id. Ids are compared as strings and amounts
     * with compareTo, so 100 and 100.00 count as equal. Imported entries without an id are
     * skipped.
     */
    private void PayAppImportUpdateCheck(JSONObject data, final DynamicObject payApply) {
        Long sourceBillid = payApply.getLong("sourcebillid");
        DynamicObjectCollection payColls = payApply.getDynamicObjectCollection("entry");
        JSONArray entryList = (JSONArray) data.get("entry");
        if (EmptyUtils.isEmpty(sourceBillid) || entryList == null) {
            return;
        }
        // 存在源单时,导入应付金额与源单应付金额不一致,抛出校验
        for (int i = 0; i < entryList.size(); i++) {
            JSONObject entry = (JSONObject) entryList.get(i);
            Object entryId = entry.get("id");
            if (EmptyUtils.isEmpty(entryId)) {
                continue;
            }
            List<DynamicObject> tarColls = payColls.stream().filter(v -> v.getString("id").equals(entryId.toString())).collect(Collectors.toList());
            BigDecimal payAmt = tarColls.get(0).getBigDecimal("e_payamount");
            BigDecimal payAmtImpo = getEntryBigDecimal(entry, "e_payamount");
            if (payAmt.compareTo(payAmtImpo) != 0) {
                throw new KDBizException(ResManager.loadKDString("更新引入存在源单时引入应付金额和源单不等！", "payApplyImportCheck_2", "fi-ap-formplugin", new Object[0]));
            }
        }
    }
    /**
     * Turns a JSON entry value into a BigDecimal. Null becomes zero and a BigDecimal is returned
     * as it is. Anything else goes through its string form, so "12.50" gives 12.50 and a
     * non-numeric string throws NumberFormatException.
     */
    private BigDecimal getEntryBigDecimal(JSONObject row, String key) {
        Object value = row.get(key);
        if (value == null) {
            return BigDecimal.ZERO;
        } else if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else {
            return new BigDecimal(value.toString());
        }
    }

}
