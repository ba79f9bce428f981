// Stand-in for the platform's form view: what a plug-in asks of the screen.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    /** Keeps the form's show parameters as changed now, for its later requests. */
    void cacheFormShowParameter();

    IPageCache getPageCache();

    <T> T getControl(String key);

    void showForm(FormShowParameter parameter);

    void updateView(String key);

    void updateView(String key, int row);

    void setVisible(Boolean visible, String... keys);

    /** Enables or locks the fields, buttons or toolbar items. */
    void setEnable(Boolean enable, String... keys);

    /** Enables or locks the fields on one entry row. */
    void setEnable(Boolean enable, int row, String... keys);

    /** The form that opened this one, where it is still open; null otherwise. */
    IFormView getParentView();

    void updateView();

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void addClickListeners(Object plugin, String... keys);

    void addItemClickListeners(Object plugin, String... toolbarKeys);

    void close();

    void returnDataToParent(Object data);

    IFormView getViewNoPlugin(String pageId);

    void sendFormAction(IFormView view);

    String getPageId();

    /** The entity of the form's data. */
    String getEntityId();

    void showTipNotification(String message);

    /** A tip shown for that many milliseconds. */
    void showTipNotification(String message, Integer duration);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    /** A success shown for that many milliseconds. */
    void showSuccessNotification(String message, Integer duration);

    /** A service of the view: the page cache for IPageCache. */
    <T> T getService(Class<T> type);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    /** Asks the user; the answer comes back to the listener's plug-in through confirmCallBack. */
    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    /** Asks the user, with detail and button captions; the answer and the custom value come back through confirmCallBack. */
    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions, String customValue);

    OperationResult invokeOperation(String operationKey);

    OperationResult invokeOperation(String operationKey, OperateOption option);
}
