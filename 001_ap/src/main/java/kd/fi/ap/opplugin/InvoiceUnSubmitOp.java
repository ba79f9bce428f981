/*
 * Withdraws submission of payable invoices. It loads isreffin and org, then adds the
 * collected-source validator after the base class validators.
 */
package kd.fi.ap.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.ap.validator.InvoiceSrcCollectValidator;
import kd.fi.arapcommon.opplugin.ArapBaseOp;

/**
 * 应付发票撤销提交操作
 */
public class InvoiceUnSubmitOp extends ArapBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("isreffin");
        fieldKeys.add("org");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        //校验待分配状态的发票是否存在多个财务应付单来源
        e.addValidator(new InvoiceSrcCollectValidator());
    }

}
