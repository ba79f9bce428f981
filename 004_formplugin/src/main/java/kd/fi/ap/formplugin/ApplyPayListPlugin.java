/*
 * Payment application list plugin that adds checks and confirmations around list operations.
 * beforeDoOperation runs a shared operation check unless confirmCallBack has set the ignoreCheck
 * page-cache flag for a confirmed retry, and for pay it blocks the operation when every referenced
 * supplier is on payment hold. Submit and audit toolbar clicks first run a customised execution
 * control; any messages it returns open a confirmation, and closedCallBack then invokes the real
 * operation. The list also hides buttons by app, refreshes after line close or reopen, and narrows
 * its filters to bill number when opened with a checkKey parameter.
 */
package kd.fi.ap.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.helper.ArApOperateCheckHelper;
import kd.fi.arapcommon.helper.OperationConfirmHelper;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.OperationUtils;

/**
 * 付款申请单-列表
 *
 */
public class ApplyPayListPlugin extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Line close and reopen refresh the list so the changed row state is shown.
        switch (e.getOperateKey()) {
            case "closepay":// 行关闭
            case "unclosepay":// 反关闭
                this.getView().invokeOperation("refresh");
                break;
            case "updatevalidator":
                boolean success = e.getOperationResult().isSuccess();
                if (success) {
                    // 更新智能校验规则成功后，需要同步到前台
                    this.getView().invokeOperation("pushupdate");
                }
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);

        OperationUtils.setListButtonUnvisibleByAppId("ap_payapply",this.getView());

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // A non-empty checkKey custom parameter hides the filter panel, clears the main org filter
        // and drops every filter except those on billno, so only the requested bills appear.
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        Object checkKey = listShowParameter.getCustomParam("checkKey");
        if (!EmptyUtils.isEmpty(checkKey)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"filtercontainerap"});
            List<QFilter> qFilters = e.getQFilters();
            e.setMainOrgQFilter(null);
            qFilters.removeIf(filter -> !"billno".equals(filter.getProperty()));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackID = e.getCallBackId();
        // Only a Yes answer to the opcheck confirmation continues; the custom value carries the
        // operation key to retry.
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        if (Objects.equals(callBackID, "opcheck") && isOK) {
            String operateKey = e.getCustomVaule();
            // The flag is set before the operation is invoked so that beforeDoOperation skips the
            // shared check for this retry and clears the flag.
            getPageCache().put("ignoreCheck", "true");
            getView().invokeOperation(operateKey);
            ListSelectedRowCollection selectedRows = getSelectedRows();
            Object[] billNos = selectedRows.stream().map(ListSelectedRow::getBillNo).toArray();
            // The operation log is keyed by the first selected bill number, or null when nothing
            // is selected, and lists all bill numbers as JSON.
            LogUtil.addOpLog("ap_payapply", billNos.length > 0 ? billNos[0] : null, operateKey,
                    "billnos：" + JSONObject.toJSONString(billNos) + "execute non-standard operations：" + operateKey, true);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String ignoreCheck = getPageCache().get("ignoreCheck");
        // The flag is used only once: it is cleared here so the next operation is checked again.
        if (Objects.equals("true", ignoreCheck)) {
            getPageCache().put("ignoreCheck", null);
        } else {
            ArApOperateCheckHelper.operateCheck(this.getView(), args, "SZJK-PRE-0057");
        }
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // For pay, the selected bills are loaded with only their number and entry payee fields,
        // which checkPayhold uses.
        if ("pay".equals(key)) {
            DynamicObject[] bills = BusinessDataServiceHelper.load(billList.getEntityType().getName(),
                    "billno,entry.e_asstact,entry.e_asstacttype", new QFilter[]{
                            new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
            checkPayhold(args, bills);
        }
    }

    /**
     * 收款供应商付款冻结校验
     *
     * @param args
     * @param bills
     */

    private void checkPayhold(BeforeDoOperationEventArgs args, DynamicObject[] bills) {
        //操作名称
        String operateKey = ResManager.loadKDString("付款", "ApplyPayListPlugin_5", "fi-ap-formplugin", new Object[0]);
        // 错误标题
        String errorTitle = ResManager.loadKDString("下推失败", "ApplyPayListPlugin_6", "fi-ap-formplugin",
                new Object[0]);
        // The placeholders are the bill number, the one-based entry row, the payee name and the
        // operation name loaded above.
        String errorMessageTemplate = ResManager.loadKDString("单据编号%1$s：第%2$d行，收款供应商“%3$s”已付款冻结，不允许下推%4$s单。",
                "ApplyPayListPlugin_7", "fi-ap-formplugin", new Object[0]);
        List<Long> asstactList = new ArrayList<>(8);
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                // Returning here lets the operation go ahead without this check, even for the
                // other bills in the selection.
                if (!"bd_supplier".equals(entry.getString("e_asstacttype"))) {
                    // 全表只要有一条收款类型不是供应商
                    return;
                }
                DynamicObject asstact = entry.getDynamicObject("e_asstact");
                if (ObjectUtils.isEmpty(asstact)) {
                    continue;
                }
                Long id = asstact.getLong("id");
                asstactList.add(id);
            }
        }
        // Entries without a payee are skipped, so if no entry has one there is nothing to check.
        if (ObjectUtils.isEmpty(asstactList)) {
            return;
        }
        // 存在未付款冻结的收款供应商时不拦截
        Boolean asstactRes = QueryServiceHelper.exists("bd_supplier", new QFilter[]{
                new QFilter("id", "in", asstactList), new QFilter("payhold", "=", Boolean.FALSE)});
        // For example, with two suppliers where one has payhold false, the operation passes; only
        // when all of them are held does the code go on to the error.
        if (asstactRes) {
            return;
        }
        List<String> errorMsgs = new ArrayList<>(1);
        // A message is built for every entry with a payee, counting rows from one across all
        // entries of each bill; because asstactList was non-empty, at least one message exists.
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);
                DynamicObject asstact = entry.getDynamicObject("e_asstact");
                if(!ObjectUtils.isEmpty(asstact)) {
                    String billno = bill.getString("billno");
                    String asstactName = asstact.getString("name");
                    String message = String.format(errorMessageTemplate, billno, i + 1, asstactName, operateKey);
                    errorMsgs.add(message);
                }
            }
        }

        // Several messages open the modal bos_operationresult form; a single message is shown as
        // an error notification.
        if(errorMsgs.size()>1) {
            Map<String, Object> customParam = new HashMap<>(2);
            // 设置标题名
            customParam.put("title", errorTitle);
            // 设置报错信息内容
            customParam.put("errorMsg", errorMsgs);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_operationresult");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.getCustomParams().putAll(customParam);
            parameter.setShowTitle(false);
            this.getView().showForm(parameter);
        }else{
            this.getView().showErrorNotification(errorMsgs.get(0));
        }
        // The operation is cancelled in both cases.
        args.setCancel(true);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] pks = selectedRows.getPrimaryKeyValues();

        // Submit and audit clicks load the selected bills with org, currency and entry payment
        // fields and pass them to the SZJK-PRE-0080 control service.
        if ("tblsubmit".equals(key) || "tblcheck".equals(key)) {

            DynamicObject[] applyBills = BusinessDataServiceHelper.load("ap_payapply",
                    "id,billno,settleorg,settlecurrency,entry.e_paymenttype,entry.e_asstacttype,entry.e_asstact,entry.e_approvedamt,entry.e_paidamt",
                    new QFilter[]{new QFilter("id", "in", pks)});
            List<String> result = (List<String>) ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0080", null,
                    (Object[]) applyBills);
            // A non-empty result calls for a confirmation; the toolbar key is passed as the last
            // argument, matching the action ids that closedCallBack handles to decide between
            // submit and audit.
            if (result != null && result.size() > 0) {

                String submitTitle = ResManager.loadKDString("提交此单据，会导致超过供应商余额付款，请检查并确认是否继续操作？", "ApplyPayBillEdit_15", "fi-ap-formplugin", new Object[0]);
                String auditTitle = ResManager.loadKDString("审核此单据，会导致超过供应商余额付款，请检查并确认是否继续操作？", "ApplyPayBillEdit_16", "fi-ap-formplugin", new Object[0]);
                String title = "tblsubmit".equals(key) ? submitTitle : auditTitle;
                OperationConfirmHelper operationConfirmHelper = new OperationConfirmHelper(this.getView(), this);
                operationConfirmHelper.openOperateConfirmByActionId(title, "", result, false, key);
            } else {
               // With no result, the operation runs straight away.
               if("tblsubmit".equals(key)){
                   this.getView().invokeOperation("submit");
               }else{
                   this.getView().invokeOperation("audit");
               }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        String actionId = e.getActionId();
        // Any non-null return data from the confirmation counts as consent; a null return runs
        // nothing.
        if ("tblsubmit".equals(actionId)) {
            if (returnData != null) {
                this.getView().invokeOperation("submit");
            }
        } else if ("tblcheck".equals(actionId)) {
            if (returnData != null) {
                this.getView().invokeOperation("audit");
            }
        }
    }

}
