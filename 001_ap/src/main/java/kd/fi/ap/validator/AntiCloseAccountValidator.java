/*
 * Checks, for each account-closing record, whether it may be reopened back to the date given
 * through setAntiCloseDate, which must be set before validate runs. A record that has not finished
 * initialization gets an error. Independently of that, the date passes through a chain of rules:
 * the start-date bound, then being earlier than the current date, then the current period's begin
 * date. Only the first failing date rule is reported, so one record can get at most two messages.
 */
package kd.fi.ap.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.util.DateUtils;
import kd.fi.arapcommon.helper.InitHelper;

public class AntiCloseAccountValidator extends AbstractValidator {
    /**
     * 反关账到日期
     */
    private Date antiCloseDate;

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        for (ExtendedDataEntity data : datas) {
            DynamicObject closeAccountsInfo = data.getDataEntity();
            DynamicObject org = closeAccountsInfo.getDynamicObject("org");
            // The initialization error does not stop the date checks that follow.
            boolean isFinishInit = closeAccountsInfo.getBoolean("isfinishinit");
            if (!isFinishInit) {
                String message = String.format(ResManager.loadKDString("组织%s:未结束初始化，不能进行反关账操作！","AntiCloseAccountValidator_0", "fi-ap-opplugin"), org.getString("name"));
                this.addErrorMessage(data,message);
            }
            // 反关账到的日期不能小于组织启用日期的前一天
            Date startDate = closeAccountsInfo.getDate("startdate");
            if (this.antiCloseDate.compareTo(DateUtils.getLastDay(startDate,1)) < 0){
                String message = String.format(ResManager.loadKDString("组织%s:反关账到的日期不能小于组织启用日期的前一天，请重新维护！","AntiCloseAccountValidator_1", "fi-ap-opplugin"), org.getString("name"));
                this.addErrorMessage(data,message);
            }else {
                // 反关账到的日期应该小于当前日期
                Date currentDate = closeAccountsInfo.getDate("currentdate");
                if (this.antiCloseDate.compareTo(currentDate) >= 0){
                    String message = String.format(ResManager.loadKDString("组织%s:反关账到的日期应该小于当前日期，请重新维护！","AntiCloseAccountValidator_2", "fi-ap-opplugin"), org.getString("name"));
                    this.addErrorMessage(data,message);
                }else {
                    // 反关账到的日期应该大于当前期间的开始日期
                    InitHelper helper = new InitHelper((Long) org.getPkValue(), "ap_init");
                    DynamicObject currPeriod = BusinessDataServiceHelper.loadSingleFromCache(helper.getCurperiodId(), "bd_period");
                    // Comparing the day after the target with the period's begin date lets the
                    // target fall at most one day before that begin date.
                    if (DateUtils.getNextDay(this.antiCloseDate, 1).compareTo(currPeriod.getDate("begindate")) < 0){
                        String message = String.format(ResManager.loadKDString("组织%s已结账,反关账到的日期应该大于当前期间的开始日期！","AntiCloseAccountValidator_3", "fi-ap-opplugin"), org.getString("name"));
                        this.addErrorMessage(data,message);
                    }
                }
            }
        }
    }

    public Date getAntiCloseDate() {
        return antiCloseDate;
    }

    public void setAntiCloseDate(Date antiCloseDate) {
        this.antiCloseDate = antiCloseDate;
    }
}
