// Stand-in for the platform's event before a bill's import data are read: the import's options.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.Map;

public class InitImportDataEventArgs extends EventObject {

    private final Map<String, Object> option;

    public InitImportDataEventArgs(Object source, Map<String, Object> option) {
        super(source);
        this.option = option;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
