/*
 * Deprecated bill edit plugin whose lifecycle overrides only call the base implementations, plus a
 * reflection helper.
 */
package kd.fi.ap.formplugin;

import java.lang.reflect.Method;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.form.IFormView;

@Deprecated
public class ArApEditPlugin extends AbstractBillPlugIn {

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    // 动态调用，获取值
    public Object callMethod(String className, String methodName, IDataModel model, IFormView view) throws Exception {
        // Loads the class by name, creates an instance with its no-argument constructor, looks up
        // a public method taking IDataModel and IFormView, and returns that method's result; any
        // failure in lookup, creation or invocation propagates to the caller through throws
        // Exception.
        Class<?> transferClazz = Class.forName(className);
        Object transferClazzNewInstance = transferClazz.newInstance();
        Method declaredMethod = transferClazz.getMethod(methodName, IDataModel.class, IFormView.class);
        return declaredMethod.invoke(transferClazzNewInstance, model, view);
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
    }

    @Override
    public void loadData(LoadDataEventArgs e) {
        super.loadData(e);
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
    }
}
