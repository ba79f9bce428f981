/*
 * Drives manual matching of received-invoice lines (the entry grid) against stock bill lines (the
 * subentry grid under each invoice line), keeping header totals and per-line differences in step.
 * A new record is seeded through the match service from the invoice ids passed in the invids
 * custom parameter. Subentry rows come either from automatic matching with a chosen scheme or from
 * a stock bill list the user picks, and both paths go through fillMatchEntry. The header fields
 * matchedqty, matchedamt, matchedtax and matchedtaxandamt are shared state holding the sums for
 * whichever entry row sumSubEntry last ran on, and several handlers read them as the current row's
 * totals, so sumSubEntry runs after every subentry change. Saving requires each invoice line's
 * base quantity to be fully matched and no stock line to be over-matched across pending records;
 * after saving, supplier and material edits are written back to the invoices.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoicematch.helper.MatchSchemeConverter;
import kd.fi.ap.business.invoicematch.match.AbstractInvMatchService;
import kd.fi.ap.business.invoicematch.match.PurInMatchService;
import kd.fi.ap.vo.MatchResult;
import kd.fi.ap.vo.MatchResultItem;
import kd.fi.ap.vo.MatchSchemeVO;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.service.helper.OpLogServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * description 收票手工匹配插件
 */
public class InvoiceMatchEdit extends AbstractBillPlugIn {

    /**
     * Used only to log the stock bill list filter built for the showlist operation.
     */
    private static final Log logger = LogFactory.getLog(InvoiceMatchEdit.class);

