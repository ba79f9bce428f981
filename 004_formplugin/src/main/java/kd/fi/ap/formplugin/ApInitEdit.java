/*
 * Builds and runs the accounts payable opening balance bill form. After the bill loads, if
 * initialization is not finished, it fills the "entryentity" grid from ApInitHelper's
 * per-organization summary. Each summary row holds the asstact type, asstact, currency, three
 * amounts and a balance computed from those amounts. The grid rows are deleted before submit, and
 * the view is refreshed after it. Grid hyperlinks and toolbar items open filtered lists of opening
 * bills. The anti-close-init button asks for confirmation when the organization participates in
 * exchange adjustment, and confirmCallBack then runs the operation.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.init.ApInitHelper;
import kd.fi.ap.business.init.info.InitAmtPair;
import kd.fi.ap.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.FilterColumnHelper;
import kd.fi.arapcommon.init.InitServiceHelper;
import kd.fi.arapcommon.init.info.InitEntryInfo;
import kd.fi.arapcommon.init.info.MergeKey;
import kd.fi.arapcommon.service.AdjExchService;
import kd.fi.arapcommon.vo.FilterColumnSetting;

import org.apache.commons.lang.StringUtils;

public class ApInitEdit extends AbstractBillPlugIn implements HyperLinkClickListener {
    /**
     * Callback id that itemClick passes to showConfirm and that confirmCallBack compares against,
     * so both uses must keep this same value.
     */
    private static final String adjExchCallBack = "adjExchCallBack";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for hyperlink cells of the entry grid, so that hyperLinkClick
        // receives those clicks.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // 初始化已结束就不计算往来户分录
        boolean isInit = (Boolean) this.getModel().getValue("isfinishinit");
        if (!isInit) {
            this.calcAsstactDetail();
        }
    }

    /**
     * 计算往来户分录
     */
    private void calcAsstactDetail() {
        // 取单据组织
        IDataModel model = this.getModel();
        // Reads the organization primary key from the header; the summary is fetched for that one
        // organization only.
        long orgPk = (Long) ((DynamicObject) model.getValue("org")).getPkValue();
        // 取单据分录数据
        List<InitEntryInfo> initEntryList = ApInitHelper.getInitEntryList(orgPk);
        // With no summary rows the method returns before beginInit, so the grid keeps whatever the
        // load put there.
        if (initEntryList == null || initEntryList.isEmpty()) {
            return;
        }
        // 填充往来户
        AbstractFormDataModel formDataModel = (AbstractFormDataModel) this.getModel();
        // Rows are created between beginInit and endInit, the model's init mode, and endInit at
        // the end closes that mode.
        model.beginInit();
        // 创建AP往来户分录插入数据结构
        TableValueSetter vs = this.getEntryGridSetter();
        List<Object> rowObj = null;
        for (InitEntryInfo info : initEntryList) {
            // Values are appended in a fixed order: type, asstact, currency, business, finance and
            // paid amounts, then the balance. That order must match the field order that
            // getEntryGridSetter reads from the grid.
            rowObj = new ArrayList<>(vs.getFields().size());
            MergeKey mergeKey = info.getMergeKey();
            // 往来对象类型
            rowObj.add(mergeKey.getAsstActType());
            // 往来户
            rowObj.add(mergeKey.getAsst());
            // 币别
            rowObj.add(mergeKey.getCurrency());
            // 业务金额
            InitAmtPair pair = (InitAmtPair) info.getAmtPair();
            rowObj.add(pair.getBizAmt());
            // 财务金额
            rowObj.add(pair.getFinAmt());
            // 付款金额
            rowObj.add(pair.getPaidAmt());
            // 往来户余额
            BigDecimal finAmt = ObjectUtils.isEmpty(pair.getFinAmt()) ? BigDecimal.ZERO : pair.getFinAmt();
            // Empty amounts count as zero only in the balance; the raw values, possibly null, were
            // already stored in their own columns.
            BigDecimal bizAmt = ObjectUtils.isEmpty(pair.getBizAmt()) ? BigDecimal.ZERO : pair.getBizAmt();
            BigDecimal paidAmt = ObjectUtils.isEmpty(pair.getPaidAmt()) ? BigDecimal.ZERO : pair.getPaidAmt();
            // Balance is finance plus business minus paid; for example 100 + 30 - 50 gives 80.
            rowObj.add(finAmt.add(bizAmt).subtract(paidAmt));
            vs.addRow(rowObj.toArray());
        } // end for
        // Inserts every collected row into the entry grid in a single batch, using the field list
        // held by the setter.
        formDataModel.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        // Refreshes the grid on the client after the batch insert.
        this.getView().updateView("entryentity");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Unlike afterDoOperation, this compares the operation key exactly as given, without
        // lowercasing it.
        if ("submit".equals(operateKey)) {
            IDataModel m = this.getModel();
            // Clears all grid rows before submit, so the summary rows built in calcAsstactDetail
            // are not part of the submitted data.
            m.deleteEntryData("entryentity");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        OperationResult opResult = args.getOperationResult();
        // Lowercasing with Locale.ENGLISH keeps the key comparison independent of the default
        // locale.
        String operateKey = op.getOperateKey().toLowerCase(Locale.ENGLISH);
        if ("submit".equals(operateKey)) {
            // Reloads the bill after a submit, because the grid was emptied in beforeDoOperation.
            this.getView().invokeOperation("refresh");
        }
        // Reconciliation runs only when the operation itself reported success.
        if ("reconciliation".equals(operateKey) && opResult.isSuccess()) {
            InitServiceHelper.reconciliation(false, this.getView(), null);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Clears the changed flag, so the grid rows added or deleted by this plugin do not leave
        // the form marked as modified when it closes.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int iRow = evt.getRowIndex();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // The asstact type string is used as an entity name, both for the id query below and for
        // the load in setCommonFilterSetting.
        String asstacttype = (String) this.getModel().getValue("asstacttype", iRow);
        Object asstactPk = ((DynamicObject) this.getModel().getValue("asstact", iRow)).getPkValue();
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency", iRow);
        String fieldName = evt.getFieldName();
        // Maps the clicked amount column to a bill entity: invoice amount to finance bills,
        // business amount to business bills, payment amount to paid bills.
        String entityKey = null;
        if ("invoiceamount".equals(fieldName)) {
            entityKey = "ap_finapbill";
        } else if ("businessamount".equals(fieldName)) {
            entityKey = "ap_busbill";
        } else if ("paymentamount".equals(fieldName)) {
            entityKey = "ap_paidbill";
        }

        // When the permission check for this organization and entity fails, the method shows the
        // organization name and entity display name and opens nothing.
        if (!BaseDataHelper.checkCurrentUserPermission(org.getLong("id"), entityKey, "47150e89000000ac")) {
            String entityName =
                MetadataServiceHelper.getDataEntityType(entityKey).getDisplayName().getLocaleValue();
            String message = String.format(
                ResManager.loadKDString("您没有%1$s%2$s的查看权限！", "ApInitEdit_0", "fi-ap-formplugin"),
                org.getLocaleString("name").getLocaleValue(), entityName);
            this.getView().showErrorNotification(message);
            return;
        }

        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId(entityKey);
        ListFilterParameter lfp = new ListFilterParameter();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", org.getPkValue()));
        filters.add(new QFilter("currency", "=", currency.getPkValue()));
        // Finds ids of asstact-type records whose masterid equals the row's asstact. When any are
        // found the list filter uses "in" on those ids; otherwise it uses equality on the asstact
        // key itself.
        QFilter qf = new QFilter("masterid", "=", asstactPk);
        DynamicObjectCollection customers =
            QueryServiceHelper.query(asstacttype, "id", new QFilter[] {qf});
        // Finance and business bills are filtered on isperiod and asstact. Paid bills are filtered
        // on payee and get no isperiod condition.
        if (!"ap_paidbill".equals(entityKey)) {
            filters.add(new QFilter("isperiod", "=", Boolean.TRUE));
            if (!ObjectUtils.isEmpty(customers)) {
                filters.add(new QFilter("asstact", "in", ArApHelper.getPks(customers)));
            } else {
                filters.add(new QFilter("asstact", "=", asstactPk));
            }
        } else {
            // 付款单
            if (!ObjectUtils.isEmpty(customers)) {
                filters.add(new QFilter("payee", "in", ArApHelper.getPks(customers)));
            } else {
                filters.add(new QFilter("payee", "=", asstactPk));
            }
        }

        lfp.setQFilters(filters);
        lsp.setListFilterParameter(lfp);
        // The quick-filter columns are derived from the same filters list, so they show the
        // organization, currency and asstact chosen here.
        Map<String, Object> customParams = new HashMap<String, Object>(16);
        customParams.put("commonfiltercolumns",
            FilterColumnHelper.toMap(setCommonFilterSetting(entityKey, filters, asstacttype, asstactPk)));
        Map<String, Boolean> summarySettingInfo = new HashMap<String, Boolean>(16);
        summarySettingInfo.put("pricetaxtotal", Boolean.TRUE);
        customParams.put("summarysetting", summarySettingInfo);
        customParams.put("isopenbyhyperlink", Boolean.TRUE);
        // 创建期初应付单的参数
        customParams.put("isPeriod", "true");
        lsp.setCustomParams(customParams);
        // Only business and finance bills get a custom caption; the paid bill list keeps its
        // default caption.
        if ("ap_busbill".equals(entityKey)) {
            lsp.setCaption(ResManager.loadKDString("期初暂估应付单", "ApInitEdit_1", "fi-ap-formplugin"));
        } else if ("ap_finapbill".equals(entityKey)) {
            lsp.setCaption(ResManager.loadKDString("期初财务应付单", "ApInitEdit_2", "fi-ap-formplugin"));
        }
        // The list opens with the same target key, show type and app id as this form. The
        // permission check above has already run before setHasRight.
        ShowType showType = (ShowType) this.getView().getFormShowParameter().getFormConfig().getShowType();
        lsp.getOpenStyle().setTargetKey(this.getView().getFormShowParameter().getOpenStyle().getTargetKey());
        lsp.getOpenStyle().setShowType(showType);
        lsp.setAppId(this.getView().getFormShowParameter().getAppId());
        lsp.setHasRight(true);
        this.getView().showForm(lsp);
    }

    /**
     * Only org, currency and billstatus filters become common filter columns, and entries the
     * helper returns as null are skipped. From hyperLinkClick's filter list this yields the org
     * and currency entries only. A single-item asstact or payee column is added after them.
     */
    private List<FilterColumnSetting> setCommonFilterSetting(String entityKey, List<QFilter> filters,
        String asstacttype, Object asstactPk) {
        List<FilterColumnSetting> filterInfos = new ArrayList();
        for (QFilter filter : filters) {
            String property = filter.getProperty();
            if ("org".equals(property) || "currency".equals(property) || "billstatus".equals(property)) {
                FilterColumnSetting filterInfo = FilterColumnHelper.createCommonFilterSetting(filter, entityKey);
                if (filterInfo != null) {
                    if ("org".equals(property)) {
                        filterInfo.setCaption(ResManager.loadKDString("组织", "ApInitEdit_3", "fi-ap-formplugin"));
                    }
                    filterInfos.add(filterInfo);
                }
            }
        }

        // 添加往来户的快速过滤
        FilterColumnSetting asstactFilterInfo = new FilterColumnSetting("ap_paidbill".equals(entityKey) ? "payee" : "asstact",
            ResManager.loadKDString("往来户", "ApInitEdit_4", "fi-ap-formplugin"));
        // The key is turned into its string form for both the combo value and the default; for
        // example, key 1001 gives "1001".
        String defaultAsstactValue = String.valueOf(asstactPk);
        DynamicObject asstact =
            BusinessDataServiceHelper.loadSingleFromCache(asstactPk, asstacttype, "name");
        // Throws if the asstact record cannot be loaded for the given type, which stops the list
        // from opening.
        if (asstact == null) {
            throw new KDBizException(String.format(
                ResManager.loadKDString(
                    "往来户数据丢失，id=%1$s，往来户类型=%2$s", "ApInitEdit_5", "fi-ap-formplugin"),
                defaultAsstactValue, asstacttype));
        }
        asstactFilterInfo.addComboItem(asstact.getString("name"), defaultAsstactValue);
        asstactFilterInfo.setDefaultValue(defaultAsstactValue);
        filterInfos.add(asstactFilterInfo);
        return filterInfos;
    }

    /**
     * 单据条跳转到业务单据列表
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // bill and title stay empty until a bill button matches, and every other key returns
        // before the list is built.
        String bill = "";
        String title = "";
        // 往单据列表传过滤参数
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Each of the three bill buttons first checks permission for the organization and that
        // bill entity. On failure it shows the same message format as hyperLinkClick and stops.
        if (StringUtils.equals("bar_ap_busbill", evt.getItemKey())) {
            if (!BaseDataHelper.checkCurrentUserPermission(org.getLong("id"), "ap_busbill", "47150e89000000ac")) {
                String entityName =
                    MetadataServiceHelper.getDataEntityType("ap_busbill").getDisplayName().getLocaleValue();
                String message = String.format(
                    ResManager.loadKDString("您没有%1$s%2$s的查看权限！", "ApInitEdit_0", "fi-ap-formplugin"),
                    org.getLocaleString("name").getLocaleValue(), entityName);
                this.getView().showErrorNotification(message);
                return;
            }

            bill = "ap_busbill";
            title = ResManager.loadKDString("期初暂估应付单", "ApInitEdit_1", "fi-ap-formplugin");
        } else if (StringUtils.equals("bar_ap_finapbill", evt.getItemKey())) {
            if (!BaseDataHelper.checkCurrentUserPermission(org.getLong("id"), "ap_finapbill", "47150e89000000ac")) {
                String entityName =
                    MetadataServiceHelper.getDataEntityType("ap_finapbill").getDisplayName().getLocaleValue();
                String message = String.format(
                    ResManager.loadKDString("您没有%1$s%2$s的查看权限！", "ApInitEdit_0", "fi-ap-formplugin"),
                    org.getLocaleString("name").getLocaleValue(), entityName);
                this.getView().showErrorNotification(message);
                return;
            }

            bill = "ap_finapbill";
            title = ResManager.loadKDString("期初财务应付单", "ApInitEdit_2", "fi-ap-formplugin");
        } else if (StringUtils.equals("bar_ap_paidbill", evt.getItemKey())) {
            if (!BaseDataHelper.checkCurrentUserPermission(org.getLong("id"), "ap_paidbill", "47150e89000000ac")) {
                String entityName =
                    MetadataServiceHelper.getDataEntityType("ap_paidbill").getDisplayName().getLocaleValue();
                String message = String.format(
                    ResManager.loadKDString("您没有%1$s%2$s的查看权限！", "ApInitEdit_0", "fi-ap-formplugin"),
                    org.getLocaleString("name").getLocaleValue(), entityName);
                this.getView().showErrorNotification(message);
                return;
            }

            bill = "ap_paidbill";
            title = ResManager.loadKDString("期初预付单", "ApInitEdit_7", "fi-ap-formplugin");
        } else if (StringUtils.equals("bar_ap_adjexchbill", evt.getItemKey())) {
            // The exchange adjustment button opens its list without a permission check.
            bill = "ap_adjustexch";
            title = ResManager.loadKDString("期初调汇", "ApInitEdit_8", "fi-ap-formplugin");
        } else if (StringUtils.equals("antiinit_btn", evt.getItemKey())) {
            // When the organization participates in exchange adjustment, anti-close-init waits for
            // the user's answer in confirmCallBack; otherwise it runs at once. In either case no
            // list is opened.
            if (this.participateInAdjExch(org.getLong("id"))) {
                this.getView().showConfirm(ResManager.loadKDString("反结束初始化会自动删除已调汇的期初调汇单，是否继续？", "ApInitList_9", "fi-ap-formplugin"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(adjExchCallBack));
            } else {
                this.getView().invokeOperation("anticloseinit");
            }
            return;
        } else {
            return;
        }
        ListShowParameter lsp = new ListShowParameter();
        Map<String, Object> customParams = new HashMap<>(16);
        lsp.setBillFormId(bill);
        // Lists opened from the toolbar always use a new main tab, unlike hyperlink lists, which
        // reuse this form's show type.
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setCaption(title);

        // 追加自定义参数
        // 创建期初应付单的参数
        customParams.put("isPeriod", "true");
        customParams.put("dateFilter", Boolean.TRUE);
        customParams.put("bizSystem", "AP");
        // initOrg is passed only when the header organization is not empty.
        if (!ObjectUtils.isEmpty(org)) {
            customParams.put("initOrg", org.getPkValue());
        }
        lsp.setCustomParams(customParams);
        this.getView().showForm(lsp);
    }

    /**
     * 确认取消后回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackID = e.getCallBackId();
        // The anti-close-init operation runs only when the callback id matches and the result
        // equals Yes; any other answer leaves the form unchanged.
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        if (Objects.equals(callBackID, adjExchCallBack) && isOK) {
            this.getView().invokeOperation("anticloseinit");
        }
    }

    /**
     * 创建往来户分录插入数据结构
     */
    private TableValueSetter getEntryGridSetter() {
        // Adds one column per field editor of the entry grid, in the grid's own order, each
        // starting with no values; calcAsstactDetail fills the rows positionally.
        TableValueSetter vs = new TableValueSetter();
        EntryGrid mainGrid = this.getControl("entryentity");
        List<FieldEdit> fieldEdits = mainGrid.getFieldEdits();
        for (FieldEdit field : fieldEdits) {
            vs.addField(field.getKey(), new Object[0]);
        }
        return vs;
    }

    /**
     * 判断是否参与调汇
     */
    private Boolean participateInAdjExch(Long orgId) {
        // Asks the exchange adjustment service, created for "ap", whether the organization
        // participates; itemClick unboxes the result directly.
        AdjExchService adjExchService = new AdjExchService("ap");
        return adjExchService.getIsParticipateInAdjExch(orgId);
    }
}
