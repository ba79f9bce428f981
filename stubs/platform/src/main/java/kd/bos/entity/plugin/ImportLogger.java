// Stand-in for the platform's import log: messages by the sheet row they are about, each row taken in or failed.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {

    /** One message of the log; failed when the row it is about was refused. */
    public static class ImportLog {

        private final String message;
        private int row;
        private boolean failed;

        public ImportLog(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public int getRow() {
            return row;
        }

        public boolean isFailed() {
            return failed;
        }
    }

    private final List<ImportLog> logs = new ArrayList<>();

    /** Adds a message about a sheet row (counted from 1); fail() then marks the row refused. */
    public ImportLogger log(Integer row, String message) {
        ImportLog log = new ImportLog(message);
        log.row = row == null ? 0 : row;
        logs.add(log);
        return this;
    }

    /** Marks the row of the last message as refused. */
    public ImportLogger fail() {
        if (!logs.isEmpty()) {
            logs.get(logs.size() - 1).failed = true;
        }
        return this;
    }

    /** Adds the messages an import plug-in gave for a row, the row refused where failed is true. */
    public void addAll(int row, List<ImportLog> messages, boolean failed) {
        for (ImportLog message : messages) {
            log(row, message.getMessage());
            if (failed) {
                fail();
            }
        }
    }

    public List<ImportLog> getLogs() {
        return logs;
    }
}
