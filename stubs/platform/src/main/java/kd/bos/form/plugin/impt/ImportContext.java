// Stand-in for the platform's context of one import: the entity imported into and the import's options.
package kd.bos.form.plugin.impt;

import java.util.Map;

public class ImportContext {

    private final String entityName;
    private final Map<String, Object> option;

    public ImportContext(String entityName, Map<String, Object> option) {
        this.entityName = entityName;
        this.option = option;
    }

    public String getEntityName() {
        return entityName;
    }

    /** The import's options, e.g. "importtype" (new or override) and "KeyFields" (fields finding the bill to override). */
    public Map<String, Object> getOption() {
        return option;
    }
}
