// Stand-in for the AR/AP module's filter scheme handling on a screen: the user's default scheme ("arap_filterscheme", see FilterSchemeHelper) fills the screen's fields when it is shown.
package kd.fi.arapcommon.filterscheme;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class FilterSchemeHandler {

    private final IFormView view;

    public FilterSchemeHandler(IFormView view) {
        this.view = view;
    }

    /**
     * Sets each field of the default scheme's values (schemevalue, a JSON object) on the screen's
     * model; nothing changes without a default scheme.
     */
    public void afterBindData() {
        DynamicObject scheme = new FilterSchemeHelper(view.getFormShowParameter().getFormId()).getDefaultSchemeStr();
        if (scheme == null || scheme.getString("schemevalue").trim().isEmpty()) {
            return;
        }
        Map<String, Object> values = JSON.parseObject(scheme.getString("schemevalue"));
        for (Map.Entry<String, Object> value : values.entrySet()) {
            view.getModel().setValue(value.getKey(), value.getValue());
        }
    }
}
