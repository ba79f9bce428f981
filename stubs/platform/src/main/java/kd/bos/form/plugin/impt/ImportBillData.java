// Stand-in for the platform's one bill of an import: its data as read from the sheet and the sheet row it starts on.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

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

    /** The sheet row the bill starts on, counted from 1. */
    public int getStartIndex() {
        return startIndex;
    }
}
