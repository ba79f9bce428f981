package kd.fi.ap.mservice.kdtx.ec;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.piaozone.UpdateInvoiceCloudHelper;
import kd.fi.ap.vo.VoucherRelation;

/**
 * Compensating service run inside a distributed transaction: sends the deduction flag
 * (istaxdeduction) of the given AP invoices to the invoice cloud, with the vouchers of their
 * payables, after a payable's submit or audit changed it.
 */
public class ApUpdateTaxDeductionECService extends BaseECService {

    private static final Log logger = LogFactory.getLog(ApUpdateTaxDeductionECService.class);

    @SuppressWarnings("unchecked")
    @Override
    protected DtxResponse doExecute(Object param, Object extra) throws Exception {
        CommonParam ecParam = (CommonParam) param;
        List<Object> invoiceIds = (List<Object>) ecParam.get("invoiceIds");
        // The operation is only logged; the invoices are sent the same way for either operation.
        logger.info("ApUpdateTaxDeductionECService doExecute invoiceIds is :" + invoiceIds + ", operate :" + ecParam.getString("operate"));

        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", "billno,serialno,istaxdeduction,buyertin",
            new QFilter[] { new QFilter("id", "in", invoiceIds) });
        // Relations are sent in turn, so the first refused one ends the loop after the ones before
        // it were already sent.
        for (VoucherRelation relation : UpdateInvoiceCloudHelper.initArgs(invoices)) {
            // Without an operation result a refused call only marks the relation, so it is turned
            // into the failure of the service here.
            UpdateInvoiceCloudHelper.genVoucher(relation, null);
            if (!relation.getUpdate()) {
                throw new KDBizException(String.format(ResManager.loadKDString("收票单%s：更新发票云抵扣状态失败。",
                    "ApUpdateTaxDeductionECService_0", "fi-ap-mservice"), relation.getInvoice().getString("billno")));
            }
        }
        // Success returns no response; a refused relation surfaces as the exception above.
        return null;
    }
}
