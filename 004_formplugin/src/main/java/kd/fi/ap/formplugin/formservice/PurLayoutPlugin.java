/*
 * Form plugin for the purchasing fields of payable bills. On a new bill it fills the purchasing
 * org from the bill org when that org is a purchasing org. Changing the purchasing org clears the
 * purchaser and purchasing department, and choosing a purchaser fills the department from the
 * purchaser's group. A before-select listener on the purchaser field restricts the list to enabled
 * purchasing groups allowed for the chosen purchasing org.
 */
package kd.fi.ap.formplugin.formservice;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @class PurLayoutPlugin
 * 应付单采购集中布局插件
 */
public class PurLayoutPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加采购员F7监听
        this.addPurchaserListener();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Entity types transferpaybill and ap_transferall keep whatever purorg they already have.
        if ("transferpaybill".equals(getModel().getDataEntityType().toString())
                || "ap_transferall".equals(getModel().getDataEntityType().toString())) {
            return;
        }
        Object org = getModel().getValue("org");
        // The org is copied only when it is set and its fispurchase flag is true; otherwise purorg
        // is cleared.
        if (!ObjectUtils.isEmpty(org) && ((DynamicObject) org).getBoolean("fispurchase")) {
            getModel().setValue("purorg", org);
        } else {
            getModel().setValue("purorg", null);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 触发事件的属性标识
        String key = e.getProperty().getName();
        // 变化数据
        ChangeData[] changeData = e.getChangeSet();
        // 新值
        Object newVal = changeData[0].getNewValue();
        // 当前行
        int iRow = changeData[0].getRowIndex();
        if ("purorg".equals(key)) {
            this.purOrgChanged(iRow);
        } else if ("purchaser".equals(key)) {
            this.purchaserChanged(newVal, iRow);
        }
    }

    private void purchaserChanged(Object newVal, int iRow){
        // The purchaser's operatorgrpid becomes the department, and clearing the purchaser clears
        // the department too.
        Long purGroupId = newVal == null ? null : ((DynamicObject)newVal).getLong("operatorgrpid");
        // 采购员改变后更新部门
        getModel().setValue("purdept", purGroupId, iRow);
    }

    private void purOrgChanged(int iRow){
        // Clearing the purchaser stops a purchaser from another purchasing org staying on the
        // bill. If this change fires propertyChanged again, purchaserChanged also clears the
        // department.
        getModel().setValue("purchaser", null, iRow);
        // 清空部门
        getModel().setValue( "purdept", null, iRow);
    }

    private void addPurchaserListener(){
        BasedataEdit purchaserF7 = getControl("purchaser");
        purchaserF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // 类型为采购组
            QFilter filter = new QFilter("opergrptype", "=", "CGZ");
            DynamicObject purorg = ((DynamicObject)this.getModel().getValue("purorg"));
            // 判断采购组织所有值是否为空
            if (ObjectUtils.isEmpty(this.getModel().getValue("purorg"))){
                this.getView().showTipNotification(ResManager.loadKDString("请选择采购组织！", "PurLayoutPlugin_0", "fi-ap-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            long id = purorg.getLong("id");
            // 传入单据上的采购组织，高级过滤条件
            // 筛选条件1：采购组状态（启用）
            // 筛选条件2：管控性质（明细或不管理）
            // 筛选条件3：管控性质（总体）且 创建组织（单据的采购组织的那条记录）
            Map<Object,DynamicObject> operatorGroupMap = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup","number",
                    new QFilter[] { new QFilter("enable", "=", '1'),
                            new QFilter("operatorgrouptype", "=", "CGZ"),
                            new QFilter("ctrlstrategy", "!=", "7").or(new QFilter("createorg", "=", id)) });
            List<String> groupNos = new ArrayList<String>(operatorGroupMap.size());
            for (Map.Entry<Object, DynamicObject> entrySet : operatorGroupMap.entrySet()) {
                DynamicObject operatorGroup = entrySet.getValue();
                groupNos.add(operatorGroup.getString("number"));
            }
            // An empty match cancels the selection with a tip rather than showing an unfiltered
            // list.
            if (!groupNos.isEmpty()) {
                filter = filter.and(new QFilter("opergrpnumber", "in", groupNos));
                showParameter.getListFilterParameter().setFilter(filter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("未查询到符合条件的采购组！", "PurLayoutPlugin_1", "fi-ap-formplugin"));
                beforeF7SelectEvent.setCancel(true);
            }
        });
    }

}
