// The platform's own operations of screens and lists: a screen's entry rows (newentry adds a row at the end, deleteentry removes the selected rows, copyentryrow and splitrow add a copy of the selected row after it), a list's or screen's copy of a bill, and the conversion an operation runs (see Conversions.target) on the screen's bill or the list's selected bills, as the push step runs it: the targets shown, or saved for pushandsave.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.botp.Push;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ViewOperations {

    /** An entry operation on the grid's selected rows (else the focused row) of the entry named, else the bill's first; false for another key. */
    static boolean entry(String key, AbstractFormDataModel model, IFormView view, String named) {
        if (!List.of("newentry", "deleteentry", "copyentryrow", "splitrow").contains(key)) {
            return false;
        }
        String entry = named;
        for (IDataEntityProperty property : model.getDataEntity().getDynamicObjectType().getProperties()) {
            entry = entry == null && property instanceof EntryProp ? property.getName() : entry;
        }
        EntryGrid grid = view.getControl(entry);
        int[] rows = grid != null && grid.getSelectRows().length > 0 ? grid.getSelectRows()
            : new int[] {model.getEntryCurrentRowIndex(entry)};
        if ("newentry".equals(key)) {
            rows = new int[] {model.createNewEntryRow(entry)};
        } else if (rows[0] < 0) {
            return true;
        } else if ("deleteentry".equals(key)) {
            model.deleteEntryRows(entry, rows);
            rows = new int[0];
        } else {
            rows = new int[] {model.copyEntryRow(entry, rows[0])};
        }
        if (grid != null) {
            grid.select(rows);
        }
        return true;
    }

    /** The conversion the operation runs on the source bills; null where it runs none. */
    static OperationResult push(String key, String source, Object[] ids, IFormView view, String named) {
        String target = Conversions.target(source, key, named);
        if (target == null) {
            return null;
        }
        List<ListSelectedRow> rows = new ArrayList<>();
        for (Object id : ids) {
            rows.add(new ListSelectedRow(id));
        }
        PushArgs args = new PushArgs(rows);
        args.setSourceEntityNumber(source);
        args.setTargetEntityNumber(target);
        ConvertOperationResult converted = ConvertServiceHelper.push(args);
        if ("pushandsave".equals(key) && converted.isSuccess()) {
            return OperationServiceHelper.executeOperate("save", target,
                converted.cachedBills().values().toArray(new DynamicObject[0]), OperateOption.create());
        }
        if (converted.isSuccess()) {
            Push.showMultiTargetBills(view, args, converted, false);
        } else {
            Push.showReport(view, args, converted);
        }
        OperationResult result = new OperationResult();
        result.setSuccess(converted.isSuccess());
        result.setMessage(converted.getMessage());
        return result;
    }

    /** A new bill filled from the bill, as a list's or screen's copy opens it: no ids, number or links, status A. */
    static DynamicObject copy(DynamicObject bill) {
        DynamicObject copy = Store.copy(bill, false);
        clear(copy);
        copy.set("billno", null);
        copy.set("billstatus", "A");
        return copy;
    }

    private static void clear(DynamicObject object) {
        object.set("id", null);
        for (String name : new ArrayList<>(object.valueNames())) {
            if (object.get(name) instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) object.get(name);
                if (name.endsWith("_lk")) {
                    rows.clear();
                }
                rows.forEach(ViewOperations::clear);
            }
        }
    }
}
