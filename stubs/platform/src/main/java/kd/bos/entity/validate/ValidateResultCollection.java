// Stand-in for the platform's validation results of an operation: here the error messages the operation gave (the host reports validator errors as the operation's errors).
package kd.bos.entity.validate;

import java.util.List;

import kd.bos.entity.operate.result.OperateInfo;

public class ValidateResultCollection {

    private final List<OperateInfo> errors;

    public ValidateResultCollection(List<OperateInfo> errors) {
        this.errors = errors;
    }

    /** The number of error messages. */
    public int errorSize() {
        return errors.size();
    }
}
