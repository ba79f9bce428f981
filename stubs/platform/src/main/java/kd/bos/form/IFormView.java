// Stand-in for the platform's form view: what a plug-in asks of the screen.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    <T> T getControl(String key);

    void showForm(FormShowParameter parameter);

    void updateView(String key);

    void updateView(String key, int row);

    void setVisible(Boolean visible, String... keys);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void addClickListeners(Object plugin, String... keys);

    void close();

    void returnDataToParent(Object data);

    IFormView getViewNoPlugin(String pageId);

    void sendFormAction(IFormView view);

    String getPageId();

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    OperationResult invokeOperation(String operationKey);

    OperationResult invokeOperation(String operationKey, OperateOption option);
}
