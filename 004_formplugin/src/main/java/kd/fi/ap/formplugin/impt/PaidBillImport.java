/*
 * Checks each paid bill before import. It removes billstatus, requires bizdate and payorg on the
 * header and e_actamt on every entry row, and returns the first failing message or null.
 */
package kd.fi.ap.formplugin.impt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.impt.BillImportPlugin;

public class PaidBillImport extends BillImportPlugin {

    public PaidBillImport() {
        super(false);
    }

    protected String bizCheck(JSONObject data) {
        String message = null;
        try {
            // Removed before any check, so an imported status never reaches the save.
            data.remove("billstatus");
            checkNull(data, "bizdate", ResManager.loadKDString("付款日期", "PaidBillImport_0","fi-ap-formplugin"));
            checkNull(data, "payorg", ResManager.loadKDString("付款组织", "PaidBillImport_1","fi-ap-formplugin"));

            // entry must be present, because its size is read without a null check.
            JSONArray entryList = (JSONArray) data.get("entry");
            for (int i = 0; i < entryList.size(); i++){
                JSONObject entry = (JSONObject) entryList.get(i);
                Object actamt = entry.get("e_actamt");
                // i + 1 turns the index into a 1-based row number for the message.
                checkEntryNull(actamt, ResManager.loadKDString("付款金额", "PaidBillImport_2","fi-ap-formplugin"), i + 1);
            }
        } catch (KDBizException e) {
            message = e.getMessage();
        }

        return message;
    }

    private void checkNull(JSONObject data, String key, String title) {
       Object value = data.get(key);
       // Only a null value fails. An empty string passes.
       if (value == null) {throw new KDBizException(ResManager.loadKDString("%s不能为空！", "PaidBillImport_3","fi-ap-formplugin", title));}
    }
}
