/*
 * Settles liquidation bills automatically inside the operation transaction. The selected bills are
 * reloaded, and their entries are regrouped by source bill id. Each group becomes a new bill
 * object that copies the header values and holds only the entries that point at that source bill.
 * Each group is passed once to the liquidation auto-settle service, and then every bill in the
 * operation is flagged as settled. onPreparePropertys widens the loaded field list so that the
 * header and entry values copied during grouping are present.
 */
package kd.fi.ap.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.mservice.LiquidationAutoSettleService;
import kd.fi.arapcommon.service.IAutoSettleService;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;
import kd.fi.arapcommon.service.ext.SettleRecordExtDataListKeyVO;
import kd.fi.arapcommon.validator.LiquidationAuditValidator;

/**
 * description: 清算结果自动结算
 */
public class LiquidationSettleOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        // The audit validator is added before the base class adds its own validators.
        e.addValidator(new LiquidationAuditValidator(false));

        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] entities = e.getDataEntities();
        // One settle call is made per source bill id, not per liquidation bill. A liquidation bill
        // with three entries pointing at source bills A, A and B yields two groups: A with two
        // entries and B with one, so it is settled twice.
        Map<Long, DynamicObject> billMaps = billGrouping(entities);
        IAutoSettleService ausettle = new LiquidationAutoSettleService();
        for (Map.Entry<Long, DynamicObject> bill : billMaps.entrySet()) {
            ausettle.autoSettle(bill.getValue(), false);
        }
        // 应付界面标记是否结算为'是'
        for (DynamicObject bill : e.getDataEntities()) {
            // The flag is set on the operation's own data entities, not on the reloaded copies
            // built in billGrouping.
            bill.set("issettled", true);
        }
    }

    // 根据原单据分组结算
    private Map<Long, DynamicObject> billGrouping(DynamicObject[] entities) {

        Map<Long, DynamicObject> billMaps = new HashMap<>();
        // The entities array must be non-empty, because the type of its first element is used for
        // the load below.
        List<Long> billIds = new ArrayList<>(entities.length);
        for (DynamicObject bill : entities) {
            billIds.add(bill.getLong("id"));
        }
        // load加载所需数据
        DynamicObject[] bills =  BusinessDataServiceHelper.load(billIds.toArray(), entities[0].getDynamicObjectType());
        // 加载扩展字段
        List<String> extFields = getExtFields("ap_liquidation");
        // Keys are shared across all loaded bills. If two liquidation bills have entries with the
        // same source bill id, the second bill's entries are appended to the group built from the
        // first bill, which keeps the first bill's header values and primary key.
        for (DynamicObject bill : bills) {
            DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject billEntry : billEntrys) {
                DynamicObject groupBill;
                if(billMaps.containsKey(billEntry.getLong("sourcebillid"))){
                    groupBill = billMaps.get(billEntry.getLong("sourcebillid"));
                    DynamicObjectCollection groupBillEntrys = groupBill.getDynamicObjectCollection("entryentity");
                    // The loaded entry object itself is added to the group's collection.
                    groupBillEntrys.add(billEntry);
                }else{
                    // The group bill reuses the loaded bill's type and primary key. Only the
                    // header fields set below and the configured extension fields are copied onto
                    // it.
                    groupBill = new DynamicObject(bill.getDynamicObjectType(),bill.getPkValue());
                    // 单据编号
                    groupBill.set("billno",bill.getString("billno"));
                    // 组织
                    groupBill.set("org",bill.getDynamicObject("org"));
                    // 清算日期
                    groupBill.set("liquidationdate",bill.getDate("liquidationdate"));
                    // 汇兑损益币别
                    groupBill.set("currency",bill.getDynamicObject("currency"));
                    // 往来单位类型
                    groupBill.set("asstacttype",bill.getString("asstacttype"));
                    // 往来对象
                    groupBill.set("asstact",bill.getDynamicObject("asstact"));
                    // 汇率类型
                    groupBill.set("quotation",bill.getString("quotation"));
                    // 汇兑损益汇率
                    groupBill.set("exchangeRate",bill.getBigDecimal("exchangeRate"));
                    // 本位币
                    groupBill.set("basecurrency", bill.getDynamicObject("basecurrency"));
                    // 扩展字段
                    if(extFields.size() > 0){
                        // Each extension field is copied under the same key it has on the bill.
                        // When nothing is configured the list is empty and nothing is copied.
                        for (int i = 0; i < extFields.size(); i++) {
                            groupBill.set(extFields.get(i), bill.get(extFields.get(i)));
                        }
                    }
                    // A fresh collection is used so that the group holds only entries for this
                    // source bill, not every entry of the loaded bill.
                    DynamicObjectCollection entry = new DynamicObjectCollection();
                    entry.add(billEntry);
                    groupBill.set("entryentity",entry);
                    billMaps.put(billEntry.getLong("sourcebillid"),groupBill);
                }
            }
        }
        // The map is a HashMap, so the order in which source bill groups are settled is not fixed.
        return billMaps;
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // These keys are added to the platform's own field list so that the data entities arrive
        // with the header and entry values used here. Extension fields are not added here.
        fieldKeys.addAll(getSelectors());
    }

    private List<String> getSelectors() {
        List<String> selectors = new ArrayList<>(20);
        selectors.add("liquidationdate");
        selectors.add("org");
        selectors.add("currency");
        selectors.add("asstacttype");
        selectors.add("asstact");
        selectors.add("issettled");
        selectors.add("quotation");
        selectors.add("exchangerate");
        selectors.add("sourcebillno");
        selectors.add("sourcebilldate");
        selectors.add("itemtype");
        selectors.add("item");
        selectors.add("amount");
        selectors.add("unsettleamt");
        selectors.add("sourcebillid");
        selectors.add("sourceentryid");
        selectors.add("e_payproperty");
        selectors.add("basecurrency");
        selectors.add("entryentity");
        selectors.add("billno");
        selectors.add("billstatus");
        selectors.add("entryentity.seq");
        return selectors;
    }

    // 按单据标识加载可自动结算的扩展字段
    private List<String> getExtFields(String number) {
        // Collects the bill-side key of every settle-record extension list entry registered for
        // the given bill number. An empty list means no extra fields are copied during grouping.
        List<String> list = new ArrayList<>(10);
        // 结算扩展字段
        List<SettleRecordExtDataListKeyVO> keys = SettleExtDataLoader.loadSettleRecordExtListKeys(number);
        keys.forEach(key -> list.add(key.getBillKey()));
        return list;
    }
}
