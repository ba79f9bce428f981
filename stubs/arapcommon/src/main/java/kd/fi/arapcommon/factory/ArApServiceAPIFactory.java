// Stand-in for the AR/AP module's service factory: creates the project's service class registered under a service name, and hands out the module's settlement services.
package kd.fi.arapcommon.factory;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.api.settle.ApPaySettleService;
import kd.fi.arapcommon.api.settle.ISettleService;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;

public class ArApServiceAPIFactory {

    /** Service name to the class that implements it in the payable application. */
    private static final Map<String, String> SERVICES = new HashMap<>();

    static {
        SERVICES.put(ApInvoiceServiceEnum.ASSGININVOICE.getValue(), "kd.fi.ap.business.invoice.InvoiceAssignService");
        SERVICES.put(ApInvoiceServiceEnum.FINAPCOLLECT.getValue(),
            "kd.fi.ap.business.invoice.collect.FinApCollectInvServiceImpl");
        SERVICES.put(ApInvoiceServiceEnum.NOSRCCOLLECT.getValue(),
            "kd.fi.ap.business.invoice.collect.NoSrcCollectInvServiceImpl");
        SERVICES.put(ApInvoiceServiceEnum.INVOCIEADJUST.getValue(), "kd.fi.ap.business.invoice.InvoiceAdjustDiffService");
        SERVICES.put(ApInvoiceServiceEnum.SYNATTACHMENT.getValue(),
            "kd.fi.ap.business.invoice.InvoiceSynAttachmentService");
    }

    /**
     * A new instance of the class registered under the service name, so each caller gets its own
     * service state. An unknown name is refused.
     */
    public static <T> T getService(String serviceName) {
        String className = SERVICES.get(serviceName);
        if (className == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("没有名为%s的服务。",
                "ArApServiceAPIFactory_0", "fi-arapcommon"), serviceName));
        }
        return TypesContainer.createInstance(className);
    }

    /**
     * The module's settlement service of the service name: "appaysettle" settles payables against
     * payment or payable refund bills. An unknown name is refused.
     */
    public static ISettleService getSettleService(String serviceName) {
        if (ServiceNameEnum.APPAYSETTLE.getValue().equals(serviceName)) {
            return new ApPaySettleService();
        }
        throw new KDBizException(String.format(ResManager.loadKDString("没有名为%s的结算服务。",
            "ArApServiceAPIFactory_1", "fi-arapcommon"), serviceName));
    }
}
