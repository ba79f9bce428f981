// Stand-in for the platform's cache of operation types: whether a type acts on the entity's data (save, submit, audit,
// ...) rather than only on the form (new, copy, refresh, close, entry rows, ...).
package kd.bos.entity.operate;

import java.util.Set;

public class OperationTypeCache {

    private static final Set<String> FORM_ONLY = Set.of("new", "copy", "modify", "view", "refresh", "close", "newentry",
        "deleteentry", "insertentry", "copyentry", "moveentryup", "moveentrydown", "first", "previous", "next", "last",
        "print", "previewprint", "exportlist", "importdata", "donothing");

    public static boolean isEntityOperation(String type) {
        return type != null && !FORM_ONLY.contains(type.toLowerCase());
    }
}
