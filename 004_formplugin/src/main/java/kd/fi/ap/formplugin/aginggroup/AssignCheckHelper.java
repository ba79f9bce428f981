/*
 * Base-data control plugin for assigning ap_accrualaging records to other organizations. It adds
 * no organization filter and no duplicate check. Its assign check never reports an error. When any
 * assigned group is marked default, it clears the default flag on the other default groups found
 * in each target organization, so the assigned defaults are the only ones still flagged among
 * those found.
 */
package kd.fi.ap.formplugin.aginggroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 基础资料分配控制类
 *
 */
public class AssignCheckHelper implements IBaseDataCtrlPlugin {

    /**
     * 使用组织扩展：不做额外限制
     * 
     * @return QFilter：使用组织限制条件，始终为null
     */
    @Override
    public QFilter getExtendOrgQFilter() {
        return null;
    }

    /**
     * 分配校验获取分配后出现的重复数据，此处不做校验
     * 
     * @param billType 资料类型
     * @param targetOrgId 分配目标组织
     * @param dataIds 分配勾选的数据id
     * @return 始终为null
     */
    @Override
    public Boolean chectDuplicate(String billType, Long targetOrgId, List<Long> dataIds) {
        return null;
    }

    /**
     * 分配控制接口，分配的账龄组中存在默认账龄组时，清除目标组织中已有的默认账龄组
     * 
     * @param dataIDs,    分配的账龄组
     * @param orgIDs，分配目标组织
     * @return 错误信息，始终为空
     */
    public Map<Long, Map<Long, String>> assignCheckWithDetail(List<Long> dataIDs, List<Long> orgIDs) {
        // 错误信息聚集
        Map<Long, Map<Long, String>> errDataMap = new HashMap<>(8);
        // 获得加载账龄组信息
        Map<Object, DynamicObject> accrualAgingMap =
            BusinessDataServiceHelper.loadFromCache(dataIDs.toArray(), "ap_accrualaging");

        // The groups are read from the cache by id. When none of the ids resolve, the method
        // returns without changing anything.
        Collection<DynamicObject> agings = accrualAgingMap.values();
        if (agings.isEmpty()) {
            return errDataMap;
        }
        // 判定是否存在默认账龄组
        boolean isExistDefault = false;
        // One default among the assigned groups is enough to trigger the clean-up.
        for (DynamicObject accrualAging : agings) {
            if (accrualAging.getBoolean("isdefault")) {
                isExistDefault = true;
            }
        }
        // 不存在默认账龄组，则直接返回
        if (!isExistDefault) {
            return errDataMap;
        }
        // 目标组织中已经存在的默认账龄组清除默认
        List<DynamicObject> updateAgings = new ArrayList<>(8);
        QFilter filter = new QFilter("isdefault", "=", Boolean.TRUE);
        List<Long> agingId = new ArrayList<>(8);
        // Default groups visible in each target organization are gathered, except the ones being
        // assigned. An id found in several organizations is listed more than once, but the id
        // filter loads it once.
        for (Long orgId : orgIDs) {
            DynamicObjectCollection accrualagings =
                BaseDataServiceHelper.queryBaseData("ap_accrualaging", orgId, filter, "id");
            for (DynamicObject aging : accrualagings) {
                if (!dataIDs.contains(aging.getLong("id"))) {
                    agingId.add(aging.getLong("id"));
                }
            }
        }
        // If no defaults exist, the in filter is empty and nothing is saved. Assigned groups that
        // are already visible in a target organization keep their own default flag.
        DynamicObject[] accrualAgings = BusinessDataServiceHelper.load("ap_accrualaging", "isdefault",
            new QFilter[] {new QFilter("id", "in", agingId)});
        // Only isdefault is loaded, because it is the only property changed before the save.
        for (DynamicObject aging : accrualAgings) {
            aging.set("isdefault", Boolean.FALSE);
            updateAgings.add(aging);
        }
        SaveServiceHelper.save(updateAgings.toArray(new DynamicObject[0]));
        // The map is returned empty on every path, so assignment is never blocked here.
        return errDataMap;
    }
}
