// Stand-in for the AR/AP module's handling of the prepayment rows ("preentry") of financial bills: the payment or refund bills they name and the amounts they settle, and the picking of those bills on a bill screen.
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ArApRecOrPayBillHelper {

    /** Drops the prepayment rows that name no bill ("y_billid") and settle nothing ("y_settleamt"). */
    public static void removeEmptyPreEntry(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            bill.getDynamicObjectCollection("preentry").removeIf(
                row -> row.getLong("y_billid") == 0L && row.getBigDecimal("y_settleamt").signum() == 0);
        }
    }

    /**
     * Puts each bill's prepayment rows in the order of the dates of the bills they name
     * ("y_date"), rows without one last, and numbers them ("seq") from 1 again.
     */
    public static void sortPreEntryByDate(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("preentry");
            rows.sort(Comparator.comparing((DynamicObject row) -> row.getDate("y_date"),
                Comparator.nullsLast(Comparator.naturalOrder())));
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    /**
     * Refreshes each prepayment row's "y_unsettleamt" with what the bill it names has unsettled
     * now: the "e_unsettledamt" of its "entry" rows, on payment bills ("y_billtype" "cas_paybill")
     * only the rows of the financial bill's org; payable refund bills ("ap_paidbill") otherwise.
     * Rows naming a bill that is gone keep their value.
     */
    public static void updateHistoryPreEntrySettleAmt(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            long orgId = bill.getLong("org.id");
            for (DynamicObject row : bill.getDynamicObjectCollection("preentry")) {
                long preBillId = row.getLong("y_billid");
                if (preBillId == 0L) {
                    continue;
                }
                boolean isPay = "cas_paybill".equals(row.getString("y_billtype"));
                DynamicObject preBill = BusinessDataServiceHelper.loadSingle(preBillId, isPay ? "cas_paybill" : "ap_paidbill");
                if (preBill == null) {
                    continue;
                }
                BigDecimal open = BigDecimal.ZERO;
                for (DynamicObject preRow : preBill.getDynamicObjectCollection("entry")) {
                    long rowOrg = preRow.getLong("settleorg.id");
                    if (isPay && rowOrg != 0L && rowOrg != orgId) {
                        continue;
                    }
                    open = open.add(preRow.getBigDecimal("e_unsettledamt"));
                }
                row.set("y_unsettleamt", open);
            }
        }
    }

    /**
     * Shows the list of the payment ("cas_paybill") or refund ("ap_paidbill") bills that pass the
     * filter, several to pick; the pick comes back to the plug-in as the closed call back
     * "recOrPayBill".
     */
    public static void showRecOrPayBillF7(String billType, IFormView view, String pluginName, QFilter filter) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billType);
        parameter.setFormId("bos_listf7");
        parameter.setLookUp(true);
        parameter.setMultiSelect(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.getListFilterParameter().getQFilters().add(filter);
        parameter.setCloseCallBack(new CloseCallBack(pluginName, "recOrPayBill"));
        view.showForm(parameter);
    }

    /**
     * Puts each picked bill on a prepayment row of the entry ("y_billtype", "y_billid"): first on
     * the rows that name no bill yet, then on new rows; a bill the entry names already is skipped.
     * A picked id of a stored payment bill counts as one, any other as a refund bill.
     */
    public static void closeRecOrPayBillF7(IDataModel model, String entryKey, Object returnData) {
        if (!(returnData instanceof ListSelectedRowCollection)) {
            return;
        }
        Set<Long> named = new HashSet<>();
        List<Integer> free = new ArrayList<>();
        for (int i = 0; i < model.getEntryRowCount(entryKey); i++) {
            long billId = DynamicObject.toBigDecimal(model.getValue("y_billid", i)).longValue();
            if (billId == 0L) {
                free.add(i);
            } else {
                named.add(billId);
            }
        }
        for (ListSelectedRow picked : (ListSelectedRowCollection) returnData) {
            long billId = DynamicObject.toBigDecimal(picked.getPrimaryKeyValue()).longValue();
            if (billId == 0L || !named.add(billId)) {
                continue;
            }
            int row = free.isEmpty() ? model.batchCreateNewEntryRow(entryKey, 1)[0] : free.remove(0);
            model.setValue("y_billtype", QueryServiceHelper.exists("cas_paybill", billId) ? "cas_paybill" : "ap_paidbill", row);
            model.setValue("y_billid", billId, row);
        }
    }
}
