// Stand-in for the platform's licence service: no licence can be had here, so every check refuses with the reason (DESIGN.md: licence checks always refuse).
package kd.bos.servicehelper.license;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    /** The licence's product version: none is installed. */
    public static String getProductVersion() {
        return null;
    }

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return refused(ResManager.loadKDString("没有许可分组%s的许可，请联系管理员。", "LicenseServiceHelper_0", "bos-license",
            groupNumber));
    }

    public static LicenseCheckResult checkUserInGroup(long userId, Long groupId) {
        return refused(ResManager.loadKDString("用户%1$s不在许可分组%2$s中，请联系管理员。", "LicenseServiceHelper_1",
            "bos-license", userId, groupId));
    }

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String entityNumber, long userId) {
        return refused(ResManager.loadKDString("用户%1$s没有应用%2$s的业务对象%3$s的许可，请联系管理员。", "LicenseServiceHelper_2",
            "bos-license", userId, appId, entityNumber));
    }

    private static LicenseCheckResult refused(String msg) {
        return new LicenseCheckResult(false, msg);
    }
}
