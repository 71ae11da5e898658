// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The log of an import: the messages by row, and the rows that failed. */
public class ImportLogger {
    private Map<Integer, List<ImportLog>> logCache = new LinkedHashMap<>();
    private final List<Integer> failedRows = new ArrayList<>();
    private int lastRow;

    /** Logs a message at the row; fail() then marks the row failed. */
    public ImportLogger log(int row, String message) {
        logCache.computeIfAbsent(row, k -> new ArrayList<>()).add(new ImportLog(message));
        lastRow = row;
        return this;
    }

    /** Logs an error with its stack trace at the row. */
    public ImportLogger log(int row, Throwable error) {
        java.io.StringWriter trace = new java.io.StringWriter();
        error.printStackTrace(new java.io.PrintWriter(trace));
        return log(row, trace.toString());
    }

    public ImportLogger fail() {
        if (!failedRows.contains(lastRow)) {
            failedRows.add(lastRow);
        }
        return this;
    }

    public Map<Integer, List<ImportLog>> getLogCache() {
        return logCache;
    }

    public void setLogCache(Map<Integer, List<ImportLog>> logCache) {
        this.logCache = logCache;
    }

    /** The rows marked failed, in order. */
    public List<Integer> getFailedRows() {
        return failedRows;
    }

    public static class ImportLog {
        private final String message;

        public ImportLog(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
