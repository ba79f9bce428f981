/*
 * Error codes for organization initialization: new bills blocked before initialization is finished
 * or set up, finishing twice or undoing an unfinished one, staged opening bills that block the
 * finish, and closed books that block the undo. Each method builds a new ErrorCode on every call
 * through ErrorCodeUtils with the "fi.ap." prefix. Each one loads its message text from the
 * fi-ap-common resource at that moment.
 */
package kd.fi.ap.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class SystemErrorCode {
    /**
     * The %s in the message takes the organization name, which the caller fills in when
     * formatting.
     */
    public static ErrorCode ORGNAME_NOT_FINISHINIT() {
        return ErrorCodeUtils.create("ORGNAME_NOT_FINISHINIT", ResManager.loadKDString("组织：%s未结束初始化，系统尚未正式启用，不能新增单据。请先结束初始化的工作！","SystemErrorCode_0", "fi-ap-common"));
    }

    public static ErrorCode ORGNAME_NOT_FINISHSET() {
        return ErrorCodeUtils.create("ORGNAME_NOT_FINISHSET", ResManager.loadKDString("组织：%s没有进行初始化设置，请维护！","SystemErrorCode_1", "fi-ap-common"));
    }

    public static ErrorCode REFINISHINIT() {
        // Here %s takes the settlement organization name.
        return ErrorCodeUtils.create("REFINISHINIT", ResManager.loadKDString("结算组织“%s”：已结束初始化！","SystemErrorCode_6", "fi-ap-common"));
    }

    public static ErrorCode ANTIFINISH_WITHOUT_FINISHINIT() {
        return ErrorCodeUtils.create("REFINISHINIT", ResManager.loadKDString("结算组织“%s”：未结束初始化，不能反初始化！","SystemErrorCode_7", "fi-ap-common"));
    }


    /**
     * This message and the next two have no placeholder, so they need no format argument.
     */
    public static ErrorCode EXISTS_SAVE_INITFINAPBILL() {
        return ErrorCodeUtils.create("EXISTS_SAVE_INITFINAPBILL", ResManager.loadKDString("存在暂存期初财务应付单，不能结束初始化！","SystemErrorCode_2","fi-ap-common"));
    }


    public static ErrorCode EXISTS_SAVE_INITBUSAPBILL() {
        return ErrorCodeUtils.create("EXISTS_SAVE_INITBUSAPBILL", ResManager.loadKDString("存在暂存期初暂估应付单，不能结束初始化！","SystemErrorCode_3","fi-ap-common"));
    }

    public static ErrorCode EXISTS_SAVE_INITPAIDBILL() {
        return ErrorCodeUtils.create("EXISTS_SAVE_INITPAIDBILL", ResManager.loadKDString("存在暂存期初预付单，不能结束初始化！","SystemErrorCode_4","fi-ap-common"));
    }

    /**
     * The %s takes the organization name, as in ORGNAME_NOT_FINISHINIT.
     */
    public static ErrorCode EXISTS_CLOSEACC_CANNOT_ANITCLOSE() {
        return ErrorCodeUtils.create("EXISTS_CLOSEACC_CANNOT_ANITCLOSE", ResManager.loadKDString("组织：%s已经关账，不能反初始化！","SystemErrorCode_5","fi-ap-common"));
    }
}
