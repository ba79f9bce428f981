// Stand-in for the AR/AP module's base of the manual settlement screen: query the bills of the two sides of the chosen settle relation into the grids "mainbill" and "asstbill" (button "btnquery", filter grids "mainfiltergrid" and "asstfiltergrid"), pick rows and settle them through the subclass's manual settlement service (toolbar item "bar_settle"), and show the settle records (item "bar_viewrecord").
package kd.fi.arapcommon.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.service.manualsettle.ManualProviderParam;
import kd.fi.arapcommon.service.manualsettle.ManualSettleServletBillProvider;
import kd.fi.arapcommon.service.manualsettle.ManualSettleServletBillProviderFactory;
import kd.fi.arapcommon.vo.ManualSettleParam;

/**
 * Header fields: "org", "settlerelation" (default appaysettle), "settledate" (today), "settleparam"
 * (the org's settlement mode), "asstactvalue" (a counterparty to limit the bills to). A settlement
 * settles the chosen rows' "cursettleamt"; the records it made are the settle records that were
 * not there before.
 */
public abstract class ManualSettleBasePlugin extends AbstractFormPlugin implements ClickListener {

    /** The grid columns of a bill row, without the assistant side's "asst_" prefix. */
    private static final List<String> GRID_FIELDS = Arrays.asList("billtype", "id", "entryid", "billno", "bizdate",
        "currency", "asstact", "unsettleamt", "cursettleamt", "exchangerate");

    /** The provider of the assistant side's bills, once the screen has chosen one. */
    protected ManualSettleServletBillProvider asstProvider;

    /** The orgs the user may settle in. */
    protected abstract List<Long> getOrgIdList();

    /** The entity of the settle records the settlement makes. */
    protected abstract String getSettleRecordEntity();

