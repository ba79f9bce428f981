// Stand-in for the AR/AP module's multi-language text of an enum constant: the text, its resource key and module.
package kd.fi.arapcommon.enums;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {

    private final String description;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    /** The text in the current language, through the platform's resource manager. */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, systemType);
    }
}
