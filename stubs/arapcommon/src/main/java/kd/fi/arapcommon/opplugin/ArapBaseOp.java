// Stand-in for the AR/AP module's base of operation plug-ins: plugs the in-process controls set for the entity and operation into the operation.
package kd.fi.arapcommon.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.excecontrol.IOthersExecCtrlService;

/**
 * The controls are the enabled "arap_execcontrol" settings of the bill entity and the operation
 * key (ExecCtrlHelper.getNormalExecControl). A plugin that is an AbstractExecControlValidator is
 * added as a validator; one that checks the bills by itself (an "execute" method, like the
 * payment-security services) is run by the setting's number (ExecCtrlHelper.execCustomizeCtrlService)
 * at the start of the transaction, so its refusal stops the operation; the controls of other
 * applications (IOthersExecCtrlService) are run elsewhere and left out here.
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

    /** Runs the controls that check the bills by themselves, on the bills going through. */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        if (getBillEntityType() == null || getOperateKey() == null || e.getDataEntities().length == 0) {
            return;
        }
        for (DynamicObject control : ExecCtrlHelper.getNormalExecControl(getBillEntityType().getName(), getOperateKey())) {
            String plugin = control.getString("plugin");
            if (plugin.isEmpty()) {
                continue;
            }
            Class<?> type = TypesContainer.getOrRegister(plugin);
            if (!AbstractExecControlValidator.class.isAssignableFrom(type) && !IOthersExecCtrlService.class.isAssignableFrom(type)) {
                ExecCtrlHelper.execCustomizeCtrlService(control.getString("number"), null, (Object[]) e.getDataEntities());
            }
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
