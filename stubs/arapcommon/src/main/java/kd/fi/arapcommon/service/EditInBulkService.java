// Stand-in for the AR/AP module's bulk edit of a bill's entry rows: the settings form ("arap_editsettingsinbulk") and the bulk edit form ("arap_editinbulk", closed call back "editinbulk") shown from a bill screen, and the edited rows filled back. The bulk edit form returns {"entrys": rows with the edited values, "srcEntryRowMap": {index of a returned row as text: the indexes of the bill's rows it stands for}}; a returned row's "e_pricetaxtotal" is the total of its bill rows.
package kd.fi.arapcommon.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class EditInBulkService {

    protected static final String TOTAL = "e_pricetaxtotal";

    protected final IFormView view;
    protected final String pluginName;

    public EditInBulkService(IFormView view, String pluginName) {
        this.view = view;
        this.pluginName = pluginName;
    }

    /** Shows the settings of which entry fields the bill's bulk edit offers. */
    public void showEditSettingsInBulk() {
        FormShowParameter parameter = parameter("arap_editsettingsinbulk");
        parameter.setCloseCallBack(new CloseCallBack(pluginName, "editsettingsinbulk"));
        view.showForm(parameter);
    }

    /** Shows the bulk edit of the bill's entry rows; its answer comes back as "editinbulk". */
    public void showEditInBulk() {
        FormShowParameter parameter = parameter("arap_editinbulk");
        parameter.setCustomParam("entrykey", entryKey());
        parameter.setCustomParam("rowcount", view.getModel().getEntryRowCount(entryKey()));
        parameter.setCloseCallBack(new CloseCallBack(pluginName, "editinbulk"));
        view.showForm(parameter);
    }

    /**
     * Fills the edited values of each returned row (all but id, seq and the total) into the bill
     * rows it stands for, quietly: no change events, the caller works the amounts out afterwards.
     */
    public void returnFillParent(DynamicObjectCollection entrys, Map<String, List<Integer>> srcEntryRowMap) {
        IDataModel model = view.getModel();
        model.beginInit();
        try {
            copyToSourceRows(entrys, srcEntryRowMap, entryKey());
        } finally {
            model.endInit();
        }
    }

    /**
     * Where a returned row carries a total, the last of its bill rows takes that total less the
     * other rows' totals, its amount without tax (total less tax) and its local amounts by the
     * rate to the local precision follow; quietly, like returnFillParent.
     */
    public void calculateLastRow(DynamicObjectCollection entrys, Map<String, List<Integer>> srcEntryRowMap,
                                 BigDecimal rate, int localPrecision) {
        IDataModel model = view.getModel();
        String entry = entryKey();
        boolean fin = !"entry".equals(entry);
        model.beginInit();
        try {
            for (Map.Entry<String, List<Integer>> group : srcEntryRowMap.entrySet()) {
                BigDecimal total = groupTotal(entrys, group.getKey());
                List<Integer> rows = group.getValue();
                if (total == null || rows == null || rows.isEmpty()) {
                    continue;
                }
                int last = rows.get(rows.size() - 1);
                BigDecimal rest = total;
                for (Integer row : rows.subList(0, rows.size() - 1)) {
                    rest = rest.subtract(decimal(model.getValue(TOTAL, row)));
                }
                BigDecimal amount = rest.subtract(decimal(model.getValue("e_tax", last)));
                BigDecimal factor = rate == null ? BigDecimal.ONE : rate;
                model.setValue(TOTAL, rest, last);
                model.setValue("e_amount", amount, last);
                model.setValue("e_pricetaxtotalbase", rest.multiply(factor).setScale(localPrecision,
                    RoundingMode.HALF_UP), last);
                model.setValue(fin ? "e_amountbase" : "e_localamt", amount.multiply(factor).setScale(localPrecision,
                    RoundingMode.HALF_UP), last);
            }
        } finally {
            model.endInit();
        }
    }

    /** The entry the bulk edit works on: "entry" on business payables, "detailentry" elsewhere. */
    protected String entryKey() {
        return "ap_busbill".equals(view.getModel().getDataEntityType().getName()) ? "entry" : "detailentry";
    }

    /**
     * Sets the edited values of each returned row (all but id, seq and the total) on the bill rows
     * of the entry it stands for, through the model.
     */
    protected void copyToSourceRows(DynamicObjectCollection entrys, Map<String, List<Integer>> srcEntryRowMap,
                                    String entryKey) {
        IDataModel model = view.getModel();
        for (Map.Entry<String, List<Integer>> group : srcEntryRowMap.entrySet()) {
            DynamicObject edited = returnedRow(entrys, group.getKey());
            if (edited == null || group.getValue() == null) {
                continue;
            }
            for (String field : editedFields(edited)) {
                for (Integer row : group.getValue()) {
                    if (row != null && row >= 0 && row < model.getEntryRowCount(entryKey)) {
                        model.setValue(field, edited.get(field), row);
                    }
                }
            }
        }
    }

    /**
     * Where a returned row carries a total, sets the last of its bill rows' total to that total
     * less the other rows' totals, through the model.
     */
    protected void fitLastRows(DynamicObjectCollection entrys, Map<String, List<Integer>> srcEntryRowMap) {
        IDataModel model = view.getModel();
        for (Map.Entry<String, List<Integer>> group : srcEntryRowMap.entrySet()) {
            BigDecimal total = groupTotal(entrys, group.getKey());
            List<Integer> rows = group.getValue();
            if (total == null || rows == null || rows.isEmpty()) {
                continue;
            }
            BigDecimal rest = total;
            for (Integer row : rows.subList(0, rows.size() - 1)) {
                rest = rest.subtract(decimal(model.getValue(TOTAL, row)));
            }
            model.setValue(TOTAL, rest, rows.get(rows.size() - 1));
        }
    }

    /** The total the returned row with that index carries; null when it carries none. */
    protected BigDecimal groupTotal(DynamicObjectCollection entrys, String index) {
        DynamicObject edited = returnedRow(entrys, index);
        if (edited == null || !edited.valueNames().contains(TOTAL) || edited.get(TOTAL) == null) {
            return null;
        }
        return edited.getBigDecimal(TOTAL);
    }

    protected static BigDecimal decimal(Object value) {
        return value instanceof BigDecimal ? (BigDecimal) value : value == null ? BigDecimal.ZERO
            : new BigDecimal(value.toString());
    }

    private static DynamicObject returnedRow(DynamicObjectCollection entrys, String index) {
        try {
            int i = Integer.parseInt(index.trim());
            return entrys != null && i >= 0 && i < entrys.size() ? entrys.get(i) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static List<String> editedFields(DynamicObject edited) {
        List<String> fields = new ArrayList<>();
        for (String name : edited.valueNames()) {
            if (!"id".equals(name) && !"seq".equals(name) && !TOTAL.equals(name)) {
                fields.add(name);
            }
        }
        return fields;
    }

    private FormShowParameter parameter(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("formid", view.getModel().getDataEntityType().getName());
        return parameter;
    }
}
