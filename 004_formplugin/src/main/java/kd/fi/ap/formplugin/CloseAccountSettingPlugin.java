/*
 * Shows a dialog for choosing the close date or reverse-close date for one or more payables
 * close-account records, whose ids arrive in the "pks" custom parameter. After new data is created
 * it loads those records, puts their orgs in the "org" field, and takes one of two setup paths
 * depending on the "operation" parameter. Each path derives a default date from the records'
 * current and start dates and sets the notice text. When exactly one record is loaded, it also
 * bounds the date picker. Confirm hands the chosen date back to the parent view and closes; cancel
 * just closes.
 */
package kd.fi.ap.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.DateEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.util.DateUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 关账设置页面插件
 * kd.fi.ap.formplugin.CloseAccountSettingPlugin
 */
public class CloseAccountSettingPlugin extends AbstractFormPlugin implements ClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys must match the button keys that click() compares, or the buttons do nothing.
        addClickListeners(new String[] { "confirm", "cancel" });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Unchecked cast: the opener must pass a List of record ids under "pks"; the loaded array
        // holds only records that match those ids.
        List<Long> pks = (List<Long>) this.getView().getFormShowParameter().getCustomParam("pks");
        QFilter[] filters = new QFilter[] { new QFilter("id", "in", pks) };
        DynamicObject[] closeAccountInfos = BusinessDataServiceHelper.load("ap_closeaccount", getSelectors(), filters);
        Long[] orgIds = new Long[closeAccountInfos.length];
        for(int i=0;i<closeAccountInfos.length;i++){
            orgIds[i] = closeAccountInfos[i].getDynamicObject("org").getLong("id");
        }
        // The whole array of org ids is written at once, in the same order as the loaded records.
        this.getModel().setValue("org",orgIds);
        // Any operation value other than "closeaccount", including a missing one, takes the
        // reverse-close path.
        if(isCloseAcountOperation()){
            closeAccountFormInit(closeAccountInfos);
        }else{// openAccount
            antiCloseAccountFormInit(closeAccountInfos);
        }
    }

    private void closeAccountFormInit(DynamicObject[] closeAccountInfos){
        // Uses the latest current date across all records, so the default is driven by the org
        // that is furthest ahead.
        Date maxCurrentDate = getMaxDate(closeAccountInfos,"currentdate");
        Date defaultCloseDate = DateUtils.getMaxMonthDate(maxCurrentDate);
        this.getModel().setValue("closedate",defaultCloseDate);
        // With several records no lower bound is set, because one picker cannot fit every org's
        // current date.
        if(closeAccountInfos.length==1){
            DateEdit closeDateEdit = this.getControl("closedate");
            closeDateEdit.setMinDate(maxCurrentDate);
        }
        Label notice = this.getControl("notice");
        notice.setText(ResManager.loadKDString("提示：所选组织执行关账后，将不能维护关账日期之前的业务！", "CloseAccountSettingPlugin_0",
                "fi-ap-formplugin", new Object[0]));
    }

    private void antiCloseAccountFormInit(DynamicObject[] closeAccountInfos){
        Date maxStartDate = getMaxDate(closeAccountInfos,"startdate");
        Date minCurrentDate = getMinDate(closeAccountInfos,"currentdate");
        // Both bounds are passed through getLastDay(…, 1) before they are compared, so the
        // comparison and the picker range use the adjusted dates, not the stored ones.
        minCurrentDate = DateUtils.getLastDay(minCurrentDate,1);
        maxStartDate = DateUtils.getLastDay(maxStartDate,1);
        Date defaultAntiCloseDate = null;
        // If the earliest current date falls before the latest start date, the start date is the
        // default; otherwise a date derived from the start of the current date's month is used,
        // but never earlier than maxStartDate.
        if(minCurrentDate.before(maxStartDate)){
            defaultAntiCloseDate = maxStartDate;
        }else{
            Date minMonthDate = DateUtils.getMinMonthDate(minCurrentDate);
            defaultAntiCloseDate = DateUtils.getLastDay(minMonthDate,1);
            defaultAntiCloseDate = maxStartDate.after(defaultAntiCloseDate)? maxStartDate:defaultAntiCloseDate;
        }
        this.getModel().setValue("closedate",defaultAntiCloseDate);
        if(closeAccountInfos.length==1){
            DateEdit aimDateEdit = this.getControl("closedate");
            aimDateEdit.setCaption(new LocaleString(ResManager.loadKDString("反关账日期", "CloseAccountSettingPlugin_1", "fi-ap-formplugin", new Object[0])));
            // The picker range runs from the adjusted latest start date to the adjusted earliest
            // current date.
            aimDateEdit.setMinDate(maxStartDate);
            aimDateEdit.setMaxDate(minCurrentDate);
        }
        Label notice = this.getControl("notice");
        notice.setText(ResManager.loadKDString("提示：所选组织执行反关账后，当前日期将更新到反关账日期后面一天，可进行相关操作！", "CloseAccountSettingPlugin_2",
                "fi-ap-formplugin", new Object[0]));
    }

    private Date getMinDate(DynamicObject[] closeAccountInfos,String dateName){
        return getExtremeDate(closeAccountInfos,dateName,false);
    }

    private Date getMaxDate(DynamicObject[] closeAccountInfos,String dateName){
        return getExtremeDate(closeAccountInfos,dateName,true);
    }

    /**
     * Folds dates into a min or max. Null dates are skipped; the result is null only when every
     * date is null.
     */
    private Date getExtremeDate(DynamicObject[] closeAccountInfos,String dateName,boolean getMax){
        // Null dates are skipped. For example, with getMax and dates of the 3rd, null and the 1st,
        // the result is the 3rd.
        Date aimDate = null;
        for (DynamicObject info : closeAccountInfos) {
            Date date = info.getDate(dateName);
            if(date==null){
                continue;
            }
            if(aimDate==null){
                aimDate = date;
            }else{
                if(getMax) {
                    // On equal dates either value may be kept, since both are the same instant.
                    aimDate = aimDate.after(date) ? aimDate : date;
                }else{
                    aimDate = aimDate.before(date) ? aimDate : date;
                }
            }
        }
        return aimDate;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if ("confirm".equals(key)) {
            confirm();
        } else if ("cancel".equals(key)) {
            this.getView().close();
        }
    }

    private void confirm(){
        Date aimDate = (Date)this.getModel().getValue("closedate");
        // The parent gets the raw field value, which may be null if the user cleared the date.
        this.getView().returnDataToParent(aimDate);
        this.getView().close();
    }

    private boolean isCloseAcountOperation(){
        Object operation = this.getView().getFormShowParameter().getCustomParam("operation");
        if("closeaccount".equals(operation)){
            return true;
        }
        return false;
    }

    private String getSelectors(){
        // Of these fields, this form reads only org, currentdate and startdate.
        List<String> selectors = new ArrayList<>();
        selectors.add("org");
        selectors.add("billno");
        selectors.add("isfinishinit");
        selectors.add("currentdate");
        selectors.add("startdate");
        selectors.add("failedmessage");
        selectors.add("billtype");
        selectors.add("count");
        selectors.add("status");
        selectors.add("duedate");
        return StringUtils.listToString(selectors);
    }

}
