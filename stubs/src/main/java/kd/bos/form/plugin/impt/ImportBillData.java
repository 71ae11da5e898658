// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/** One bill of an import: its data as JSON (field key to value) and the first row of the file it came from. */
public class ImportBillData {
    private final JSONObject data;
    private final int startIndex;

    public ImportBillData(JSONObject data, int startIndex) {
        this.data = data;
        this.startIndex = startIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public boolean isEmpty() {
        return data == null || data.isEmpty();
    }
}
