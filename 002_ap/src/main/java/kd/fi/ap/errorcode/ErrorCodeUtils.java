/*
 * Builds platform ErrorCode objects by joining a prefix directly to a code name. The two-argument
 * form uses "fi.ap.", so "REFINISHINIT" becomes "fi.ap.REFINISHINIT".
 */
package kd.fi.ap.errorcode;

import kd.bos.exception.ErrorCode;

public class ErrorCodeUtils {
    private static final String PREFIX = "fi.ap.";

    public static final ErrorCode create(String code, String message) {
        return create("fi.ap.", code, message);
    }

    public static ErrorCode create(String prefix, String code, String message){
        return new ErrorCode(prefix + code, message);
    }
}
