// Stand-in for the AR/AP module's core bill picker on a bill screen: a list of the core bill's entity (e.g. a purchase order) to pick an entry row from, and the picked row written into the bill's current row (corebillid, corebillno, corebillentryid, corebillentryseq; with the "e_" prefix on the "entry" rows of business payables).
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ArApCorebillHelper {

    /**
     * Shows the list of the core bill type's bills to pick one row from; the pick comes back to
     * the plug-in as the closed call back "coreBill". Nothing is shown without a core bill type.
     */
    public static void showCoreBillF7(String coreBillType, IFormView view, String pluginName) {
        if (coreBillType == null || coreBillType.isEmpty()) {
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(coreBillType);
        parameter.setFormId("bos_listf7");
        parameter.setLookUp(true);
        parameter.setMultiSelect(false);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(pluginName, "coreBill"));
        view.showForm(parameter);
    }

    /**
     * Writes the picked core bill row into the current row of the entry: the bill's id and number,
     * the row's id and its sequence number within the core bill. An empty pick changes nothing.
     */
    public static void closeCoreBillF7(IDataModel model, String entryKey, Object returnData) {
        if (!(returnData instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection) returnData).isEmpty()) {
            return;
        }
        ListSelectedRow picked = ((ListSelectedRowCollection) returnData).get(0);
        String prefix = "entry".equals(entryKey) ? "e_" : "";
        int row = model.getEntryCurrentRowIndex(entryKey);
        String coreBillType = (String) model.getValue(prefix + "corebilltype", row);
        Object billId = picked.getPrimaryKeyValue();
        Object rowId = picked.getEntryPrimaryKeyValue();
        String billNo = picked.getBillNo();
        int seq = 0;
        DynamicObject coreBill = coreBillType == null || coreBillType.isEmpty() ? null
            : BusinessDataServiceHelper.loadSingle(billId, coreBillType);
        if (coreBill != null) {
            if (billNo == null || billNo.isEmpty()) {
                billNo = coreBill.getString("billno");
            }
            seq = seqOf(coreBill, rowId);
        }
        model.setValue(prefix + "corebillid", billId, row);
        model.setValue(prefix + "corebillno", billNo, row);
        model.setValue(prefix + "corebillentryid", rowId, row);
        model.setValue(prefix + "corebillentryseq", seq, row);
    }

    /** The picked row's "seq" (its place in its entry when it has none); 0 when no entry holds it. */
    private static int seqOf(DynamicObject bill, Object rowId) {
        if (rowId == null) {
            return 0;
        }
        for (String name : bill.valueNames()) {
            Object value = bill.get(name);
            if (!(value instanceof DynamicObjectCollection)) {
                continue;
            }
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            for (int i = 0; i < rows.size(); i++) {
                if (String.valueOf(rowId).equals(String.valueOf(rows.get(i).getPkValue()))) {
                    int seq = rows.get(i).getInt("seq");
                    return seq == 0 ? i + 1 : seq;
                }
            }
        }
        return 0;
    }
}
