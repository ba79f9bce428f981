/*
 * Converts business bills into cost estimate bills, acting at several conversion stages. Before
 * source data is read, source entries are limited to expense items registered under bill type
 * number cal_costrecord_subentity. After the data is read, bills that already have a
 * cal_costestimatebill downstream are rejected. initVariable and afterCreateTarget both map a
 * settlement org to an accounting org through the business-org entries of bd_accountingsys. The
 * first sets that org as the push's default org, and the second writes it into each target's
 * calorg_id. afterConvert then requires an exchange rate table and copies nonzero intercompany
 * cost into the estimate amounts.
 */
package kd.fi.ap.formplugin.botp.cv;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 业务单生成成本暂估单
 */

public class Busbill2EstimatebillPlugin  extends AbstractConvertPlugIn{

    @Override
    public void initVariable(InitVariableEventArgs e) {
        PushArgs args = (PushArgs) e.getConvertArgs();
        // Only the first selected row is read, so the default org comes from that business bill
        // even when several bills are pushed.
        Object busBillId = args.getSelectedRows().get(0).getPrimaryKeyValue();
        DynamicObject busBill =QueryServiceHelper.queryOne("ap_busbill", "org",
                new QFilter("id", "=", busBillId).toArray());
        // Finds the accounting system whose business-org entries contain the bill's org; calorgid
        // is the accounting org on the matching entry.
        QFilter bizOrgQf  = new QFilter("bizorgentry.bizorg", "=", busBill.getLong("org"));
        String selectFileds = "number,bizorgentry.bizacctorg.number," +
                "bizorgentry.bizorg.number,bizorgentry.bizacctorg as calorgid";
        DynamicObject accountingSys = QueryServiceHelper.queryOne("bd_accountingsys"
                ,selectFileds, bizOrgQf.toArray());

        // When no accounting system matches, the push stops with an error instead of running
        // without a default org.
        if(accountingSys == null){
            throw new KDBizException(ResManager.loadKDString("结算组织匹配不到核算体系，请检查核算体系基础资料",
                    "Busbill2EstimatebillPlugin_4", "fi-ap-formplugin"));
        }

        args.setDefOrgId(accountingSys.getLong("calorgid"));
    }

    @Override
    public void afterCreateTarget(AfterCreateTargetEventArgs e) {
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = targetExtDataEntitySet.FindByEntityKey("cal_costestimatebill");
        e.getFldProperties().get("org");
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject bill = entity.getDataEntity();
            // ConvertSource holds the source rows merged into this target. The org is read from
            // the first row, so a target that merges rows from several orgs takes the first row's
            // org.
            List<DynamicObject> srcData = (List<DynamicObject>) entity.getValue("ConvertSource");
            // 业务单结算组织
            Long settleOrgId = (Long) srcData.get(0).get(((DynamicProperty) e.getFldProperties().get("org")).getName());
            QFilter bizOrgQf  = new QFilter("bizorgentry.bizorg", "=", settleOrgId);
            String selectFileds = "number,bizorgentry.bizacctorg.number," +
                    "bizorgentry.bizorg.number,bizorgentry.bizacctorg as calorgid";
            DynamicObject accountingSys = QueryServiceHelper.queryOne("bd_accountingsys"
                    ,selectFileds, bizOrgQf.toArray());
            bill.set("calorg_id",accountingSys.getLong("calorgid"));
        }
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("cal_costestimatebill");
        // 校验汇率表，并以跨组成本金额作为暂估金额
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject bill = entity.getDataEntity();
            // A rule that maps no exchange rate table aborts the whole conversion with a message
            // asking for it to be configured.
            if (bill.get("exratetable") == null) {
                throw new KDBizException(ResManager.loadKDString("请在botp规则中配置汇率表字段取值",
                        "Busbill2EstimatebillPlugin_3", "fi-ap-formplugin"));
            }
            // 分录-费用明细
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("expenseentity");
            for (DynamicObject entry : entryEntity) {
                BigDecimal intercostamt = entry.getBigDecimal("intercostamt");
                // Null or zero intercompany cost keeps the mapped estimate amounts. For example,
                // 250 sets both the estimate amount and the estimate tax amount to 250.
                if (intercostamt != null && intercostamt.compareTo(BigDecimal.ZERO) != 0) {
                    entry.set("estimateamount", intercostamt);
                    entry.set("estimatetaxamount", intercostamt);
                }
            }
        }
    }

    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        super.afterGetSourceData(e);
        List<DynamicObject> srcRows = e.getSourceRows();
        // With no source rows there is nothing to check for earlier conversions.
        if (ObjectUtils.isEmpty(srcRows)) {
            return;
        }
        // 业务单id
        Set<Long> billIds = new HashSet<>(srcRows.size());
        for (DynamicObject srcRow : srcRows) {
            billIds.add(srcRow.getLong("id"));
        }
        // Downstream bills come back keyed by entity name; an empty map means the selected bills
        // have no targets at all.
        Map<String, HashSet<Long>> map = BFTrackerServiceHelper.findTargetBills("ap_busbill", billIds.toArray(new Long[0]));
        if (map.isEmpty()) {
            return;
        }

        // A cal_costestimatebill key fails the whole batch, even when only one of the selected
        // bills was converted before.
        for (String key : map.keySet()) {
            if (key.equals("cal_costestimatebill")) {
                throw new KDBizException(ResManager.loadKDString("该单据已生成过费用暂估单不能重复生成",
                        "Busbill2EstimatebillPlugin_2", "fi-ap-formplugin"));
            }
        }

    }

    @Override
    public void beforeGetSourceData(BeforeGetSourceDataEventArgs e) {
        super.beforeGetSourceData(e);

        // 只取费用项目属于 cal_costrecord_subentity 单据类型的源单分录
        DynamicObjectCollection itemcol = QueryServiceHelper.query("er_expenseitembill", "expenseitem",
                new QFilter("billtype.number", "=", "cal_costrecord_subentity").toArray());

        Set<Object> expenseIdSet = new HashSet<>(8);
        for (DynamicObject item : itemcol) {
            expenseIdSet.add(item.getLong("expenseitem"));
        }
        // Added to the source query's filters, so entries with other expense items are never
        // fetched for conversion.
        e.getQFilters().add(new QFilter("entry.e_expenseitem" ,"in",expenseIdSet));
    }
}
