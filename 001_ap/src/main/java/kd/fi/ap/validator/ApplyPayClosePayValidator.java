/*
 * Guards the closing of a payment application. A bill must be in status C and must have no
 * downstream cas_paybill whose status is outside D, F, G, H and I. The two checks are independent,
 * so one bill can receive both errors.
 */
package kd.fi.ap.validator;

import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * Description: 关闭付款申请，校验单据状态
 */
public class ApplyPayClosePayValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        for (ExtendedDataEntity data : datas) {
            DynamicObject bill = data.getDataEntity();
            // 单据状态校验，只有审核状态的申请单允许关闭
            if (!bill.getString("billstatus").equals("C")) {
                addErrorMessage(data, ResManager.loadKDString("只有审核状态的付款申请允许关闭。", "ApplyPayClosePayValidator_0", "fi-ap-opplugin", new Object[0]));
            }
            // 未付款状态付款单校验
            if (judgePayTargetBill(bill)) {
                addErrorMessage(data, ResManager.loadKDString("存在未付款付款单，不允许关闭付款申请。", "ApplyPayClosePayValidator_1", "fi-ap-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 判断是否存在未付款状态付款单
     */
    private boolean judgePayTargetBill(DynamicObject info) {
        // Looks up the downstream bills of this application by its primary key, grouped by entity
        // name; only the cas_paybill group is examined.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("ap_payapply", new Long[]{(Long) info.getPkValue()});
        // 存在下游单据时，判断付款单是否存在未付款状态
        if (!ObjectUtils.isEmpty(targetBills)) {
            HashSet<Long> payIdSet = targetBills.get("cas_paybill");
            QFilter filter = new QFilter("id", "in", payIdSet);
            filter.and(new QFilter("billstatus", "!=", "D"));
            filter.and(new QFilter("billstatus", "!=", "F"));
            filter.and(new QFilter("billstatus", "!=", "G"));
            filter.and(new QFilter("billstatus", "!=", "H"));
            filter.and(new QFilter("billstatus", "!=", "I"));
            QFilter[] qFilters = {filter};
            // True when at least one linked payment bill has a status other than the five excluded
            // ones; with no downstream bills at all, the method returns false.
            return QueryServiceHelper.exists("cas_paybill", qFilters);
        }
        return false;
    }

}
