// Stand-in for the platform's message formula editor: the parameters that show it on the message and the entity's
// property tree, modal, returning to the close call back.
package kd.bos.designer.earlywarn.schedule;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class WSMessageEditPlugin {

    public static FormShowParameter show(String message, TreeNode billNode, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_wsmessageedit");
        parameter.getCustomParams().put("message", message);
        parameter.getCustomParams().put("treenodes", SerializationUtils.toJsonString(billNode));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(closeCallBack);
        return parameter;
    }
}