    /** The manual settlement service of the chosen settle relation. */
    protected abstract IManualSettleService getService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnquery");
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<Long> orgIds = getOrgIdList();
        if (!orgIds.isEmpty() && this.getModel().getValue("org") == null) {
            long loginOrgId = RequestContext.get().getOrgId();
            this.getModel().setValue("org", orgIds.contains(loginOrgId) ? loginOrgId : orgIds.get(0));
        }
        if (this.getModel().getValue("settlerelation") == null
            || this.getModel().getValue("settlerelation").toString().isEmpty()) {
            this.getModel().setValue("settlerelation", "appaysettle");
        }
        this.getModel().setValue("settledate", new Date());
        this.getPageCache().put("createnewdata", "true");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnquery".equalsIgnoreCase(((Control) evt.getSource()).getKey())) {
            query();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("bar_settle".equals(evt.getItemKey())) {
            settle();
        } else if ("bar_viewrecord".equals(evt.getItemKey())) {
            viewRecords();
        }
    }

    /** The grid columns of a bill row (the assistant grid's are prefixed "asst_"). */
    protected List<String> getMainGridFields() {
        return new ArrayList<>(GRID_FIELDS);
    }

    /** The settlement options of the screen: "settleparam", the org's settlement mode. */
    protected Map<String, Object> getSettleEntryParam() {
        Map<String, Object> settleEntryParam = new HashMap<>(2);
        settleEntryParam.put("settleparam", this.getModel().getValue("settleparam"));
        return settleEntryParam;
    }

    /** The provider options of the screen as it stands. */
    protected ManualProviderParam getProviderParam() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        ManualProviderParam param = new ManualProviderParam();
        param.setOrgPk(org == null ? null : org.getPkValue());
        param.setSettleRelation((String) this.getModel().getValue("settlerelation"));
        param.setFields(this.getMainGridFields());
        param.setSettleEntryParam(this.getSettleEntryParam());
        param.setAsstact((DynamicObject) this.getModel().getValue("asstactvalue"));
        return param;
    }

    /** Fills both grids with the bills of the settle relation that pass the filter grids. */
    protected void query() {
        ManualProviderParam param = getProviderParam();
        ManualSettleServletBillProvider mainProvider = ManualSettleServletBillProviderFactory.getMainBillProvider(param);
        ManualSettleServletBillProvider provider = asstProvider != null
            && asstProvider.getEntity().equals(ManualSettleServletBillProviderFactory.getAsstBillProvider(param).getEntity())
            ? asstProvider : ManualSettleServletBillProviderFactory.getAsstBillProvider(param);
        this.getModel().deleteEntryData("mainbill");
        this.getModel().deleteEntryData("asstbill");
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        model.batchCreateNewEntryRow("mainbill", mainProvider.getBillRows(condition("mainfiltergrid")));
        model.batchCreateNewEntryRow("asstbill", provider.getBillRows(condition("asstfiltergrid")));
        model.endInit();
        this.getView().updateView("mainbill");
        this.getView().updateView("asstbill");
        cacheEntityNum();
    }

    private FilterCondition condition(String filterGridKey) {
        FilterGrid grid = this.getControl(filterGridKey);
        return grid == null || grid.getFilterGridState() == null ? null : grid.getFilterGridState().getFilterCondition();
    }

    /** Keeps the row counts of both grids in the page cache ("mainbillnum", "asstbillnum"). */
    protected void cacheEntityNum() {
        this.getPageCache().put("mainbillnum", String.valueOf(this.getModel().getEntryRowCount("mainbill")));
        this.getPageCache().put("asstbillnum", String.valueOf(this.getModel().getEntryRowCount("asstbill")));
    }

    /** Empties both filter grids, so a query shows every bill of the relation. */
    protected void setDefaultFilterValue() {
        for (String key : new String[] {"mainfiltergrid", "asstfiltergrid"}) {
            FilterGrid grid = this.getControl(key);
            if (grid != null) {
                FilterCondition condition = new FilterCondition();
                condition.setFilterRow(new ArrayList<>());
                grid.SetValue(condition);
            }
        }
    }

    /** The settle date is today and may not be changed. */
    protected void lockSettleDate() {
        if (this.getModel().getValue("settledate") == null) {
            this.getModel().setValue("settledate", new Date());
        }
        this.getView().setEnable(Boolean.FALSE, "settledate");
    }

    /** Whether rows are chosen on both sides; otherwise says which side lacks them. */
    protected boolean verify() {
        if (selectedRows("mainbill").length == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择主方需要结算的数据！",
                "ManualSettleBasePlugin_0", "fi-arapcommon"));
            return false;
        }
        if (selectedRows("asstbill").length == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择辅方需要结算的数据！",
                "ManualSettleBasePlugin_1", "fi-arapcommon"));
            return false;
        }
        return true;
    }

    private DynamicObject[] selectedRows(String entryKey) {
        EntryGrid grid = this.getControl(entryKey);
        int[] rows = grid.getSelectRows();
        DynamicObject[] selected = new DynamicObject[rows.length];
        for (int i = 0; i < rows.length; i++) {
            selected[i] = this.getModel().getEntryEntity(entryKey).get(rows[i]);
        }
        return selected;
    }

    /** Settles the chosen rows, says how many settle records it made and queries again. */
    protected void settle() {
        if (!verify()) {
            return;
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        ManualSettleParam param = new ManualSettleParam();
        param.setOrgPk(org == null ? null : org.getPkValue());
        Date settleDate = (Date) this.getModel().getValue("settledate");
        param.setSettleDate(settleDate == null ? new Date() : settleDate);
        List<Object> before = QueryServiceHelper.queryPrimaryKeys(getSettleRecordEntity(), null, "id", -1);
        try {
            getService().manualSettle(selectedRows("mainbill"), selectedRows("asstbill"), param);
        } catch (KDBizException ex) {
            this.getView().showErrorNotification(ex.getMessage());
            return;
        }
        List<Object> recordIds = QueryServiceHelper.queryPrimaryKeys(getSettleRecordEntity(), null, "id", -1);
        recordIds.removeAll(before);
        this.getPageCache().put("settlerecordids", JSON.toJSONString(recordIds));
        this.getView().showSuccessNotification(String.format(ResManager.loadKDString("结算完成，共生成%s条结算记录。",
            "ManualSettleBasePlugin_2", "fi-arapcommon"), recordIds.size()));
        query();
    }

    /** Shows the settle records the last settlement made. */
    protected void viewRecords() {
        String ids = this.getPageCache().get("settlerecordids");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(getSettleRecordEntity());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        List<Object> recordIds = ids == null ? new ArrayList<>() : JSON.parseArray(ids, Object.class);
        parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", recordIds));
        this.getView().showForm(parameter);
    }
}
