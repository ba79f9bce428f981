// Stand-in for the AR/AP module's check before a screen runs an operation: the customised in-process control with the given number (ExecCtrlHelper, "arap_execcontrol") is asked with the operation key and the view; a non-empty answer (a text, or a list of texts) stops the operation and asks the user to confirm it, with the call back "opcheck" carrying the operation key as its custom value.
package kd.fi.arapcommon.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;

public class ArApOperateCheckHelper {

    /**
     * Asks the control about the operation; with no control set up, or an empty answer, the
     * operation goes on. Otherwise it is cancelled and the answer is shown for confirmation.
     */
    public static void operateCheck(IFormView view, BeforeDoOperationEventArgs args, String ctrlNumber) {
        if (!(args.getSource() instanceof AbstractOperate)) {
            return;
        }
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        Map<String, Object> param = new HashMap<>(2);
        param.put("operateKey", operateKey);
        Object answer = ExecCtrlHelper.execCustomizeCtrlService(ctrlNumber, param, operateKey, view);
        String message = message(answer);
        if (message.isEmpty()) {
            return;
        }
        args.setCancel(true);
        view.showConfirm(message, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
            new ConfirmCallBackListener("opcheck"), null, operateKey);
    }

    private static String message(Object answer) {
        if (answer == null) {
            return "";
        }
        if (answer instanceof Collection) {
            StringBuilder text = new StringBuilder();
            for (Object line : (Collection<?>) answer) {
                if (line != null && !line.toString().trim().isEmpty()) {
                    text.append(text.length() == 0 ? "" : "\n").append(line);
                }
            }
            return text.toString();
        }
        return answer.toString().trim();
    }
}
