// Stand-in for the AR/AP module's hooks of the international tax engine on a payable screen. The engine lies outside the project, so this plain stand-in keeps only its summary: for a bill whose org is set up for it ("arap_intertaxorg" objects: org, enable), a change of a row's tax rate, amount or tax, and a save or submit, rebuild the bill's "taxentry" rows, one per tax rate of the detail rows ("detailentry": taxrate, e_amount, e_tax; "entry" of business payables: e_taxrate, e_amount, e_tax) with t_taxrate, t_taxbase (amounts summed) and t_tax (taxes summed).
package kd.fi.arapcommon.intertax;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InterTaxGTEHelper {

    private static final List<String> TAX_FIELDS = Arrays.asList("taxrate", "taxrateid", "e_taxrate", "e_amount",
        "e_tax", "quantity", "e_quantity", "price", "pricetax", "e_unitprice", "e_taxunitprice");

    private final IFormView view;
    private final String changedField;
    private final String operateKey;

    /** For a changed value of the screen's bill. */
    public InterTaxGTEHelper(IFormView view, PropertyChangedArgs e) {
        this.view = view;
        this.changedField = e.getProperty().getName();
        this.operateKey = null;
    }

    /** For an operation the screen ran. */
    public InterTaxGTEHelper(IFormView view, String operateKey) {
        this.view = view;
        this.changedField = null;
        this.operateKey = operateKey;
    }

    /** After a change of a row's tax rate, amount or tax: rebuilds the tax summary. */
    public void propertyChanged_taxentry() {
        if (changedField != null && TAX_FIELDS.contains(changedField)) {
            rebuild();
        }
    }

    /** After a save or submit: rebuilds the tax summary. */
    public void afterDoOperation() {
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            rebuild();
        }
    }

    private void rebuild() {
        IDataModel model = view.getModel();
        DynamicObject bill = model.getDataEntity(true);
        DynamicObject org = bill.getDynamicObject("org");
        if (org == null || !QueryServiceHelper.exists("arap_intertaxorg", new QFilter[] {
            new QFilter("org", "=", org.getLong("id")), new QFilter("enable", "=", Boolean.TRUE)})) {
            return;
        }
        boolean bus = "ap_busbill".equals(model.getDataEntityType().getName());
        String rateField = bus ? "e_taxrate" : "taxrate";
        Map<BigDecimal, BigDecimal[]> byRate = new LinkedHashMap<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(bus ? "entry" : "detailentry")) {
            BigDecimal rate = row.getBigDecimal(rateField).stripTrailingZeros();
            BigDecimal[] sums = byRate.computeIfAbsent(rate, k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
            sums[0] = sums[0].add(row.getBigDecimal("e_amount"));
            sums[1] = sums[1].add(row.getBigDecimal("e_tax"));
        }
        DynamicObjectCollection taxRows = bill.getDynamicObjectCollection("taxentry");
        taxRows.clear();
        for (Map.Entry<BigDecimal, BigDecimal[]> group : byRate.entrySet()) {
            DynamicObject taxRow = taxRows.addNew();
            taxRow.set("t_taxrate", group.getKey());
            taxRow.set("t_taxbase", group.getValue()[0]);
            taxRow.set("t_tax", group.getValue()[1]);
        }
        view.updateView("taxentry");
    }
}
