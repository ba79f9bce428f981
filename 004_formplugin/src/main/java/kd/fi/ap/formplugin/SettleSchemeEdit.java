/*
 * Gives the shared settlement scheme edit form its payable-side org list and rule entity, and
 * refreshes the page after each successful save.
 */
package kd.fi.ap.formplugin;

import java.util.List;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.fi.arapcommon.form.AbstractSettleSchemeEdit;
import kd.fi.arapcommon.helper.OrgHelper;

/**
 * @description 结算方案，详情界面扩展类
 */
public class SettleSchemeEdit extends AbstractSettleSchemeEdit {

    @Override
    protected List<Long> getOrgIdList() {
        return OrgHelper.getAuthorizedBankOrgIds("ap", "ap_settlescheme","47156aff000000ac");
    }

    @Override
    protected String getSettleSchemeRuleEntity() {
        return "ap_settleschemerule";
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // 保存成功后刷新页面
        if ("save".equals(key) && e.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
    }
}