    /**
     * One match service per plugin instance, shared by the initial load, automatic matching and
     * the stock bill list callback.
     */
    AbstractInvMatchService service = new PurInMatchService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes clicks from both toolbars to itemClick, which handles the reset, automatch,
        // bar_automatch and bar_viewap keys.
        addItemClickListeners("toolbarap", "advcontoolbarap");
        EntryGrid entryGridControl = this.getControl("entry");
        // Re-sums the clicked invoice line so the header matched totals follow the selected row;
        // showlist and the list callback later read those totals as the current row's.
        entryGridControl.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                int row = evt.getRow();
                InvoiceMatchEdit.this.sumSubEntry(row);
            }
        });
        BasedataEdit matchschemeF7 = this.getControl("matchscheme");
        // Limits the match scheme picker to schemes the base data filter allows for the current
        // org's id; the org field must be filled, since its id is read unconditionally.
        matchschemeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            QFilter filter = BaseDataServiceHelper.getBaseDataFilter("ap_matchscheme", org.getLong("id"));
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(filter);
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    /**
     * 汇总分录
     *
     * @param row
     */
    private void sumSubEntry(int row) {
        // Sums the matched values of one invoice line's subentry rows into the header fields.
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
        DynamicObjectCollection subentry = entry.get(row).getDynamicObjectCollection("subentry");

        BigDecimal sumqty = BigDecimal.ZERO;
        BigDecimal sumtax = BigDecimal.ZERO;
        BigDecimal sumamt = BigDecimal.ZERO;
        BigDecimal sumamtandtax = BigDecimal.ZERO;
        // Each subentry row adds its curbaseqty, so matchedqty is in base units and is compared
        // with e_baseqty elsewhere; for example, rows of 4 and 6 give matchedqty 10.
        for (DynamicObject matchEntry : subentry) {
            BigDecimal curqty = matchEntry.getBigDecimal("curbaseqty");
            BigDecimal curamtandtax = matchEntry.getBigDecimal("curamtandtax");
            BigDecimal curtax = matchEntry.getBigDecimal("curtax");
            BigDecimal curamt = matchEntry.getBigDecimal("curamt");

            sumqty = sumqty.add(curqty);
            sumamtandtax = sumamtandtax.add(curamtandtax);
            sumtax = sumtax.add(curtax);
            sumamt = sumamt.add(curamt);
        }

        // There is one set of header totals for the whole form, so each call overwrites the totals
        // of whatever row was summed before.
        this.getModel().setValue("matchedqty", sumqty);
        this.getModel().setValue("matchedtaxandamt", sumamtandtax);
        this.getModel().setValue("matchedamt", sumamt);
        this.getModel().setValue("matchedtax", sumtax);

        // 变更单据状态
        Boolean ismatched = (Boolean) this.getModel().getValue("ismatched");
        // For an already matched record, the changed flag is cleared so that just recomputing the
        // totals while browsing rows does not mark the record as modified; ismatched is unboxed
        // and must be non-null.
        if (ismatched) {
            this.getModel().setDataChanged(false);
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 取出收票pk集合，进行数据初始化
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Invoice primary keys passed by the caller; when missing or empty, nothing is initialized
        // and the form stays blank.
        List<Object> invids = (List<Object>) customParams.get("invids");
        if(ObjectUtils.isEmpty(invids)){
            return;
        }

        // The confirm and view-payables buttons stay hidden until the first successful save, when
        // the save branch of afterDoOperation shows them again.
        this.getView().setVisible(Boolean.FALSE, "bar_cfmap", "bar_viewap");

        // With a null scheme, the service only loads the invoice lines, and each result becomes
        // one entry row below; header values come from the first result, so at least one result is
        // required.
        List<MatchResult> matchResults = service.mainDataInit(invids, null);
        IDataModel model = this.getModel();
        MatchResult result = matchResults.get(0);

        model.setValue("asstactname", result.getAsstactname());
        model.setValue("buyername", result.getBuyername());
        model.setValue("asstacttype", result.getAsstacttype());
        model.setValue("asstact", result.getAsstactId());
        // srcasstact keeps the supplier as loaded, so the save handler can tell whether the user
        // changed asstact.
        model.setValue("srcasstact", result.getAsstactId());
        Long orgId = result.getOrgId();
        model.setValue("org", orgId);
        // 默认方案
        DynamicObject scheme = QueryServiceHelper.queryOne("ap_matchscheme", "id,createorg,isdefault", new QFilter[]{new QFilter("createorg", "=", orgId), new QFilter("isdefault", "=", Boolean.TRUE), new QFilter("enable", "=", Boolean.TRUE)});
        if (scheme != null) {
            model.setValue("matchscheme", scheme.get("id"));
        }
        model.setValue("currency", result.getCurrencyId());
        model.setValue("biztype", result.getBiztype());
        model.setValue("invoicetype", result.getInvoicetype());
        model.setValue("invoicetypef7", result.getInvoicetypeId());

        Map<String, Object> extMap = result.getExtMap();

        // The column list order must match, position by position, the values added to each row in
        // the loop below.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("invoiceid");
        vs.addField("invoiceentryid");
        vs.addField("invoicebillno");
        vs.addField("invoicecode");
        vs.addField("invoiceno");
        vs.addField("material");
        // srcmaterial receives the same material id as material, giving the save handler the
        // original value to compare against.
        vs.addField("srcmaterial");
        vs.addField("e_materialversion");
        vs.addField("spectype");
        vs.addField("e_invname");
        vs.addField("e_invunit");
        vs.addField("measureunit");
        vs.addField("quantity");
        vs.addField("price");
        vs.addField("taxrate");
        vs.addField("e_taxclass");
        vs.addField("discountmode");
        vs.addField("discountrate");
        vs.addField("discountamt");
        vs.addField("e_amount");
        vs.addField("e_tax");
        vs.addField("e_pricetaxtotal");
        vs.addField("e_baseunit");
        vs.addField("e_baseqty");
        // Extra columns are taken from the first result's extMap keys; each row then appends its
        // own extMap values in iteration order, so all results' maps must iterate the same keys in
        // the same order.
        for (Map.Entry<String, Object> entry : extMap.entrySet()) {
            vs.addField(entry.getKey());
        }
        // Creates all rows in one batch inside the model's init state, and the grid is refreshed
        // explicitly afterwards.
        model.beginInit();
        int fieldsSize = vs.getFields().size();
        AbstractFormDataModel formDataModel = (AbstractFormDataModel) this.getModel();
        for (MatchResult matchResult : matchResults) {
            List<Object> rowObj = new ArrayList<>(fieldsSize);
            rowObj.add(matchResult.getInvPk());
            rowObj.add(matchResult.getInvEntryPk());
            rowObj.add(matchResult.getBillno());
            rowObj.add(matchResult.getInvoicecode());
            rowObj.add(matchResult.getInvoiceno());
            rowObj.add(matchResult.getMaterialId());
            rowObj.add(matchResult.getMaterialId());
            rowObj.add(matchResult.getMaterialversion());
            rowObj.add(matchResult.getSpectype());
            rowObj.add(matchResult.getInvname());
            rowObj.add(matchResult.getInvunit());
            rowObj.add(matchResult.getMeasureunit());
            rowObj.add(matchResult.getQuantity());
            rowObj.add(matchResult.getPrice());
            rowObj.add(matchResult.getTaxrate());
            rowObj.add(matchResult.getTaxclass());
            rowObj.add(matchResult.getDiscountmode());
            rowObj.add(matchResult.getDiscountrate());
            rowObj.add(matchResult.getDiscountamt());
            rowObj.add(matchResult.getAmount());
            rowObj.add(matchResult.getTax());
            rowObj.add(matchResult.getPricetaxtotal());
            rowObj.add(matchResult.getBaseunit());
            rowObj.add(matchResult.getBaseqty());
            for (Map.Entry<String, Object> entry : matchResult.getExtMap().entrySet()) {
                rowObj.add(entry.getValue());
            }
            vs.addRow(rowObj.toArray());
        }
        formDataModel.batchCreateNewEntryRow("entry", vs);
        model.endInit();
        this.getView().updateView("entry");
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        int entryRowCount = this.getModel().getEntryRowCount("entry");
        // 默认把首行的subentry汇总了
        if (entryRowCount > 0) {
            this.sumSubEntry(0);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first ChangeData is passed on for material and curqty, so a change touching
        // several rows at once is handled for one row only.
        switch (key) {
            case "asstact":
                // Changing the supplier invalidates every existing match, so all subentries are
                // cleared.
                this.resetInvoiceEntries();
                break;
            case "material":
                this.materialChanged(changeData[0]);
                break;
            case "curqty":
                this.curqtyChanged(changeData[0]);
                break;
        }

    }

    /**
     * Validates a new match quantity on a subentry row, derives its base quantity, amount, tax and
     * total, then refreshes the parent line's totals and differences.
     */
    private void curqtyChanged(ChangeData changeData) {
        int currentIndex = changeData.getRowIndex();
        int parentRowIndex = changeData.getParentRowIndex();
        BigDecimal curqty = (BigDecimal) changeData.getNewValue();
        BigDecimal uninvoicedqty = (BigDecimal) this.getModel().getValue("uninvoicedqty", currentIndex, parentRowIndex);
        // Zero is always accepted; otherwise the quantity must have the same sign as the
        // uninvoiced quantity and must not exceed it in magnitude. With uninvoiced 10, 12 is
        // rejected; with uninvoiced -5, 3 is rejected.
        if (curqty.signum() != 0 && (curqty.signum() != uninvoicedqty.signum() || curqty.abs().compareTo(uninvoicedqty.abs()) > 0)) {
            // A rejected value is set back to the old value and nothing is recomputed.
            this.getModel().setValue("curqty", changeData.getOldValue(), currentIndex, parentRowIndex);
            return;
        }
        DynamicObject unit = (DynamicObject) this.getModel().getValue("unit", currentIndex, parentRowIndex);
        DynamicObject baseunit = (DynamicObject) this.getModel().getValue("baseunit", currentIndex, parentRowIndex);
        DynamicObject material = (DynamicObject) this.getModel().getValue("s_material", currentIndex, parentRowIndex);


        // Converts through the material-specific rate between the row's unit and its base unit.
        BigDecimal unitRateConv = UnitConvertHelper.getUnitRateConv(material.getLong("id"), unit.getLong("id"), baseunit.getLong("id"));
        BigDecimal curbaseqty = UnitConvertHelper.getBaseunitqty(curqty, unitRateConv, baseunit);
        this.getModel().setValue("curbaseqty", curbaseqty, currentIndex, parentRowIndex);

        BigDecimal price = (BigDecimal) this.getModel().getValue("s_price", currentIndex, parentRowIndex);
        // The amount is left unrounded; the tax rate is a percentage, and the tax is rounded to
        // the currency's amtprecision with rounding mode 4 (half-up). For example, qty 3 at price
        // 10 and rate 13 gives amount 30 and tax 3.90 at precision 2.
        BigDecimal curMatchAmt = curqty.multiply(price);
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        BigDecimal taxrate = (BigDecimal) this.getModel().getValue("s_taxrate", currentIndex, parentRowIndex);
        BigDecimal curMatchTax = curMatchAmt.multiply(taxrate).divide(new BigDecimal(100), currency.getInt("amtprecision"), 4);

        this.getModel().setValue("curamt", curMatchAmt, currentIndex, parentRowIndex);
        this.getModel().setValue("curtax", curMatchTax, currentIndex, parentRowIndex);
        this.getModel().setValue("curamtandtax", curMatchAmt.add(curMatchTax), currentIndex, parentRowIndex);

        // Re-sums the parent line first so the header totals include this change; each difference
        // is the invoice value minus the matched value, e.g. e_amount 100 with matchedamt 30 gives
        // amountdiff 70.
        this.sumSubEntry(parentRowIndex);
        BigDecimal amt = (BigDecimal) this.getModel().getValue("e_amount", parentRowIndex);
        BigDecimal tax = (BigDecimal) this.getModel().getValue("e_tax", parentRowIndex);
        BigDecimal matchedamt = (BigDecimal) this.getModel().getValue("matchedamt");
        BigDecimal matchedtax = (BigDecimal) this.getModel().getValue("matchedtax");
        BigDecimal amtdiff = amt.subtract(matchedamt);
        BigDecimal taxdiff = tax.subtract(matchedtax);
        this.getModel().setValue("amountdiff", amtdiff, parentRowIndex);
        this.getModel().setValue("taxdiff", taxdiff, parentRowIndex);
        this.getModel().setValue("pricetaxtotaldiff", amtdiff.add(taxdiff), parentRowIndex);
    }

    /**
     * Reacts to a new material on an invoice line by taking its spec and base unit, then discards
     * all matches made against the old material.
     */
    private void materialChanged(ChangeData changeData) {
        int currentIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        DynamicObject material = (DynamicObject) newValue;
        if (material != null) {
            // 从料品中取规格型号
            this.getModel().setValue("spectype", material.getLocaleString("modelnum").getLocaleValue(), currentIndex);
            // 从料品中取主计量单位
            DynamicObject baseunit = material.getDynamicObject("baseunit");
            if (baseunit != null) {
                // The unit and quantity writes run in init mode, and the entry grid is refreshed
                // explicitly once they are done.
                this.getModel().beginInit();
                this.getModel().setValue("measureunit", baseunit.getPkValue(), currentIndex);
                this.getModel().setValue("e_baseunit", baseunit.getPkValue(), currentIndex);
                // 计量单位变化将影响收票数量
                BigDecimal quantity = (BigDecimal) this.getModel().getValue("quantity", currentIndex);
                if (quantity != null) {
                    // The quantity is rounded half-up to the base unit's precision (2.456 at
                    // precision 2 becomes 2.46); e_baseqty gets the same value because the measure
                    // unit now equals the base unit.
                    BigDecimal precisionQty = quantity.setScale(baseunit.getInt("precision"), BigDecimal.ROUND_HALF_UP);
                    this.getModel().setValue("quantity", precisionQty, currentIndex);
                    this.getModel().setValue("e_baseqty", precisionQty, currentIndex);
                }
                this.getModel().endInit();
                this.getView().updateView("entry");
            }
        } else {
            // Clearing the material also clears its spec and both units.
            this.getModel().setValue("spectype", "", currentIndex);
            this.getModel().setValue("measureunit", "", currentIndex);
            this.getModel().setValue("e_baseunit", "", currentIndex);
        }
        // 版本号
        this.getModel().setValue("e_materialversion", "", currentIndex);

        // 清空记录
        resetInvoiceEntries();
    }

    /**
     * Removes all matches from every invoice line, then zeros the header totals and each line's
     * differences and log.
     */
    private void resetInvoiceEntries() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entryColl) {
            // Clears the collections directly on the data entity rather than through row deletion,
            // so the delete-row handlers' difference adjustments do not run; the differences are
            // reset explicitly below instead.
            entry.getDynamicObjectCollection("subentry").clear();
        }
        // A full view refresh is needed because the data changed beneath the model.
        this.getView().updateView();
        this.getModel().setValue("matchedqty", BigDecimal.ZERO);
        this.getModel().setValue("matchedtaxandamt", BigDecimal.ZERO);
        this.getModel().setValue("matchedamt", BigDecimal.ZERO);
        this.getModel().setValue("matchedtax", BigDecimal.ZERO);
        int entryRowCount = this.getModel().getEntryRowCount("entry");
        for (int i = 0; i < entryRowCount; i++) {
            resetDiffAmt(i);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Reset spreads the current invoice line's base quantity greedily over its subentry rows
        // in grid order.
        if ("reset".equals(key)) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
            BigDecimal baseqty = (BigDecimal) this.getModel().getValue("e_baseqty", rowIndex);
            // Counts the subentry rows of the current entry row only.
            int subentryCount = this.getModel().getEntryRowCount("subentry");
            for (int i = 0; i < subentryCount; i++) {
                // 重新分配匹配数量
                BigDecimal uninvoicedbaseqty = (BigDecimal) this.getModel().getValue("uninvoicedbaseqty", i, rowIndex);
                // Each row takes its full uninvoiced quantity while more remains than that,
                // otherwise whatever is left. With e_baseqty 10 and two rows of uninvoiced 6, the
                // first row gets 6, the second gets 4, and any later row gets 0.
                BigDecimal curbaseqty = baseqty.abs().subtract(uninvoicedbaseqty.abs()).signum() > 0 ? uninvoicedbaseqty : baseqty;

                DynamicObject unit = (DynamicObject) this.getModel().getValue("unit", i, rowIndex);
                DynamicObject baseunit = (DynamicObject) this.getModel().getValue("baseunit", i, rowIndex);
                DynamicObject material = (DynamicObject) this.getModel().getValue("s_material", i, rowIndex);


                BigDecimal unitRateConv = UnitConvertHelper.getUnitRateConv(material.getLong("id"), unit.getLong("id"), baseunit.getLong("id"));
                // Converts the base quantity back into the row's own unit before writing curqty.
                BigDecimal curqty = UnitConvertHelper.getUnitQty(curbaseqty, unitRateConv, unit);

                // Setting curqty goes through propertyChanged, so curqtyChanged validates the
                // value and recomputes base quantity, amounts and the line differences.
                this.getModel().setValue("curqty", curqty, i, rowIndex);
                baseqty = baseqty.subtract(curbaseqty);
            }

        } else if ("automatch".equals(key) || "bar_automatch".equals(key)) {

            // When any line already has matches, matchconfirm runs instead; its after-operation
            // handler clears every match and then runs automatch.
            boolean isConfirm = false;
            int entryRowCount = this.getModel().getEntryRowCount("entry");
            for (int i = 0; i < entryRowCount; i++) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entry", i);
                DynamicObjectCollection subentryColl = entryRowEntity.getDynamicObjectCollection("subentry");
                if (!subentryColl.isEmpty()) {
                    isConfirm = true;
                }
            }
            if (isConfirm) {
                this.getView().invokeOperation("matchconfirm");
            } else {
                this.getView().invokeOperation("automatch");
            }
        } else if ("bar_viewap".equals(key)) {
            // Collects the payable bill id of every subentry row across all lines; the set
            // collapses repeated ids.
            Set<Object> ids = new HashSet<>(2);
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryColl) {
                DynamicObjectCollection subentryColl = entry.getDynamicObjectCollection("subentry");
                for (DynamicObject subentry : subentryColl) {
                    ids.add(subentry.get("apbillid"));
                }
            }
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("ap_finapbill");
            // Opens the payable bill list in a new main tab, filtered to those ids, and passes the
            // record's org as initOrg.
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            ListFilterParameter param = new ListFilterParameter();
            param.setFilter(new QFilter("id", "in", ids));
            parameter.setListFilterParameter(param);

            Object orgId = dataEntity.get("org.id");
            parameter.setCustomParam("initOrg", orgId);
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        EntryProp entryProp = e.getEntryProp();

        // Differences are invoice minus matched, so deleting a match adds that row's amounts back.
        // For example, amountdiff 70 with a deleted curamt of 30 becomes 100. The rows used are
        // the focused entry row and the focused subentry row.
        if ("subentry".equals(entryProp.getName()))
        {
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
            int subentryIndex = this.getModel().getEntryCurrentRowIndex("subentry");

            BigDecimal curamtandtax = (BigDecimal) this.getModel().getValue("curamtandtax", subentryIndex, entryCurrentRowIndex);
            BigDecimal pricetaxtotaldiff = (BigDecimal) this.getModel().getValue("pricetaxtotaldiff", entryCurrentRowIndex);
            this.getModel().setValue("pricetaxtotaldiff", pricetaxtotaldiff.add(curamtandtax), entryCurrentRowIndex);

            BigDecimal curamt = (BigDecimal) this.getModel().getValue("curamt", subentryIndex, entryCurrentRowIndex);
            BigDecimal amountdiff = (BigDecimal) this.getModel().getValue("amountdiff", entryCurrentRowIndex);
            this.getModel().setValue("amountdiff", amountdiff.add(curamt), entryCurrentRowIndex);

            BigDecimal curtax = (BigDecimal) this.getModel().getValue("curtax", subentryIndex, entryCurrentRowIndex);
            BigDecimal taxdiff = (BigDecimal) this.getModel().getValue("taxdiff", entryCurrentRowIndex);
            this.getModel().setValue("taxdiff", taxdiff.add(curtax), entryCurrentRowIndex);

        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        EntryProp entryProp = e.getEntryProp();
        // After a match row is deleted, the line is re-summed; when it has no matches left, its
        // differences and log are zeroed.
        if ("subentry".equals(entryProp.getName())) {
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
            this.sumSubEntry(entryCurrentRowIndex);

            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entry", entryCurrentRowIndex);
            DynamicObjectCollection subentryColl = entryRowEntity.getDynamicObjectCollection("subentry");
            if (subentryColl.isEmpty()) {
                resetDiffAmt(entryCurrentRowIndex);
            }
        }
    }

    /**
     * Zeros the three differences and the log value of one invoice line.
     */
    private void resetDiffAmt(int entryCurrentRowIndex) {
        this.getModel().setValue("amountdiff", BigDecimal.ZERO, entryCurrentRowIndex);
        this.getModel().setValue("taxdiff", BigDecimal.ZERO, entryCurrentRowIndex);
        this.getModel().setValue("pricetaxtotaldiff", BigDecimal.ZERO, entryCurrentRowIndex);
        this.getModel().setValue("entrylog", BigDecimal.ZERO, entryCurrentRowIndex);
    }

    /**
     * Returns one invoice id per entry row, in row order; an invoice with several lines appears
     * several times.
     */
    private List<Object> getInvIds() {
        List<Object> invIds = new ArrayList<>(8);
        int entryRowCount = this.getModel().getEntryRowCount("entry");
        for (int i = 0; i < entryRowCount; i++) {
            invIds.add(this.getModel().getValue("invoiceid", i));
        }
        return invIds;
    }

    /**
     * 填充子分录
     *
     * @param isDel       是否删除子分录重新填
     * @param matchResult 匹配结果
     */
    private void fillMatchEntry(boolean isDel, final MatchResult matchResult, int i) {

        // 填充记录
        IDataModel model = this.getModel();
        // Differences and the log are written even when the result has no items.
        model.setValue("amountdiff", matchResult.getAmountdiff(), i);
        model.setValue("taxdiff", matchResult.getTaxdiff(), i);
        model.setValue("pricetaxtotaldiff", matchResult.getPricetaxtotaldiff(), i);
        model.setValue("entrylog", matchResult.getLogmsg(), i);

        List<MatchResultItem> items = matchResult.getItems();

        // With no items, any existing subentry rows are kept, and the header totals are not
        // re-summed.
        if (items.isEmpty()) {
            return;
        }
        // 新建表
        model.setEntryCurrentRowIndex("entry", i);
        if (isDel) {
            // Automatic matching passes true to replace the rows; the list callback passes false
            // to append.
            model.deleteEntryData("subentry");
        }

        // Extra columns come from the first item, and each item's values are appended
        // positionally, so all items' maps must iterate keys in the same order.
        Map<String, Object> extSubMap = items.get(0).getExtSubMap();

        TableValueSetter vs = new TableValueSetter();
        vs.addField("stockbill");
        vs.addField("biztime");
        vs.addField("stockbillid");
        vs.addField("stockentryid");
        vs.addField("s_material");
        vs.addField("s_materialname");

        vs.addField("unit");
        vs.addField("qty");
        vs.addField("baseunit");
        vs.addField("baseqty");
        vs.addField("s_price");

        vs.addField("uninvoicedqty");
        vs.addField("uninvoicedbaseqty");
        vs.addField("uninvoicedamt");
        vs.addField("amount");
        vs.addField("s_taxrate");
        vs.addField("taxamount");
        vs.addField("amountandtax");
        vs.addField("curqty");
        vs.addField("curbaseqty");
        vs.addField("curamt");
        vs.addField("curtax");
        vs.addField("curamtandtax");
        vs.addField("pricediff");
        // 额外
        vs.addField("orderbill");
        vs.addField("orderbillid");
        for (Map.Entry<String, Object> entry : extSubMap.entrySet()) {
            vs.addField(entry.getKey());
        }
        // Batch creation runs in init state, as it does for the entry rows.
        model.beginInit();
        int fieldsSize = vs.getFields().size();
        AbstractFormDataModel formDataModel = (AbstractFormDataModel) this.getModel();
        formDataModel.setEntryCurrentRowIndex("entry", i);
        for (MatchResultItem item : items) {
            List<Object> rowObj = new ArrayList<>(fieldsSize);
            rowObj.add(item.getBillno());
            rowObj.add(item.getBiztime());
            rowObj.add(item.getBillId());
            rowObj.add(item.getEntryId());
            rowObj.add(item.getMaterialId());
            rowObj.add(item.getMaterialname());
            rowObj.add(item.getUnitId());
            rowObj.add(item.getQty());
            rowObj.add(item.getBaseunitId());
            rowObj.add(item.getBaseqty());
            BigDecimal subPrice = item.getPrice();
            rowObj.add(subPrice);

            rowObj.add(item.getUninvoicedqty());
            rowObj.add(item.getUninvoicedbaseqty());
            rowObj.add(item.getUninvoicedamt());
            rowObj.add(item.getAmount());
            rowObj.add(item.getTaxrate());
            rowObj.add(item.getTaxamount());
            rowObj.add(item.getAmountandtax());
            rowObj.add(item.getCurqty());
            rowObj.add(item.getCurbaseqty());
            rowObj.add(item.getCuramt());
            rowObj.add(item.getCurtax());
            rowObj.add(item.getCuramtandtax());
            BigDecimal pricediff = item.getPricediff();
            rowObj.add(pricediff);

            rowObj.add(item.getOrderbillno());
            rowObj.add(item.getOrderId());
            for (Map.Entry<String, Object> entry : item.getExtSubMap().entrySet()) {
                rowObj.add(entry.getValue());
            }
            vs.addRow(rowObj.toArray());
        }
        // Creates all rows under entry row i in one call, then refreshes the grid and re-sums so
        // the header totals show row i.
        formDataModel.batchCreateNewEntryRow("subentry", vs);
        model.endInit();
        this.getView().updateView("subentry");
        this.sumSubEntry(i);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // Save is allowed only when each invoice line is fully matched and no stock line is
        // matched beyond its uninvoiced base quantity.
        if ("save".equals(key)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("entry");
            // Distinct invoice ids, used only for the operation log when the quantity check fails.
            HashSet<Object> invIds = new HashSet<>(1);
            for (DynamicObject entry : entryColl) {
                invIds.add(entry.get("invoiceid"));
            }
            // Totals this record's matched base quantity per stock entry across all invoice lines,
            // since one stock line can be matched from several lines.
            Map<Long, MatchResultItem> matchItemMap = new HashMap<>(16);
            for (DynamicObject entry : entryColl) {
                BigDecimal baseqty = entry.getBigDecimal("e_baseqty");
                DynamicObjectCollection subentryColl = entry.getDynamicObjectCollection("subentry");
                for (DynamicObject subentry : subentryColl) {
                    BigDecimal curbaseqty = subentry.getBigDecimal("curbaseqty");
                    // After the loop, baseqty is the line's quantity left unmatched.
                    baseqty = baseqty.subtract(curbaseqty);
                    Object stockEntryId = subentry.get("stockentryid");
                    // The first occurrence records the uninvoiced quantity and bill number; later
                    // ones only add. For example, 3 and 4 from two lines give 7.
                    MatchResultItem item = matchItemMap.get(stockEntryId);
                    if (item != null) {
                        item.setCurbaseqty(curbaseqty.add(item.getCurbaseqty()));
                    } else {
                        item = new MatchResultItem();
                        item.setEntryId(stockEntryId);
                        item.setCurbaseqty(curbaseqty);
                        item.setUninvoicedbaseqty(subentry.getBigDecimal("uninvoicedbaseqty"));
                        item.setBillno(subentry.getString("stockbill"));
                        matchItemMap.put((Long) stockEntryId, item);
                    }
                }
                // For a fully matched line, subentry rows with a zero base quantity are dropped
                // before saving.
                if (baseqty.signum() == 0) {
                    Iterator<DynamicObject> iterator = subentryColl.iterator();
                    while (iterator.hasNext()) {
                        DynamicObject subentry = iterator.next();

                        BigDecimal curbaseqty = subentry.getBigDecimal("curbaseqty");
                        if (curbaseqty.signum() == 0) {
                            iterator.remove();
                        }
                    }
                    this.getView().updateView("subentry");
                    continue;
                } else {
                    // 取消操作
                    args.setCancel(true);

                    DynamicObject[] invArr = BusinessDataServiceHelper.load("ap_invoice", "id,billno,org,asstacttype,asstact,currency,invoicetype", new QFilter[]{new QFilter("id", "in", invIds)});
                    OpLogServiceHelper.addLog("ManualMatchInvoice", dataEntity, invArr, false);

                    this.getView().showTipNotification(ResManager.loadKDString("数量没有完全匹配，不允许保存。", "InvoiceMatchEdit_0", "fi-ap-formplugin"));
                    break;
                }
            }
            // 累加其他未完成匹配记录中同一库存分录的本次匹配数量
            DynamicObjectCollection matchColl = QueryServiceHelper.query("ap_matchinvoice", "id,entry.subentry.stockentryid stockentryid,entry.subentry.curbaseqty curbaseqty", new QFilter[]{new QFilter("ismatched", "=", Boolean.FALSE), new QFilter("id", "!=", this.getModel().getValue("id")), new QFilter("entry.subentry.stockentryid", "in", matchItemMap.keySet())});

            for (DynamicObject matchRecord : matchColl) {
                Long stockentryid = matchRecord.getLong("stockentryid");
                BigDecimal curbaseqty = matchRecord.getBigDecimal("curbaseqty");
                MatchResultItem item = matchItemMap.get(stockentryid);
                if (item != null) {
                    item.setCurbaseqty(curbaseqty.add(item.getCurbaseqty()));
                }
            }
            // 验数量
            for (Map.Entry<Long, MatchResultItem> entry : matchItemMap.entrySet()) {
                MatchResultItem item = entry.getValue();
                BigDecimal uninvoicedbaseqty = item.getUninvoicedbaseqty();
                BigDecimal curbaseqty = item.getCurbaseqty();
                if (curbaseqty.abs().compareTo(uninvoicedbaseqty.abs()) > 0) {
                    throw new KDBizException(ResManager.loadKDString("库存单据：%s，本次匹配基本数量超过可匹配的最大额度，请修改后重试。", "InvoiceMatchEdit_5", "fi-ap-formplugin", item.getBillno()));
                }
            }
        } else if ("cfmap".equals(key)) {
            OperationResult result = this.getView().invokeOperation("save");
            if (!result.isSuccess()) {
                args.setCancel(true);
            }
        }
    }

    /**
     * 过滤入库单，打开匹配选择
     *
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Opens the stock bill list so matches for the current invoice line can be picked by hand.
        if ("showlist".equals(operateKey)) {
            int index = this.getModel().getEntryCurrentRowIndex("entry");

            // 库存单据匹配数量已经够了
            BigDecimal matchedqty = (BigDecimal) this.getModel().getValue("matchedqty");
            BigDecimal baseqty = (BigDecimal) this.getModel().getValue("e_baseqty", index);
            if (baseqty.compareTo(matchedqty) == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("数量已经完全匹配，不允许添加。", "InvoiceMatchEdit_2", "fi-ap-formplugin"));
                return;
            }

            // The header billtype value is used as the form id of the list to open.
            String billType = (String) this.getModel().getValue("billtype");
            // 打开入库单界面
            ListShowParameter lsp = ShowFormHelper.createShowListForm(billType, true, 2);
            ListFilterParameter lfp = new ListFilterParameter();

            DynamicObject dataEntity = this.getModel().getDataEntity(true);

            DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("entry");
            // Stock bills already matched to this line are excluded from the list.
            Set<Object> matchIds = new HashSet<Object>(1);
            DynamicObject entry = entryColl.get(index);
            DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("subentry");
            for (DynamicObject subentry : subEntryColl) {
                Object matchId = subentry.get("stockbillid");
                matchIds.add(matchId);
            }
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // Candidates must share the settlement org, the invoice supplier's master id, the
            // line's material, the settlement currency and bill status C.
            QFilter qfilter = new QFilter("billentry.entrysettleorg", "=", org.getPkValue());

            DynamicObject asstact = (DynamicObject) this.getModel().getValue("asstact");
            qfilter.and(new QFilter("billentry.invoicesupplier.masterid", "=", asstact.get("masterid")));
            DynamicObject material = (DynamicObject) this.getModel().getValue("material", index);
            qfilter.and(new QFilter("billentry.materialmasterid", "=", material.getPkValue()));
            qfilter.and(new QFilter("billstatus", "=", "C"));
            // 币别
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            qfilter.and(new QFilter("settlecurrency", "=", currency.getPkValue()));

            qfilter.and(new QFilter("id", "not in", matchIds));
            Object orderbillno = this.getModel().getValue("orderbillno");
            // A filled header order number further restricts candidates to lines of that purchase
            // order.
            if (EmptyUtils.isNotEmpty(orderbillno)) {
                qfilter.and(new QFilter("billentry.mainbillentity", "=", "pm_purorderbill"));
                qfilter.and(new QFilter("billentry.mainbillnumber", "=", orderbillno));
            }
            // A positive invoice quantity shows stock lines with positive remaining quantity; zero
            // or negative shows negative ones.
            if (baseqty.compareTo(BigDecimal.ZERO) > 0) {
                qfilter.and(new QFilter("billentry.remainjoinpricebaseqty", ">", BigDecimal.ZERO));
            } else {
                qfilter.and(new QFilter("billentry.remainjoinpricebaseqty", "<", BigDecimal.ZERO));
            }

            lfp.setFilter(qfilter);
            StringBuilder builder = new StringBuilder("MatchFilter:");
            builder.append(qfilter);
            logger.info(builder.toString());
            lsp.setListFilterParameter(lfp);
            lsp.setCustomParam("ismergerows", Boolean.FALSE);
            // The selection returns through closedCallBack under the matchBillF7 key.
            lsp.setCloseCallBack(new CloseCallBack(this, "matchBillF7"));
            this.getView().showForm(lsp);
        } else if ("save".equals(operateKey)) {
            // 如果供应商和物料改变了，更新到发票上

            boolean isChanged = false;
            Object asstact =  this.getModel().getValue("asstact");
            Object srcasstact =  this.getModel().getValue("srcasstact");
            int entryRowCount = this.getModel().getEntryRowCount("entry");
            // 物料修改
            Map<Long, Object[]> entryMap = new HashMap<>(entryRowCount);
            for (int i = 0; i < entryRowCount; i++) {
                Long invEntryId = (Long) this.getModel().getValue("invoiceentryid", i);
                Object material =  this.getModel().getValue("material", i );
                Object srcmaterial =  this.getModel().getValue("srcmaterial", i );
                entryMap.put(invEntryId, new Object[]{material, srcmaterial, i});
            }

            // A supplier change alone counts as a change; otherwise any line whose material
            // differs from srcmaterial does.
            if (ObjectUtils.nullSafeEquals(asstact, srcasstact)) {
                for (Map.Entry<Long, Object[]> entry : entryMap.entrySet()) {
                    Object[] v = entry.getValue();
                    if (!ObjectUtils.nullSafeEquals(v[0], v[1])) {
                        isChanged = true;
                        break;
                    }
                }
            } else {
                isChanged = true;
            }
            if (isChanged) {
                QFilter filter = new QFilter("entry.id", "in", entryMap.keySet());

                String properties = "ismatched,receivablessupp,entry.material,entry.e_materialversion,entry.spectype,entry.measureunit,entry.quantity";
                DynamicObject[] invArr = BusinessDataServiceHelper.load("ap_invoice", properties, filter.toArray());

                for (DynamicObject inv : invArr) {
                    // The form's supplier is written to every loaded invoice, even when only a
                    // material changed.
                    inv.set("receivablessupp", asstact);
                    DynamicObjectCollection entryColl = inv.getDynamicObjectCollection("entry");
                    for (DynamicObject entry : entryColl) {
                        // Invoice entries that are not lines on this form are left untouched.
                        Object[] changeDatas = entryMap.get(entry.getLong("id"));
                        if (changeDatas == null) {
                            continue;
                        }
                        entry.set("material", changeDatas[0]);
                        // The boxed row index is read back to copy that form row's version, spec,
                        // unit and quantity.
                        int changeIndex = (int) changeDatas[2];
                        entry.set("e_materialversion", this.getModel().getValue("e_materialversion", changeIndex));
                        entry.set("spectype", this.getModel().getValue("spectype", changeIndex));
                        entry.set("measureunit", this.getModel().getValue("measureunit", changeIndex));
                        entry.set("quantity", this.getModel().getValue("quantity", changeIndex));
                    }
                }
                SaveServiceHelper.update(invArr);
            }
            // The buttons hidden for a new record are shown once it has been saved.
            this.getView().setVisible(Boolean.TRUE, "bar_cfmap", "bar_viewap");

        } else if ("automatch".equals(operateKey)) {
            DynamicObject matchScheme = (DynamicObject) this.getModel().getValue("matchscheme");

            if (matchScheme == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择匹配方案。", "InvoiceMatchEdit_1", "fi-ap-formplugin"));
                return;
            }
            // Reloads the invoice lines with the scheme applied, keyed by invoice entry id;
            // Collectors.toMap throws IllegalStateException on duplicate keys.
            MatchSchemeVO matchSchemeVO = MatchSchemeConverter.convertMatchSchemeToVO(matchScheme.getLong("id"));
            List<MatchResult> results = this.service.mainDataInit(getInvIds(), matchSchemeVO);
            Map<Long, MatchResult> entryPKMap = results.stream().collect(Collectors.toMap(MatchResult::getInvEntryPk, result -> result));

            Object orderbillno =  this.getModel().getValue("orderbillno");
            DynamicObject asstact = (DynamicObject) this.getModel().getValue("asstact");
            int count = this.getModel().getEntryRowCount("entry");
            // The list is reused and rebuilt in form row order.
            results.clear();
            for (int i = 0; i < count; i++) {
                Long entryPK = (Long) this.getModel().getValue("invoiceentryid", i);
                String billNo = (String) this.getModel().getValue("invoicebillno", i);
                MatchResult matchResult = entryPKMap.get(entryPK);
                // An invoice line that the reload no longer returns aborts the whole run with an
                // error naming its invoice bill.
                if (matchResult == null) {
                    throw new KDBizException(ResManager.loadKDString("收票单：%s，存在已关联应付行，无法进行匹配。", "InvoiceMatchEdit_4", "fi-ap-formplugin", billNo));
                }
                matchResult.setMatchResultPk((Long) this.getModel().getValue("id"));
                // The header order number and the supplier's master id override the reloaded
                // values.
                if (EmptyUtils.isNotEmpty(orderbillno)) {
                    matchResult.setOrderbillno(orderbillno.toString());
                }
                if (EmptyUtils.isNotEmpty(asstact)) {
                    matchResult.setAsstactId(asstact.getLong("masterid"));
                }
                DynamicObject material = (DynamicObject) this.getModel().getValue("material", i);
                // When a material is set, the form's edited material, units and quantities replace
                // the reloaded ones and also go into the scheme map used for matching.
                if(EmptyUtils.isNotEmpty(material)){
                    matchResult.setMaterialId(material.getLong("id"));
                    DynamicObject measureunit = (DynamicObject) this.getModel().getValue("measureunit", i);
                    matchResult.setMeasureunit(measureunit.getLong("id"));
                    BigDecimal quantity = (BigDecimal) this.getModel().getValue("quantity", i);
                    matchResult.setQuantity(quantity);
                    DynamicObject baseunit = (DynamicObject) this.getModel().getValue("e_baseunit", i);
                    matchResult.setBaseunit(baseunit.getLong("id"));
                    BigDecimal baseqty = (BigDecimal) this.getModel().getValue("e_baseqty", i);
                    matchResult.setBaseqty(baseqty);

                    Map<String, Object> schemeMap = matchResult.getSchemeMap();
                    schemeMap.put("entry.measureunit", measureunit.getLong("id"));
                    schemeMap.put("entry.material", material.getLong("id"));
                    schemeMap.put("receivablessupp", asstact.getLong("masterid"));
                }
                results.add(matchResult);
            }

            // Results are paired with entry rows by index, so the service must return them in the
            // order given.
            List<MatchResult> matchResults = this.service.loadMatchBill(results, matchSchemeVO);
            for (int i = 0; i < matchResults.size(); i++) {
                MatchResult matchResult = matchResults.get(i);
                fillMatchEntry(true, matchResult, i);
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("自动匹配结束，请查看匹配结果。", "InvoiceMatchEdit_3", "fi-ap-formplugin"));
        } else if ("cfmap".equals(operateKey)) {
            // Confirmation only refreshes the view, because the save already ran in
            // beforeDoOperation.
            this.getView().updateView();
        } else if ("matchconfirm".equals(operateKey)) {
            // Clears every match and runs automatch again, which re-enters this method through its
            // automatch branch.
            this.resetInvoiceEntries();
            this.getView().invokeOperation("automatch");
        }
    }

    /**
     * 选单回调
     *
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if ("matchBillF7".equalsIgnoreCase(actionId)) {
            ListSelectedRowCollection rowList = (ListSelectedRowCollection) returnData;
            // A null return means the list was closed without a selection.
            if (rowList == null) {
                return;
            }
            int index = this.getModel().getEntryCurrentRowIndex("entry");
            // Collects the header and entry primary keys of the picked stock lines.
            Set<Object> selectIds = new HashSet<Object>(rowList.size());
            Set<Object> selectEntryIds = new HashSet<>(rowList.size());
            for (ListSelectedRow listSelectedRow : rowList) {
                selectIds.add(listSelectedRow.getPrimaryKeyValue());
                selectEntryIds.add(listSelectedRow.getEntryPrimaryKeyValue());
            }
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");

            // These header totals describe the current row only because it was the last row
            // summed.
            BigDecimal matchedqty = (BigDecimal) this.getModel().getValue("matchedqty");
            BigDecimal matchedamt = (BigDecimal) this.getModel().getValue("matchedamt");
            BigDecimal matchedtax = (BigDecimal) this.getModel().getValue("matchedtax");

            MatchResult matchResult = MatchResult.New();
            matchResult.setMatchResultPk((Long) this.getModel().getValue("id"));

            DynamicObject dataEntity = this.getModel().getEntryRowEntity("entry", index);
            matchResult.setCurrencyId(currency.getLong("id"));
            matchResult.setMaterialId(dataEntity.getLong( "material.id"));
            matchResult.setMeasureunit(dataEntity.getLong("measureunit.id"));
            // Only what is still unmatched is requested. For example, e_baseqty 10 with matchedqty
            // 6 passes 4, and amount and tax are reduced the same way.
            matchResult.setBaseqty(dataEntity.getBigDecimal("e_baseqty").subtract(matchedqty));
            matchResult.setAmount(dataEntity.getBigDecimal("e_amount").subtract(matchedamt));
            matchResult.setTax(dataEntity.getBigDecimal("e_tax").subtract(matchedtax));
            matchResult.setPrice(dataEntity.getBigDecimal("price"));

            // Any value this call returns is not used; fillMatchEntry reads the items from
            // matchResult itself.
            this.service.loadMatchBill(matchResult, selectIds, selectEntryIds);

            // New matches are appended to the row's existing subentries instead of replacing them.
            fillMatchEntry(false, matchResult, index);
        }
    }

}
