// Stand-in for the host platform: import log, one entry per refused row.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImportLogger {

    private final List<ImportLog> logs = new ArrayList<>();

    // Host side: the import flow records a refused row.
    public void log(int rowIndex, String message) {
        logs.add(new ImportLog(rowIndex, message));
    }

    public List<ImportLog> getLogs() {
        return Collections.unmodifiableList(logs);
    }

    public static class ImportLog {

        private final int rowIndex;
        private final String message;

        public ImportLog(int rowIndex, String message) {
            this.rowIndex = rowIndex;
            this.message = message;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public String getMessage() {
            return message;
        }
    }
}
