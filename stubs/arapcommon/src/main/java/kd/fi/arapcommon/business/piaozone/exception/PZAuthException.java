// Stand-in for the AR/AP module's invoice-cloud exception: the cloud refused a call (no configuration, no token, an error code).
package kd.fi.arapcommon.business.piaozone.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class PZAuthException extends KDException {

    private static final long serialVersionUID = 1L;

    public PZAuthException(ErrorCode errorCode) {
        super(errorCode);
    }
}
