// Stand-in for the AR/AP module's base of in-process control validators: a validator an "arap_execcontrol" setting can plug into an operation, with the fields it reads.
package kd.fi.arapcommon.excecontrol;

import java.util.Set;

import kd.bos.entity.validate.AbstractValidator;

/**
 * The AR/AP operation base (ArapBaseOp) loads the fields a control validator names for the
 * operation, and adds the validator of each enabled setting of the entity and operation whose
 * plugin is such a validator.
 */
public abstract class AbstractExecControlValidator extends AbstractValidator {

    /** The fields the validator reads, loaded on the bills before it runs. */
    public abstract Set<String> preparePropertys();
}
