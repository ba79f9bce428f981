// Stand-in for the platform's import plug-in of an entity: sees each bill's import data before it is taken in.
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

public interface IImportPlugin {

    /**
     * Called for each bill with its data (changes stay), the import's options ("importtype" new or
     * override, ...) and the log it may add to; false refuses the bill.
     */
    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option,
                                     List<ImportLogger.ImportLog> importlogs) {
        return true;
    }
}
