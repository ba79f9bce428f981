// Stand-in for the platform's user settings: "bos_usersetting" objects (user, key, value) in the host's store.
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class UserConfigServiceHelper {

    private static QFilter[] filter(long userId, String key) {
        return new QFilter[] {new QFilter("user", "=", userId).and("key", "=", key)};
    }

    public static String getSetting(long userId, String key) {
        DynamicObject setting = BusinessDataServiceHelper.loadSingle("bos_usersetting", "value", filter(userId, key));
        return setting == null ? null : setting.getString("value");
    }

    public static boolean setSetting(long userId, String key, String value) {
        DynamicObject setting = BusinessDataServiceHelper.loadSingle("bos_usersetting", "value", filter(userId, key));
        if (setting == null) {
            setting = BusinessDataServiceHelper.newDynamicObject("bos_usersetting");
            setting.set("user", userId);
            setting.set("key", key);
        }
        setting.set("value", value);
        SaveServiceHelper.save(new DynamicObject[] {setting});
        return true;
    }
}
