// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.impt;

import java.util.Map;

/** Hears the rows of a sheet as the reader parses them. */
public abstract class SheetHandler {
    public abstract void handleRow(ParsedRow row);

    /** One row: its number in the sheet (from 0) and the text of its cells by column index. */
    public static class ParsedRow {
        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }
    }
}
