// Stand-in for the AR/AP module's bill provider of one side of the manual settlement screen: the audited bills of the side's entity in the settlement org with an amount left to settle, one grid row per entry row, and the filter that finds the other side's bills of a bill.
package kd.fi.arapcommon.service.manualsettle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A payable (ap_finapbill) settles on its "detailentry" rows by "unsettleamt", other bills on
 * their "entry" rows by "e_unsettledamt". The counterparty is "asstact" on payables and
 * receivables, "payee" on payment bills and "payer" on receipt bills. Grid rows carry the columns
 * of the param, prefixed "asst_" on the assistant side; "cursettleamt" starts at the unsettled
 * amount. Filter rows of the screen's filter grids are read as "field in values".
 */
public class ManualSettleServletBillProvider {

    private final ManualProviderParam param;
    private final String entity;
    private final boolean main;

    public ManualSettleServletBillProvider(ManualProviderParam param, String entity, boolean main) {
        this.param = param;
        this.entity = entity;
        this.main = main;
    }

    /** The entity of the bills this side shows. */
    public String getEntity() {
        return entity;
    }

    /**
     * The filter that finds this side's bills for the given bill (of the other side): the same
     * counterparty and the same currency.
     */
    public FilterCondition getServletFilter(DynamicObject bill) {
        List<SimpleFilterRow> rows = new ArrayList<>(2);
        DynamicObject asstact = bill.getDynamicObject(asstactField(bill.getDataEntityType().getName()));
        if (asstact != null) {
            rows.add(row(asstactField(entity), asstact.getPkValue()));
        }
        DynamicObject currency = bill.getDynamicObject("currency");
        if (currency != null) {
            rows.add(row("currency", currency.getPkValue()));
        }
        FilterCondition condition = new FilterCondition();
        condition.setFilterRow(rows);
        return condition;
    }

    private static SimpleFilterRow row(String field, Object value) {
        List<FilterValue> values = new ArrayList<>(1);
        FilterValue filterValue = new FilterValue();
        filterValue.setValue(value);
        values.add(filterValue);
        SimpleFilterRow row = new SimpleFilterRow("", "17", field, "", "0", values);
        row.setValue(values);
        return row;
    }

    /**
     * The grid rows of this side: one per entry row with an amount left to settle (on a
     * settle-self relation positive amounts on the main side, negative on the assistant side) of
     * the audited bills of the org that pass the condition and, when the param names one, belong
     * to its counterparty.
     */
    public TableValueSetter getBillRows(FilterCondition condition) {
        String prefix = main ? "" : "asst_";
        TableValueSetter vs = new TableValueSetter();
        for (String field : param.getFields()) {
            vs.addField(prefix + field);
        }
        QFilter filter = new QFilter("billstatus", "=", "C");
        if (param.getOrgPk() != null) {
            filter.and(new QFilter("org", "=", param.getOrgPk()));
        }
        if (param.getAsstact() != null) {
            filter.and(new QFilter(asstactField(entity), "=", param.getAsstact().getPkValue()));
        }
        if (condition != null && condition.getFilterRow() != null) {
            for (SimpleFilterRow row : condition.getFilterRow()) {
                List<Object> values = new ArrayList<>();
                if (row.getValue() != null) {
                    for (FilterValue value : row.getValue()) {
                        values.add(value.getValue());
                    }
                }
                if (!values.isEmpty()) {
                    filter.and(new QFilter(row.getFieldName(), "in", values));
                }
            }
        }
        boolean self = entities().equals(entity + "," + entity);
        String entryKey = "ap_finapbill".equals(entity) ? "detailentry" : "entry";
        String unSettleField = "ap_finapbill".equals(entity) ? "unsettleamt" : "e_unsettledamt";
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, null, new QFilter[] {filter}, "billno")) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                BigDecimal unSettleAmt = entry.getBigDecimal(unSettleField);
                if (unSettleAmt.signum() == 0 || self && unSettleAmt.signum() != (main ? 1 : -1)) {
                    continue;
                }
                Object[] values = new Object[param.getFields().size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = value(param.getFields().get(i), bill, entry, unSettleAmt);
                }
                vs.addRow(values);
            }
        }
        return vs;
    }

    private String entities() {
        return ManualSettleServletBillProviderFactory.getMainBillProvider(param).getEntity() + ","
            + ManualSettleServletBillProviderFactory.getAsstBillProvider(param).getEntity();
    }

    private Object value(String field, DynamicObject bill, DynamicObject entry, BigDecimal unSettleAmt) {
        switch (field) {
            case "billtype":
                return entity;
            case "id":
                return bill.getLong("id");
            case "entryid":
                return entry.getLong("id");
            case "unsettleamt":
            case "cursettleamt":
                return unSettleAmt;
            case "asstact":
                DynamicObject asstact = bill.getDynamicObject(asstactField(entity));
                return asstact == null ? null : asstact.getPkValue();
            default:
                Object value = bill.get(field);
                return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        }
    }

    private static String asstactField(String entity) {
        switch (entity) {
            case "cas_paybill":
            case "ap_paidbill":
                return "payee";
            case "cas_recbill":
                return "payer";
            default:
                return "asstact";
        }
    }
}
