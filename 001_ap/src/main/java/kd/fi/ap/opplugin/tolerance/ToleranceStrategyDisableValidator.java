/*
 * Blocks disabling of tolerance strategies that an enabled tolerance scheme still uses. It loads
 * every ap_tolerance_scheme with enable "1" and records each strategy id found in their
 * entryentity rows. It then adds an error to each strategy being disabled whose id was recorded.
 */
package kd.fi.ap.opplugin.tolerance;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 容差策略禁用校验
 * @Description 被已启用的容差方案引用的容差策略不能禁用，若要禁用策略，则需先禁用容差方案
 */
public class ToleranceStrategyDisableValidator extends AbstractValidator {

    @Override
    public void validate() {
        String selectFields = "enable,e_tolerancestrategy";
        QFilter[] filters = new QFilter[]{new QFilter("enable", "=", "1")};
        DynamicObject[] schemes = BusinessDataServiceHelper.load("ap_tolerance_scheme", selectFields, filters);
        Map<Long, String> strategyOfSchemeEnable = new HashMap<>();
        //记录策略及其所属方案的开关状态
        for (DynamicObject scheme : schemes) {
            // Because of the filter this value is always "1", so every recorded strategy maps to
            // "1"; a strategy used by several schemes is recorded once.
            String enable = scheme.getString("enable");
            DynamicObjectCollection schemeDetails = scheme.getDynamicObjectCollection("entryentity");
            for (DynamicObject schemeDetail : schemeDetails) {
                Long strategyPk = schemeDetail.getDynamicObject("e_tolerancestrategy").getLong("id");
                strategyOfSchemeEnable.put(strategyPk, enable);
            }
        }
        //容差策略所属方案的开关状态为"启用"，则阻止其被禁用
        ExtendedDataEntity[] datas = this.getDataEntities();
        for (ExtendedDataEntity data : datas) {
            Long strategyPK = data.getDataEntity().getLong("id");
            // A strategy absent from the map is not referenced by any enabled scheme and passes.
            if (strategyOfSchemeEnable.get(strategyPK) != null && "1".equals(strategyOfSchemeEnable.get(strategyPK))) {
                this.addErrorMessage(data, ResManager.loadKDString("该策略已被启用的方案引用", "ToleranceStrategyDisableValidator_0", "fi-ap-opplugin"));
            }
        }
    }
}
