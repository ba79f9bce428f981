// Stand-in for the finance extension's conversion helper: the AR/AP module's one, under the extension's name.
package kd.bos.ext.fi.plugin.ArApConvert;

import kd.bos.dataentity.entity.DynamicObject;

public class InitConvertHelper extends kd.fi.arapcommon.convert.InitConvertHelper {

    public InitConvertHelper(DynamicObject org, String initEntity, DynamicObject bill, String srcEntityName) {
        super(org, initEntity, bill, srcEntityName);
    }
}
