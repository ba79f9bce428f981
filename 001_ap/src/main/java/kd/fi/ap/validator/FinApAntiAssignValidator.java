/*
 * Decides whether each payable bill may cancel the invoices assigned to it. A bill fails when it
 * has no invoice entries. It also fails when its organisation's ap_033 parameter is on and
 * billstatus is C, or when no invoice entry's i_srctype equals the ASSIGNINVOICE source value. The
 * audited check and the source check can both add errors to the same bill.
 */
package kd.fi.ap.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * @Description 应付单取消指定发票校验器
 */
public class FinApAntiAssignValidator extends AbstractValidator {
    @Override
    public void validate() {
        // 参数缓存
        Map<Long, Boolean> paramMap = new HashMap<>(8);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            String billStatus = info.getString("billstatus");
            long orgPk = info.getLong("org.id");
            Boolean param = paramMap.get(orgPk);
            if(param == null){
                param = SystemParameterHelper.getAPBooleanParam(orgPk, "ap_033");
                paramMap.put(orgPk, param);
            }
            DynamicObjectCollection invEntrys = info.getDynamicObjectCollection("inventry");
            Set<String> entrySrctypes = new HashSet<>(8);
            for(DynamicObject invEntry : invEntrys){
                entrySrctypes.add(invEntry.getString("i_srctype"));
            }
            // An empty collection leaves the source-type set empty; continue then skips the later
            // checks, so only this message is added.
            if(invEntrys.isEmpty()){
                addErrorMessage(dataEntity, ResManager.loadKDString("没有指定发票，无需取消指定。", "FinApAntiAssignValidator_0", "fi-ap-opplugin", new Object[0]));
                continue;
            }
            // 参数开启且单据已审核
            if(param && "C".equals(billStatus)){
                addErrorMessage(dataEntity, ResManager.loadKDString("单据已审核，不允许释放发票。如需释放发票，请先反审核单据。", "FinApAntiAssignValidator_1", "fi-ap-opplugin", new Object[0]));
            }
            // A single assigned-invoice line is enough to pass, even when the other lines come
            // from different sources.
            boolean contains = entrySrctypes.contains(InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue());
            if(!contains){
                addErrorMessage(dataEntity, ResManager.loadKDString("发票明细的行来源不为“应付指定发票”，无需取消指定。\n"
                        + "若需释放发票请按以下内容处理：行来源为“发票采集”、“应收协同”、“供应商协同”，需删除发票行；行来源为“发票指定应付”，需找到对应收票单进行取消指定；"
                        + "行来源为“发票下推”、“发票匹配”，需删除应付单。", "FinApAntiAssignValidator_2", "fi-ap-opplugin", new Object[0]));
                continue;
            }
        }
    }
}
