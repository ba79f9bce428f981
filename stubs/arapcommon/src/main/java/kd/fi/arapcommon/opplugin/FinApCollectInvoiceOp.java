// Stand-in for the AR/AP module's invoice collection on the payable's save, submit and assignsave: hands the bills to the payable application's collect service, reached by its service name.
package kd.fi.arapcommon.opplugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

/**
 * At the start of the operation's transaction, the bills go to the operation path of the service
 * "ap_finapcollect", collectInvoice(param, entities), with the operation key in its param: it stores
 * the cloud invoices of the bills' collected rows, writes them back on the rows and, on submit or
 * assignsave, assigns them. The service and its param are the payable application's classes, so
 * they are reached by name.
 */
public class FinApCollectInvoiceOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        if (e.getDataEntities().length == 0) {
            return;
        }
        Object service = ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.FINAPCOLLECT.getValue());
        Method collect = Arrays.stream(service.getClass().getMethods())
            .filter(method -> "collectInvoice".equals(method.getName()) && method.getParameterCount() == 2).findFirst().orElseThrow();
        try {
            Object param = collect.getParameterTypes()[0].getConstructor().newInstance();
            param.getClass().getMethod("setOperateKey", String.class).invoke(param, getOperateKey());
            param.getClass().getMethod("setAppId", String.class).invoke(param, "ap");
            collect.invoke(service, param, e.getDataEntities());
        } catch (InvocationTargetException ex) {
            throw ex.getCause() instanceof RuntimeException ? (RuntimeException) ex.getCause() : new IllegalStateException(ex.getCause());
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
