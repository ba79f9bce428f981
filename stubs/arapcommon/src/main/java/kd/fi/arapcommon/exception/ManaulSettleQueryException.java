// Stand-in for the AR/AP module's refusal of a manual settlement or verification query that would load more rows than allowed.
package kd.fi.arapcommon.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class ManaulSettleQueryException extends KDBizException {

    private static final long serialVersionUID = 1L;

    /** The error code's message is a format text that the arguments fill. */
    public ManaulSettleQueryException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
