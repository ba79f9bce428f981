// Stand-in for the AR/AP module's base of operation plug-ins: plugs the in-process control validators set for the entity and operation into the operation.
package kd.fi.arapcommon.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;

/**
 * The controls are the enabled "arap_execcontrol" settings of the bill entity and the operation
 * key (ExecCtrlHelper.getNormalExecControl) whose plugin is an AbstractExecControlValidator; other
 * plugins are run elsewhere and left out here.
 */
public class ArapBaseOp extends AbstractOperationServicePlugIn {

    /** Loads the fields each control validator reads. */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        for (AbstractExecControlValidator validator : execControlValidators()) {
            e.getFieldKeys().addAll(validator.preparePropertys());
        }
    }

    /** Adds the control validators, in the order of their settings. */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        for (AbstractExecControlValidator validator : execControlValidators()) {
            e.addValidator(validator);
        }
    }

    private List<AbstractExecControlValidator> execControlValidators() {
        List<AbstractExecControlValidator> validators = new ArrayList<>(2);
        if (getBillEntityType() == null || getOperateKey() == null) {
            return validators;
        }
        for (DynamicObject control : ExecCtrlHelper.getNormalExecControl(getBillEntityType().getName(), getOperateKey())) {
            String plugin = control.getString("plugin");
            if (plugin.isEmpty()) {
                continue;
            }
            Object instance = TypesContainer.createInstance(plugin);
            if (instance instanceof AbstractExecControlValidator) {
                validators.add((AbstractExecControlValidator) instance);
            }
        }
        return validators;
    }
}
