/*
 * Chooses the enable handler for a bill form from its source bill type.
 */
package kd.fi.ap.formplugin.formservice;

import java.util.Objects;

import kd.bos.form.IFormView;
import kd.fi.ap.enums.SourceBillTypeEnum;

/**
 * @class 不同的渠道需要设置不同的单据字段可编辑状态
 *  不同的渠道设置不同的处理器, 把setenable中的内容放到处理器中进行
 */
public class EnableHandlerFactory {
    /**
     * Purchase order, purchase return and purchase-in sources get a PurInEnableHandler bound to
     * the view. Any other type, including null, gets the no-op handler.
     */
    public static IEnableHandler getHandler(String srcBillType, IFormView view){
        if (Objects.equals(srcBillType, SourceBillTypeEnum.PURORDERBILL.getValue())
                || Objects.equals(srcBillType, SourceBillTypeEnum.IMPURRETURNBILL.getValue())
                || Objects.equals(srcBillType, SourceBillTypeEnum.PURINBILL.getValue())) {
            return new PurInEnableHandler(view);
        }
        return new EmptyEnableHandler();
    }
}
