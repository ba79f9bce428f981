// Stand-in for the AR/AP module's operation confirmation dialog: a modal "arap_operationconfirm" form showing a warning, an advice line, a title and a list of lines; closing it comes back to the plug-in as the closed call back "operationConfirm" (or the given action id), with return data when the user confirmed.
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class OperationConfirmHelper {

    private final IFormView view;
    private final Object plugin;

    public OperationConfirmHelper(IFormView view, Object plugin) {
        this.view = view;
        this.plugin = plugin;
    }

    /** Shows the warning with its advice line, the dialog's title and the lines to confirm. */
    public void openOperationConfirm(String warn, String advice, String title, List<String> lines, boolean isAr) {
        show(warn, advice, title, lines, isAr, "operationConfirm");
    }

    /** Shows the title over the lines (for example bill numbers) to confirm. */
    public void openOperationConfirm(String title, String advice, List<String> lines, boolean isAr) {
        show(title, advice, title, lines, isAr, "operationConfirm");
    }

    /** As openOperationConfirm, the dialog's answer coming back under the action id. */
    public void openOperateConfirmByActionId(String title, String advice, List<String> lines, boolean isAr,
                                             String actionId) {
        show(title, advice, title, lines, isAr, actionId);
    }

    private void show(String warn, String advice, String title, List<String> lines, boolean isAr, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("arap_operationconfirm");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(title);
        parameter.setCustomParam("warn", warn);
        parameter.setCustomParam("advice", advice == null ? "" : advice);
        parameter.setCustomParam("messages", lines == null ? new ArrayList<String>() : new ArrayList<>(lines));
        parameter.setCustomParam("isar", isAr);
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        view.showForm(parameter);
    }
}
