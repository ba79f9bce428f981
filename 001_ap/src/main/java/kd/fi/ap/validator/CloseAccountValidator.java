/*
 * Checks each organisation's close-account record against a close date that must be supplied
 * through setCloseDate before validate runs. A record fails if its initialisation is unfinished,
 * or if the close date falls before the organisation's current date. It also fails if
 * CloseAccountHelper returns any validation rows for the org and date range. In that last case the
 * rows are bound into the record's entries and the record is saved before the error is added.
 */
package kd.fi.ap.validator;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.CloseAccountHelper;

public class CloseAccountValidator extends AbstractValidator {

    /**
     * Shared by every record in one validate run; it must be set beforehand, because a null value
     * makes the before call throw a NullPointerException.
     */
    private Date closeDate;

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        for (ExtendedDataEntity data : datas) {
            DynamicObject closeAccountsInfo = data.getDataEntity();
            DynamicObject org = closeAccountsInfo.getDynamicObject("org");
            boolean isFinishInit = closeAccountsInfo.getBoolean("isfinishinit");
            if(!isFinishInit){
                String message = ResManager.loadKDString("组织%s:未结束初始化，不能进行关账操作！", "CloseAccountValidator_0", "fi-ap-opplugin", new Object[]{org.getString("name")});
                addErrorMessage(data, message);
                // Skips the date and document checks, so an uninitialised organisation gets only
                // this one message.
                continue;
            }
            Date currentDate = closeAccountsInfo.getDate("currentdate");
            // Only a strictly earlier close date fails: a close date one day before currentdate is
            // rejected, while the same day passes on to the document check.
            if(closeDate.before(currentDate)){
                String message = ResManager.loadKDString("组织%s:关账日期不能小于该组织当前日期！", "CloseAccountValidator_1", "fi-ap-opplugin", new Object[]{org.getString("name")});
                addErrorMessage(data, message);
                continue;
            }
            List<Map<String, Object>> allValidateInfos = CloseAccountHelper.getAllValidateInfos(false, (Long) org.getPkValue(), closeDate, currentDate);
            if(!allValidateInfos.isEmpty()){
                CloseAccountHelper.bindFailedInfoToEntityEntry(closeAccountsInfo, allValidateInfos);
                // Saved here so the bound failure rows persist on the record even though the
                // operation itself is rejected by the error added next.
                SaveServiceHelper.save(closeAccountsInfo.getDataEntityType(), new DynamicObject[]{closeAccountsInfo});
                String message = ResManager.loadKDString("组织%s:关账日期之前,该组织存在未审批、已审批现购未结算的单据不允许关账！","CloseAccountValidator_3", "fi-ap-opplugin", new Object[]{closeAccountsInfo.getDynamicObject("org").getString("name")});
                addErrorMessage(data, message);
            }
        }
    }

    public Date getCloseDate() {
        return closeDate;
    }

    public void setCloseDate(Date closeDate) {
        this.closeDate = closeDate;
    }
}
