/*
 * Rejects a bill whose business date falls before its organization's closing date once that
 * organization has finished initialization. Each organization's ap_closeaccount record is cached
 * in this instance, so one instance reused across many bills loads each organization once. An
 * empty string means the bill passes, and so does a null bill.
 */
package kd.fi.ap.validator.validatorService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 应付共用校验类
 */
public class ApValidatorService {

    /**
     * 关账缓存Map
     */
    private Map<Long, DynamicObject> closeAccountMap = new HashMap<>(8);

    /**
     *关账校验业务单据单据日期
     * @param bill  业务单据
     * @param entity  实体标识
     * @param bizdateKey  业务单据日期字段标识
     * @return 校验不通过时的提示信息，通过时为空字符串
     */
    public String closeAccountValidate(ExtendedDataEntity bill, String entity, String bizdateKey) {
        if(bill != null){
            Date bizdate = bill.getDataEntity().getDate(bizdateKey);
            // A bill without a business date passes without touching the cache or the database.
            if (bizdate == null) {
                return "";
            }
            DynamicObject org = (DynamicObject) bill.getValue("org");
            long orgId = org.getLong("id");
            DynamicObject closeAccountObject = closeAccountMap.get(orgId);
            // If the organization has no close-account record, the null is stored, but this check
            // still reloads it on every later call for that organization.
            if (closeAccountObject == null) {
                QFilter qFilter = new QFilter("org", "=", orgId);
                closeAccountObject = BusinessDataServiceHelper.loadSingle("ap_closeaccount", "isfinishinit, currentdate", new QFilter[] { qFilter });
                closeAccountMap.put(orgId, closeAccountObject);
            }

            if (closeAccountObject != null) {
                Boolean isfinishinit = closeAccountObject.getBoolean("isfinishinit");
                if (isfinishinit) {
                    Date currentdate = closeAccountObject.getDate("currentdate");
                    // Only a strictly earlier bizdate fails, and a date equal to currentdate
                    // passes. For example, a closing date of the 10th rejects a bill dated the 9th
                    // and accepts one dated the 10th.
                    if (currentdate.compareTo(bizdate) > 0) {
                        return ResManager.loadKDString("已关账！业务日期小于当前日期即关账日期，不能执行反审核操作！",
                                "ApValidatorService_0", "fi-ap-opplugin", new Object[0]);
                    }
                }
            }
        }
        return "";
    }
}
