/*
 * Customizes the list of financial payable bills for both the ordinary list and the opening-period
 * list. A page-cache flag written when the list opens decides which buttons, filter columns, list
 * columns and query filters apply. Toolbar clicks in itemClick load the selected bills, check
 * them, and then open a child form or start an operation; beforeDoOperation adds more checks and
 * can cancel, and afterDoOperation reacts to results. Multi-step flows are chained through
 * callbacks: a write-off may pass through an operation confirm form, a transfer-payment confirm
 * and a retention-money confirm before writeoff runs, and values from the total adjustment form
 * are fed into billmodify in closedCallBack. An ignoreCheck page-cache flag, set when the user
 * accepts an operation check warning, makes the next beforeDoOperation skip that check once.
 */
package kd.fi.ap.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.PushAndSave;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.botp.Push;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.helper.BillmodifyVerify;
import kd.fi.ap.helper.FinApBillHelper;
import kd.fi.ap.helper.FinapPremHelper;
import kd.fi.ap.helper.ViewsettleHelper;
import kd.fi.ap.helper.ViewverHelper;
import kd.fi.ap.helper.WriteoffVerify;
import kd.fi.ap.vo.CheckResult;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.helper.ArApOperateCheckHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.OperationConfirmHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.helper.TaxHelper;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.service.writeoff.WriteOffHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.OperationUtils;

/**
 * 应付单、期初应付单动态表单列表插件
 */
public class FinApBillList extends ApCoreBillList {

    /**
     * Shared logger; in this class it only records a failed purchasing-side configuration query in
     * filterContainerInit.
     */
    private static Log log = LogFactory.getLog(FinApBillList.class);
    /**
     * Callback id of the confirm shown before unaudit when written-off bills are selected;
     * confirmCallBack runs unaudit when it returns OK.
     */
    private static final String unauditCallBack = "unauditCallBack";
    /**
     * Callback id of the last confirm in the write-off chain, shown when retention money was
     * already pushed; confirmCallBack runs writeoff on OK.
     */
    private static final String writeoffCallBack = "writeoff";

    /**
     * Toolbar item key of the unaudit button, compared with the clicked key in itemClick.
     */
    private static final String btnUnaudit = "tblunaudit";

    /**
     * 记录是否期初，并据此控制按钮可见性
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent runs first. The opening-period flag is then written to the page cache, and
        // isPeriod reads it in the later filter, column and bill-form events.
        super.afterCreateNewData(e);
        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
        // The default is "false", so isPeriod always finds a value. Any non-null isPeriod custom
        // parameter, whatever its value, switches to the opening-period mode; a parameter of
        // "false" still gives true.
        getPageCache().put("isPeriod", "false");
        if (param.getCustomParam("isPeriod")!=null) {
            getPageCache().put("isPeriod", "true");
            // In the opening-period list these check, adjust, track, print, settle, image,
            // write-off, voucher, purchase-invoice and freeze items are hidden.
            this.getView().setVisible(Boolean.FALSE,new String[]{"tblcheck","tbladjust","tbltrack","tblprint","tblsettle",
                    "tblimagereview","iswrittenoff","hadwrittenoff","tblgeneratevoucher","tblgotopurinvoice","bar_freeze","bar_unfreeze"});
        } else {
            // In the normal list the purchase-invoice jump button starts hidden;
            // filterContainerInit shows it only when the purchasing service reports the matching
            // configuration.
            this.getView().setVisible(Boolean.FALSE,new String[]{"tblgotopurinvoice"});
        }
        String apAssign = (String) this.getView().getFormShowParameter().getCustomParam("apassign");
        // Only the exact string "true" shows the invoice-status reminder, which stays for 10000 ms
        // (10 seconds).
        if ("true".equals(apAssign)) {
            this.getView().showTipNotification(ResManager.loadKDString("请关注所选发票的发票状态是否为最新状态，避免造成发票状态异常但仍能指定应付的情况。", "FinApBillList_10", "fi-ap-formplugin"), Integer.valueOf(10000));
        }
    }

    /**
     * 初始化过滤容器
     *
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // The opening-period list drops the settlement, verification and freeze status filters
        // from the common filter columns.
        if (isPeriod()){
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            // Iterates from the end so that removing an index does not shift the columns still to
            // be visited.
            for (int i = commonFilterColumns.size() - 1; i >= 0; i--) {
                FilterColumn column = commonFilterColumns.get(i);
                if ("settlestatus".equals(column.getFieldName()) || "verifystatus".equals(column.getFieldName())
                        || "freezestate".equals(column.getFieldName())) {
                    commonFilterColumns.remove(i);
                }
            }
        } else {
            // 采购端启用相应配置时显示跳转采购发票按钮
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    // Remote call into the purchasing service; its result is cast straight to
                    // boolean.
                    boolean isCQConfig = (boolean) DispatchServiceHelper.invokeBizService("scm", "pur",
                            "IBillGenericService", "isCQConfig", new Object[0]);
                    if (isCQConfig) {
                        this.getView().setVisible(Boolean.TRUE, new String[]{"tblgotopurinvoice"});
                    }
                } catch (Exception e) {
                    log.info(e.getMessage());
                }
            }
        }

        /*
         * 根据传入的初始组织设置组织过滤的默认值
         */
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object initOrg = formShowParameter.getCustomParam("initOrg");
        // Without an initOrg custom parameter the org filter keeps its configured default.
        if (ObjectUtils.isEmpty(initOrg)) {
            return;
        }
        // Finds the common filter on org.id, sets its default to the passed org id as a string,
        // and stops at the first match.
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn fieldName : commonFilterColumns) {
            // The cast assumes every common filter column is a CommonFilterColumn.
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) fieldName;
            if (commonFilterColumn.getFieldName().equals("org.id")) {
                commonFilterColumn.setDefaultValue(initOrg.toString());
                break;
            }
        }
    }

    /**
     * 点击单据跳转详情页
     *
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only delegates to the parent.
        super.billListHyperLinkClick(args);
    }

    /**
     * 设置列表过滤条件及排序
     *
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // The order is set after the parent has added its filters. Sorting by bizdate descending
        // and then id descending keeps rows that share a date in a fixed order.
        super.setFilter(e);
        // 默认按单据日期倒序、id倒序
        e.setOrderBy("bizdate desc,id desc");

        // The opening-period list adds isperiod = true so that only opening bills appear; the
        // normal list adds no isperiod filter here.
        if (isPeriod()){
            List<QFilter> qFilters = e.getQFilters();
            QFilter q = new QFilter("isperiod", "=",  Boolean.TRUE);
            qFilters.add(q);
        }
        // 传入checkKey时隐藏过滤容器，只保留单据编号过滤
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        Object checkKey = listShowParameter.getCustomParam("checkKey");
        // A checkKey narrows the list to a bill-number lookup: the filter container is hidden, the
        // main org filter is cleared, and each QFilter whose property is not billno is removed.
        // For example, filters on org and billno leave only billno.
        if (!EmptyUtils.isEmpty(checkKey)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"filtercontainerap"});
            List<QFilter> qFilters = e.getQFilters();
            e.setMainOrgQFilter(null);
            qFilters.removeIf(filter -> !"billno".equals(filter.getProperty()));
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        ListView listView = (ListView) e.getSource();
        String entityTypeId = listView.getEntityTypeId();
        BillShowParameter parameter = e.getParameter();
        OperationStatus opStatus = parameter.getStatus();
        boolean isPeriod;
        // A new bill takes the list's own mode. An existing bill reads isperiod from the database
        // by its pk, so it shows its real mode from either list.
        if(OperationStatus.ADDNEW.equals(opStatus)){
            isPeriod = this.isPeriod();
        } else {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(parameter.getPkId(), entityTypeId, "isperiod");
            isPeriod = bill.getBoolean("isperiod");
        }
        // The flag is passed to the bill form as a custom parameter, and opening bills also get
        // the opening-period caption.
        parameter.setCustomParam("isPeriod", isPeriod);
        if(isPeriod) {
            parameter.setCaption(ResManager.loadKDString("期初财务应付单", "FinApBillList_0", "fi-ap-formplugin"));
        }
    }

    /**
     * 单据列表按钮点击事件
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The selected rows and their primary keys are read once and shared by all button branches
        // below.
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] pks = selectedRows.getPrimaryKeyValues();

        // Header-level adjustment buttons need exactly one selected bill; the clicked key itself
        // becomes the adjusttype sent to the total adjustment form.
        if ("buckle".equals(key) || "rebate".equals(key) || "adjustinv".equals(key) || "overdue".equals(key)) {
            if (pks.length != 1) {
                String message = String.format(ResManager.loadKDString("请选择一条记录进行调整！", "FinApBillList_42",
                        "fi-ap-formplugin"));
                this.getView().showTipNotification(message);
            } else {
                // 借贷项调整按钮校验单据状态必须是审核态
                DynamicObject[] datas = BusinessDataServiceHelper.load("ap_finapbill",
                        "billstatus,currency,org,id,detailentry.material",
                        new QFilter[] {new QFilter("id", "in", pks)});
                // The bill is loaded with status, currency, org and detail materials. Only status
                // C passes, which the message calls audited.
                DynamicObject bill = datas[0];
                String billStatus = bill.getString("billstatus");
                if (!"C".equals(billStatus)) {
                    String message = String.format(ResManager.loadKDString("只有审核态单据允许进行调整，请确认单据状态。",
                            "FinApBillList_70", "fi-ap-formplugin"));
                    this.getView().showErrorNotification(message);
                    return;
                }
                // 借贷项调整按钮校验人员是否有借贷项调整权限
                Long orgId = (Long)bill.get("org.id");
                // Checks whether the current user holds the given permission item on the payable
                // bill in the bill's own org before any form opens.
                if (!BaseDataHelper.checkCurrentUserPermission(orgId, "ap", "ap_finapbill", "0A3J+YT5CUD4")) {
                    String message = String.format(ResManager.loadKDString("无“财务应付单”的“借贷项调整”权限，请联系管理员。",
                            "FinApBillList_54", "fi-ap-formplugin"));
                    this.getView().showErrorNotification(message);
                    return;
                }

                // 选择了总调按钮校验单据分录中农产品和非农产品不能同时存在时，不允许总额调整功能
                DynamicObjectCollection detailentry = bill.getDynamicObjectCollection("detailentry");
                // The farm-product check runs only when the first detail row has a material. The
                // farmproducts flags of all rows are collected into a set, so a size of 2 means
                // both values occur; rows true, false, true give {true, false} and the adjustment
                // is refused.
                Object firstMaterial = detailentry.get(0).get("material");
                if (firstMaterial != null) {
                    Set<Boolean> farmproductsSet = detailentry.stream().map(v -> v.getBoolean("material.farmproducts"))
                            .collect(Collectors.toSet());
                    if (farmproductsSet.size() > 1) {
                        String message = String.format(ResManager.loadKDString("农产品和非农产品同时存在时，不允许总额调整。",
                                "FinApBillList_56","fi-ap-formplugin"));
                        this.getView().showErrorNotification(message);
                        return;
                    }
                }
                // All checks passed. This opens the modal total adjustment form, whose result
                // returns in closedCallBack under ap_totaladjust.
                adiustShowForm(key, bill);
            }
        }

        // Entry-level adjustment buttons skip the adjustment form and invoke billmodify directly;
        // beforeDoOperation then verifies the bill with BillmodifyVerify.
        if ("buckleentry".equals(key) || "rebateentry".equals(key)
                || "adjustinventry".equals(key) || "overdueentry".equals(key)) {
            if (pks.length != 1) {
                String message = String.format(ResManager.loadKDString("请选择一条记录进行调整！", "FinApBillList_55",
                        "fi-ap-formplugin"));
                this.getView().showTipNotification(message);
            } else {
                // 借贷项调整按钮校验单据状态必须是审核态
                DynamicObject[] datas = BusinessDataServiceHelper.load("ap_finapbill", "billstatus",
                        new QFilter[] {new QFilter("id", "in", pks)});
                DynamicObject bill = datas[0];
                String billStatus = bill.getString("billstatus");
                if (!"C".equals(billStatus)) {
                    String message = String.format(ResManager.loadKDString("只有审核态单据允许进行调整，请确认单据状态。",
                            "FinApBillList_70", "fi-ap-formplugin"));
                    this.getView().showErrorNotification(message);
                    return;
                }
                OperateOption option = OperateOption.create();
                // The adjust type is the key without "entry", so "rebateentry" becomes "rebate",
                // the value the header button uses.
                option.setVariableValue("adjusttype", key.replace("entry", ""));
                this.getView().invokeOperation("billmodify", option);
            }
        }

        // 如果选中行数为0/即没有数据时，不走服务端代码逻辑
        if (!key.equals("tblrefresh") && !key.equals("tblgotopurinvoice") && !key.equals("tblnew1")
                && !key.equals("exportbylist") && selectedRows.size() == 0) {
            if ("handsettle".equals(key)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择往来类型、往来户、结算币别相同，未锁定金额不全部为0并且未完全结算的数据！",
                        "FinApBillList_42", "fi-ap-formplugin"), 18000);
                return;
            }
            this.getView().showTipNotification(ResManager
                    .loadKDString("请选择至少一条数据！", "FinArBillList_71", "fi-ap-formplugin"));
            return;
        }

        if ("viewsettle".equals(key)) {
            // 查看结算记录
            ViewsettleHelper.itemClick(evt, this.getModel(), this.getView(), true);
        } else if ("viewver".equals(key)) {
            // 查看核销记录
            ViewverHelper.itemClick(evt, this.getModel(), this.getView(), true);
        } else if (Objects.equals(key, btnUnaudit)) {
            // 反审核前确认是否有无先款后票的冲销单据，有则提示会删除冲销单
            if (containWriteOffNoPremium(selectedRows.getPrimaryKeyValues())) {
                // The confirm appears only when containWriteOffNoPremium finds a matching bill;
                // otherwise unaudit runs at once.
                this.getView().showConfirm(ResManager.loadKDString("选中的单据中包含冲销单据，反审核时会删除冲销单据，是否继续？",
                        "FinApBillList_9", "fi-ap-formplugin"), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(unauditCallBack));
            } else {
                this.getView().invokeOperation("unaudit");
            }
        } else if (Objects.equals(key, "tblwriteoff")) {
            // 按组织的“已付款不能冲销”参数，校验存在应付付款结算的单据
            DynamicObject[] datas = BusinessDataServiceHelper.load("ap_finapbill", "id,billno,org,billtypeid,e_prepaid",
                    new QFilter[] {new QFilter("id", "in", pks)});
            // Collects the org of each selected bill and reads parameter ap_034 for all orgs in
            // one batch. Only bills whose org has the parameter set are checked for payment
            // settlement records.
            List<String> billnos = new ArrayList<>(8);
            List<Long> orgList = new ArrayList<>(8);
            for (DynamicObject data : datas) {
                Long orgPk = (Long) data.getDynamicObject("org").getPkValue();
                orgList.add(orgPk);
            }
            Map<Long, Object> cantBeWrittenoffMap =
                    SystemParameterHelper.batchGetAppParameter(false, orgList, "ap_034");
            for (DynamicObject data : datas) {
                Long orgPk = (Long) data.getDynamicObject("org").getPkValue();
                // The parameter value for the bill's org is cast to boolean.
                if ((boolean) cantBeWrittenoffMap.get(orgPk)) {
                    billnos.add(data.getString("billno"));
                }
            }
            // Looks up settle records for those bill numbers whose settlement relation is
            // appaysettle.
            QFilter qfilter = new QFilter("billno", "in", billnos);
            qfilter.and("settlerelation", "=", "appaysettle");
            boolean cancelWrittenoff = false;
            Set<String> billNoSet = new HashSet<>();
            DynamicObjectCollection settleRecords = QueryServiceHelper.query("ap_settlerecord", "billno,settlerelation",
                    qfilter.toArray());
            // billNoSet limits the tip to one per bill number even when a bill has several settle
            // records. Any hit sets cancelWrittenoff, so the write-off stops after all tips are
            // shown.
            for (DynamicObject settleRecond : settleRecords) {
                if (billNoSet.contains(settleRecond.getString("billno"))) {
                    continue;
                }
                this.getView()
                        .showTipNotification(
                            ResManager.loadKDString(
                                    "%s存在应付付款结算，不允许冲销，如需冲销请关闭配置工具-系统参数-应付-已付款不能冲销参数。",
                                    "FinApBillList_57", "fi-ap-formplugin", settleRecond.getString("billno")));
                billNoSet.add(settleRecond.getString("billno"));
                cancelWrittenoff = true;
            }
            if (cancelWrittenoff) {
                return;
            }
            // 冲销校验
            CheckResult result = WriteoffVerify.check(pks);
            if (!result.isIspass()) {
                this.getView().showErrorNotification(result.getMessage());
                return;
            }

            // 查看单据是否"转付业务" 不为"转付业务" 直接调起冲销功能
            // 为"转付业务" 弹窗显示"转付业务的财务应付单，冲销操作不可逆，是否继续？"
            // 取消: 不做处理; 点击"确定": 调起冲销功能
            boolean isTanspay = WriteOffHelper.containProperty(selectedRows, "ap_finapbill", "istanspay");
            // Gathers the conditions that need a warning: bills settled against other bills,
            // invoices to be released, retention money already pushed, and downstream other
            // receivables. isTanspay is computed first but used only when none of these apply.
            Map<String, Set<String>> settleBillNumberMap = WriteOffHelper.getSettleBillNumberMap(pks);
            boolean isWarn = FinApBillHelper.getUsedInvBillnos(pks);
            // 选中的单据是否已转出质保金
            boolean isPushPrem = FinapPremHelper.isPushPremiumBill(pks);
            boolean isPushOtherFinAr = FinApBillHelper.isPushOtherFinAr(datas);
            // Any warning opens the operation confirm form instead of a message box. Its closing
            // is handled in closedCallBack under operationConfirm, which then repeats the
            // transfer-payment check.
            if (isPushPrem || isWarn || settleBillNumberMap.size() > 0 || isPushOtherFinAr) {
                StringBuilder title = new StringBuilder();
                String title1 = "";
                // i numbers the warnings in the order they are added, so after the block it is one
                // more than the number of warnings.
                int i = 1;
                if (isPushPrem) {
                    String warnPrem = ResManager.loadKDString(
                            "%s. 因所选单据已转出质保金，冲销操作会同时冲销质保金。",
                            "FinApBillEdit_12", "fi-ap-formplugin", i );
                    title.append(warnPrem);
                    ++i;
                }
                if (isWarn) {
                    String warnMsg =
                            ResManager.loadKDString("%s. 因存在发票状态正常或为空的发票，冲销会自动释放这些发票。"
                                    , "FinApBillEdit_43",
                                    "fi-ap-formplugin",
                                    i);
                    title.append('\n').append(warnMsg);
                    ++i;
                }
                if (settleBillNumberMap.size() > 0) {
                    String warnTitle = ResManager.loadKDString(
                            "%s. 因所选单据与以下单据进行过结算，冲销会释放双方的可结算额度，且重新入账系统不会对其自动结算",
                            "FinApBillEdit_34", "fi-ap-formplugin", i);
                    title1 = ResManager.loadKDString("请务必关注被释放的单据，并及时对重新入账的应付单进行结算，避免重复支付。",
                            "FinApBillEdit_35", "fi-ap-formplugin");
                    title.append('\n').append(warnTitle);
                    ++i;
                }
                if (isPushOtherFinAr) {
                    String warnTitle = ResManager.loadKDString(
                            "%s. 下游已存在其他应收，应付冲销不会同步冲销应收，请手工处理下游单据。",
                            "FinApBillEdit_45", "fi-ap-formplugin", i);
                    title.append('\n').append(warnTitle);
                    ++i;
                }
                String warn = title.toString();
                // With exactly one warning, i is 2 and the "1." prefix is removed, so "1. text"
                // becomes " text".
                if (i == 2) {
                    warn = warn.replace("1.", "");
                }
                // The settled bill numbers become the detail lines of the confirm form. title1
                // holds the extra reminder only when settlement warnings exist.
                List<String> msgs = WriteOffHelper.getOperationConfirmMessage(settleBillNumberMap, false);
                OperationConfirmHelper operationConfirmHelper = new OperationConfirmHelper(this.getView(), this);
                String warnTitle = ResManager.loadKDString("确认要冲销?", "FinApBillList_33", "fi-ap-formplugin");
                operationConfirmHelper.openOperationConfirm(warn, title1, warnTitle, msgs, false);
            } else {
                // Without warnings, transfer-payment bills still need an explicit OK. Callback id
                // checkIsPushPremiumBill leads to the retention check in confirmCallBack.
                if (isTanspay) {
                    this.getView().showConfirm(ResManager.loadKDString("转付业务的财务应付单，冲销操作不可逆，是否继续？",
                            "FinApBillList_65", "fi-ap-formplugin"), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("checkIsPushPremiumBill"));
                } else {
                    this.getView().invokeOperation("writeoff");
                }
            }
        } else if ("handsettle".equals(key)) {
            // 选中的单据中结算组织不同不允许进行手工结算操作
            // 来往户、结算币别相同且未锁定金额不全部为0且未结算完为准
            DynamicObject[] datas = BusinessDataServiceHelper.load("ap_finapbill",
                    "id,org,asstact,currency,asstacttype,settlestatus,billstatus,unlockamt",
                    new QFilter[] {new QFilter("id", "in", pks)});
            // The first pass counts submitted (B) and audited (C) bills and collects
            // settlement-org master ids. Bills in any other status count in neither.
            int submitCount = 0;
            int auditCount = 0;
            Set<Long> orgPks = new HashSet<>(64);
            for (DynamicObject data : datas) {
                orgPks.add(data.getLong("org.masterid"));
                String billStatus = data.getString("billstatus");
                if ("B".equals(billStatus)) {
                    submitCount++;
                } else if ("C".equals(billStatus)) {
                    auditCount++;
                }
            }
            // Manual settlement works on one settlement org, so more than one distinct org stops
            // here.
            if (orgPks.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择相同结算组织下的数据进行手工结算。",
                        "FinApBillList_50", "fi-ap-formplugin"));
                return;
            }
            // Parameter ap_016 of that org decides whether submitted bills may be settled. When
            // true, every bill must be B or C but not a mix; two B and one C is refused. When
            // false, every bill must be C.
            boolean submitSettle =
                    SystemParameterHelper.getAPBooleanParam(orgPks.iterator().next(), "ap_016");
            if (submitSettle) {
                // 提交结算【提交态和审核态都可以被选中进行手工结算】
                if ((submitCount + auditCount) < datas.length) {
                    this.getView().showTipNotification(ResManager.loadKDString("只有已提交或已审核态的单据允许进行手工结算。",
                            "FinApBillList_48", "fi-ap-formplugin"));
                    return;
                }
                if (submitCount > 0 && auditCount > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选单据状态必须相同才允许进行手工结算。",
                            "FinApBillList_51", "fi-ap-formplugin"));
                    return;
                }
            } else {
                // 审核自动结算【提交态管控不能被选中】
                if (auditCount < datas.length) {
                    this.getView().showTipNotification(ResManager.loadKDString("只有已审核态的单据允许进行手工结算。",
                            "FinApBillList_49", "fi-ap-formplugin"));
                    return;
                }
            }
            Set<Long> asstactPks = new HashSet<>(64);
            Set<Long> currencyPks = new HashSet<>(64);
            List<String> selectPks = new ArrayList<>(64);
            // The second pass collects counterpart and currency master ids and sums unlockamt over
            // each bill's detail entries. A bill qualifies only if it is not settled and its sum
            // is non-zero; entries 100 and -100 sum to 0, so that bill is left out.
            for (DynamicObject data : datas) {
                BigDecimal unlockamtTotal = BigDecimal.ZERO;
                asstactPks.add(data.getLong("asstact.masterid"));
                currencyPks.add(data.getLong("currency.masterid"));
                DynamicObjectCollection dynamicObjectCollection = data.getDynamicObjectCollection("detailentry");
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    unlockamtTotal = unlockamtTotal.add(dynamicObject.getBigDecimal("unlockamt"));
                }
                // 未完全结算且未锁定金额不为0的单据才参与手工结算
                if (!"settled".equals(data.getString("settlestatus"))
                        && BigDecimal.ZERO.compareTo(unlockamtTotal) != 0) {
                    selectPks.add(data.getString("id"));
                }
            }

            // Differing counterparts or currencies refuse the whole selection, even when the
            // differing bills were left out above.
            if (asstactPks.size() > 1 || currencyPks.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择往来类型、往来户、结算币别相同，未锁定金额不全部为0并且未完全结算的数据！",
                        "FinApBillList_42", "fi-ap-formplugin"), 18000);
                return;
            }

            // If no bill qualifies, the else branch shows the same selection-rule tip.
            if (selectPks.size() > 0) {
                // 权限校验：是否有手工结算权限
                DynamicObject org = (DynamicObject) datas[0].get("org");
                // Checks permission on the manual settle form for the single settlement org; the
                // error message names the first bill's org.
                if (!BaseDataHelper.checkCurrentUserPermission(orgPks.iterator().next(), "ap", "ap_handsettle", "47150e89000000ac")) {
                    String message = ResManager.loadKDString("您没有%s应付手工结算的查看权限！", "FinApBillList_1", "fi-ap-formplugin",
                            org.getLocaleString("name").getLocaleValue());
                    this.getView().showErrorNotification(message);
                    return;
                }

                // 自动打开手工结算界面
                FormShowParameter formShowParameter = new FormShowParameter();
                Map<String, Object> customParams = new HashMap<>();
                formShowParameter.setFormId("ap_handsettle");
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setCaption(ResManager.loadKDString("手工结算", "ApManualSettlePlugin_1", "fi-ap-formplugin"));
                customParams.put("finapbills", selectPks);
                formShowParameter.setCustomParams(customParams);
                customParams.put("submitsettle", submitSettle);
                customParams.put("billstatus", datas[0].getString("billstatus"));
                this.getView().showForm(formShowParameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择往来类型、往来户、结算币别相同，未锁定金额不全部为0并且未完全结算的数据！",
                        "FinApBillList_42", "fi-ap-formplugin"), 18000);
            }
        }

        // This branch runs even with no selection, because tblgotopurinvoice is excluded from the
        // selection check. Permission is checked against the user's current org, not a bill's org.
        if ("tblgotopurinvoice".equals(key)) {
            Long orgId = RequestContext.get().getOrgId();
            // 判断用户是否有财务应付单的新增权限
            if (!BaseDataHelper.checkCurrentUserPermission(orgId, "ap", "ap_finapbill", "47156aff000000ac")) {
                String message = String.format(ResManager.loadKDString("您没有新增权限！", "FinApBillList_41",
                        "fi-ap-formplugin"));
                this.getView().showErrorNotification(message);
                return;
            }
            // 在新页签中打开采购发票列表
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("pur_invoice");
            parameter.setFormId("bos_list");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        }
    }

    /**
     * 校验所选的记录中是否包含有无先款后票的冲销单据
     *
     * @param selectedRowIds 已选记录集主键
     * @return
     */
    private boolean containWriteOffNoPremium(Object[] selectedRowIds) {
        // Returns true when any selected bill is written off and its payment property number is
        // not 2011. It uses one exists query and loads no rows.
        QFilter filter = new QFilter("id", "in", selectedRowIds).and(
                new QFilter("iswrittenoff", "=", Boolean.TRUE)).and(
                        new QFilter("payproperty.number", "!=", "2011"));
        return QueryServiceHelper.exists("ap_finapbill", new QFilter[] {filter});
    }

    /**
     * 拦截操作
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // confirmCallBack sets ignoreCheck when the user accepts the operation check warning. The
        // flag skips operateCheck for the next operation only and is cleared here; otherwise
        // operateCheck runs with its control code and may cancel.
        String ignoreCheck = getPageCache().get("ignoreCheck");
        if (Objects.equals("true", ignoreCheck)) {
            // 移除标记
            getPageCache().put("ignoreCheck", null);
        } else {
            ArApOperateCheckHelper.operateCheck(getView(), args, "SZJK-PRE-0057");
        }

        AbstractOperate op = (AbstractOperate) args.getSource();
        // Push-type operations call the customized execution control with the set of selected bill
        // ids.
        if ((op instanceof Push) || (op instanceof PushAndSave)) {
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            Set<Object> billIds = Arrays.stream(primaryKeyValues).collect(Collectors.toSet());
            ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0018", null, billIds);
        }

        // The key and the selected pks are read here for the checks below.
        String key = op.getOperateKey();
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] pks = selectedRows.getPrimaryKeyValues();
        // 校验选中的应付单往来户对应的供应商不能是暂缓付款状态。
        if ("pushpayapply".equals(key) || "push".equals(key)) {
            DynamicObject[] bills = BusinessDataServiceHelper.load(billList.getEntityType().getName(),
                    "billno,asstact,asstacttype",
                    new QFilter[] {new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
            checkPayhold(key, args, bills);
        }

        // Month-end liquidation over several bills compares each bill's settlement org,
        // counterpart master id, currency and exchange-rate table with the first bill. The first
        // difference shows its message and cancels; a single selected bill skips these checks.
        if (pks.length > 1 && "liquidate".equals(key)) {
            // 校验所选应付单是否为同结算组织、同往来户、同结算币别、同汇率表
            DynamicObject[] bills = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(),
                    billList.getEntityType());
            // Cancels as well when no bills are loaded for the selected keys.
            if (bills.length < 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择一条记录进行月末清理！", "FinApBillList_38", "fi-ap-formplugin"));
                args.setCancel(true);
                return;
            }
            long orgId = bills[0].getLong("org.id");
            long asstactId = bills[0].getLong("asstact.masterid");
            long currencyId = bills[0].getLong("currency.id");
            long exratetableId = bills[0].getLong("exratetable.id");
            for (DynamicObject bill : bills) {
                if (bill.getLong("org.id") != orgId) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择相同结算组织的财务应付单进行清理操作！",
                            "FinApBillList_44", "fi-ap-formplugin"));
                    args.setCancel(true);
                    return;
                }
                if (bill.getLong("asstact.masterid") != asstactId) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择相同往来户的财务应付单进行清理操作！",
                            "FinApBillList_45", "fi-ap-formplugin"));
                    args.setCancel(true);
                    return;
                }
                if (bill.getLong("currency.id") != currencyId) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择相同结算币别的财务应付单进行清理操作！",
                            "FinApBillList_46", "fi-ap-formplugin"));
                    args.setCancel(true);
                    return;
                }
                if (bill.getLong("exratetable.id") != exratetableId) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择相同汇率表的财务应付单进行清理操作！",
                            "FinApBillList_47", "fi-ap-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
        }

        // copy runs its own checks. writeoff is passed through here because itemClick already
        // checked it.
        if ("copy".equals(key)) {
            copy(args);
        } else if (!Objects.equals("writeoff", key)) {
            if (Objects.equals("billmodify", key)) {
                // billmodify works on one bill, and BillmodifyVerify on that bill decides whether
                // the adjustment may go on.
                if (pks.length > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行调整！",
                            "FinApBillList_17", "fi-ap-formplugin"));
                    args.setCancel(true);
                    return;
                }

                CheckResult result = BillmodifyVerify.check(pks[0]);
                if (!result.isIspass()) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(result.getMessage());
                    return;
                }
            }
        }

    }

    /**
     * Checks a copy of the selected bill: exactly one row is required. Opening bills are refused
     * after the org's initialization is finished. Adjustment bills with a source bill are refused,
     * and tax-inclusive rows with a 100 percent discount rate are refused. A failed check shows an
     * error and cancels, but the later checks still run, so several errors can appear.
     */
    private void copy(BeforeDoOperationEventArgs args) {
        BillList list = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        ListView listView = (ListView) this.getView();
        String entityTypeId = listView.getEntityTypeId();
        if (selectedRows != null) {
            Object[] pks = selectedRows.getPrimaryKeyValues();
            if (pks.length <= 0) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("没有选择任何数据，请先选择数据！",
                                "FinApBillList_24", "fi-ap-formplugin"));
                return;
            } else if (pks.length > 1) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("不支持批量操作，请重新选择数据。",
                                "FinApBillList_25", "fi-ap-formplugin"));
                args.setCancel(true);
                return;
            }

            // 判断单据类型=期初应付单时，控制单据已完成期初初始化时，不让新增单据
            DynamicObject busInfo = BusinessDataServiceHelper.loadSingle(selectedRows.get(0).getPrimaryKeyValue(),
                    entityTypeId);
            // For an opening-period bill, copying is refused once the ap_init initialization of
            // the bill's org is finished.
            if (busInfo.getBoolean("isperiod")) {
                DynamicObject org = busInfo.getDynamicObject("org");
                // 获取期初初始化参数
                InitHelper initHelper = new InitHelper(org.getLong("id"), "ap_init");
                if (initHelper.isFinishInit()) {
                    String msg = ResManager.loadKDString("组织：%s已经初始化完成，不能新增期初单据！", "FinApBillList_39",
                            "fi-ap-formplugin", org.getLocaleString("name").getLocaleValue());
                    this.getView().showErrorNotification(msg);
                    args.setCancel(true);
                }
            }

            // 存在上游单据的调整单不允许复制
            String sourceBillType = busInfo.getString("sourcebilltype");
            // Adjustment bills of type ApFin_borr_BT_S that carry a source bill type cannot be
            // copied.
            String billType = busInfo.getString("billtypeid.number");
            if (EmptyUtils.isNotEmpty(sourceBillType)
                    && "ApFin_borr_BT_S".equals(billType)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("存在上游单据的调整单不允许复制！", "FinApBillList_52", "fi-ap-formplugin"));
                args.setCancel(true);
            }

            // 该单据为含税录入方式，折扣方式为折扣率且折扣率为100时，提示无法反算
            boolean isPriceTotal = busInfo.getBoolean("ispricetotal");
            DynamicObjectCollection detailEntries = busInfo.getDynamicObjectCollection("detailentry");
            for (DynamicObject entry : detailEntries) {
                String discountType = entry.getString("discountmode");
                BigDecimal discountRate = entry.getBigDecimal("discountrate");
                if (isPriceTotal && "PERCENT".equals(discountType) && new BigDecimal("100").compareTo(discountRate) == 0) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算含税单价，请修改", "PriceTaxTotalCalculator_0", "fi-arapcommon"));
                    args.setCancel(true);
                    break;
                }
            }
        }
    }

    /**
     * 在列表操作之后执行的业务
     *
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        OperationResult operationResult = e.getOperationResult();
        // Dispatches on the operation key after the parent has handled the result.
        switch (e.getOperateKey()) {
            // 应付转账
            case "transferall": {
                // Only when some bills succeed is the default message hidden and the modal
                // transfer form opened with their ids; closing it refreshes the list through
                // refreshlist.
                List<Object> successPks = operationResult.getSuccessPkIds();
                if (successPks.size() > 0) {
                    operationResult.setShowMessage(false);
                    // 自动打开转账界面
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("ap_transferall");
                    showParameter.setCustomParam("pkIds", successPks);
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setCloseCallBack(new CloseCallBack(this, "refreshlist"));
                    this.getView().showForm(showParameter);
                }
                break;
            }
            // untranspay shows a success notice and refreshes the list without inspecting the
            // result.
            case "untranspay":
                this.getView()
                        .showSuccessNotification(ResManager.loadKDString("操作成功。",
                                "FinApBillList_28", "fi-ap-formplugin"));
                // 刷新列表
                this.getView().invokeOperation("refresh");
                break;
            case "transpay": {
                // Works like transferall but opens the transferpaybill form.
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                // 判断是否有操作成功的数据
                if (successPkIds.size() > 0) {
                    operationResult.setShowMessage(false);
                    // 自动打开转付应付界面
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("transferpaybill");
                    // 把参数传给转付应付界面 pkIds
                    showParameter.setCustomParam("pkIds", successPkIds);
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setCloseCallBack(new CloseCallBack(this, "refreshlist"));
                    this.getView().showForm(showParameter);
                }
                break;
            }
            case "audit":
                if (operationResult.isSuccess()) {
                    // The operation's message is used as a marker: invoice_is_null selects the
                    // longer notice about updated deduction flags. In both cases the default
                    // message is suppressed.
                    if ("invoice_is_null".equals(operationResult.getMessage())) {
                        this.getView().showSuccessNotification(ResManager.loadKDString(
                                "审核成功，并根据应付单是否可抵扣进项税更新了收票单进项税抵扣标识。", "FinApBillEdit_17", "fi-ap-formplugin"));
                    } else {
                        this.getView().showSuccessNotification(ResManager.loadKDString("审核成功。", "FinApBillEdit_18", "fi-ap-formplugin"));
                    }
                    // 屏蔽原有的成功提示
                    operationResult.setShowMessage(false);
                }
                break;
            // 分配成功后提示已更新发票的可抵扣标识
            case "assign":
                // Only the marker finbill_update_taxdeduction shows the custom notice; other
                // successful assigns keep the default message.
                if (operationResult.isSuccess()
                        && "finbill_update_taxdeduction".equals(operationResult.getMessage())) {
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("已根据组织的纳税资质和发票类别更新发票的可抵扣标识，请注意。",
                                    "FinApBillEdit_19", "fi-ap-formplugin"));
                    // 屏蔽原有的成功提示
                    operationResult.setShowMessage(false);
                }
                break;
            case "bg_writeoff":
                // Refreshes only when a result is present and successful.
                if (operationResult != null && operationResult.isSuccess()) {
                    this.getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 子页面关闭后回调事件
     *
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The return data is cast to a map of maps. For ap_totaladjust it holds the keys resultMap
        // and extFiledsMap.
        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object>> resultMap = (Map<String, Map<String, Object>>) e.getReturnData();
        if ("refreshlist".equals(e.getActionId())) {
            // 子页面关闭后刷新当前列表
            this.getView().invokeOperation("refresh");
        }
        // Values returned by the total adjustment form become operation variables of billmodify.
        // adjusttotalamt, adjusttotaltaxamt and adjusttype are converted with toString, so they
        // must be present.
        if ("ap_totaladjust".equals(e.getActionId())) {
            // 未返回调整数据时直接返回
            if (EmptyUtils.isEmpty(resultMap)) {
                return;
            }
            if (resultMap.size() > 0) {
                Map<String, Object> adjustMap = resultMap.get("resultMap");
                OperateOption option = OperateOption.create();
                // 将调整金额等参数带入调整操作
                option.setVariableValue("adjusttotalamt", adjustMap.get("adjusttotalamt").toString());
                option.setVariableValue("adjusttotaltaxamt", adjustMap.get("adjusttotaltaxamt").toString());
                option.setVariableValue("adjusttype", adjustMap.get("adjusttype").toString());

                // Extra fields are copied as string variables under their own keys; null values
                // are skipped.
                Map<String, Object> extFiledsMap = resultMap.get("extFiledsMap");
                if (extFiledsMap != null && extFiledsMap.size() > 0) {
                    for (Map.Entry<String, Object> entry : extFiledsMap.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        if (value == null) {
                            continue; // 如果值为null，跳过该字段
                        }
                        option.setVariableValue(key, value.toString());
                    }
                }

                this.getView().invokeOperation("billmodify", option);
            }
        }
        // Continues the write-off after the operation confirm form returns data; as in itemClick,
        // the transfer-payment confirm comes next.
        if ("operationConfirm".equals(e.getActionId()) && e.getReturnData() != null) {
            BillList billList = (BillList) this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            selectedRows.getPrimaryKeyValues();

            boolean isTanspay = WriteOffHelper.containProperty(selectedRows, "ap_finapbill", "istanspay");
            if (isTanspay) {
                this.getView().showConfirm(ResManager.loadKDString("转付业务的财务应付单，冲销操作不可逆，是否继续？",
                        "FinApBillList_65", "fi-ap-formplugin"), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("checkIsPushPremiumBill"));
            } else {
                this.getView().invokeOperation("writeoff");
            }
        }
    }

    /**
     * 提示消息后回调事件
     *
     * @param e
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        IFormView view = this.getView();
        String callBackID = e.getCallBackId();
        // Only MessageBoxResult.Yes counts as OK; any other result ends the chain.
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        if (Objects.equals(callBackID, unauditCallBack) && isOK) {
            view.invokeOperation("unaudit");
        } else if (Objects.equals(callBackID, writeoffCallBack) && isOK) {
            view.invokeOperation("writeoff");
        } else if (Objects.equals(callBackID, "checkIsPushPremiumBill") && isOK) {
            BillList billList = (BillList) this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Object[] pks = selectedRows.getPrimaryKeyValues();
            if (FinapPremHelper.isPushPremiumBill(pks)) {
                this.getView().showConfirm(
                        ResManager.loadKDString("财务应付单已转出质保金，冲销操作会同时冲销质保金，是否继续？",
                                "FinApBillList_35", "fi-ap-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(writeoffCallBack));
            } else {
                view.invokeOperation("writeoff");
            }
        } else if (Objects.equals(callBackID, "opcheck") && isOK) {
            String operateKey = e.getCustomVaule();
            getPageCache().put("ignoreCheck", "true");
            view.invokeOperation(operateKey);

            // 异常操作记录日志
            ListSelectedRowCollection selectedRows = getSelectedRows();
            // Logs the non-standard operation with the first bill number, or null when no rows are
            // selected, plus the JSON array of all bill numbers.
            Object[] billNos = selectedRows.stream().map(selectedRow -> selectedRow.getBillNo()).toArray();
            LogUtil.addOpLog("ap_finapbill", billNos.length > 0 ? billNos[0] : null, operateKey, "billnos："
                    + JSONObject.toJSONString(billNos) + "execute non-standard operations：" + operateKey, true);
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // The opening-period list removes the source bill type, source bill number and voucher
        // columns, iterating backwards so the removals do not shift the remaining indexes.
        if (isPeriod()) {
            List<IListColumn> listColumns = args.getListColumns();
            for (int i = listColumns.size() - 1; i >= 0; i--) {
                final IListColumn column = listColumns.get(i);
                // 源单、源单编号、生成凭证都不展示
                if ("sourcebilltype".equals(column.getListFieldKey()) || "sourcebillno".equals(column.getListFieldKey())
                        || "isvoucher".equals(column.getListFieldKey())) {
                    listColumns.remove(column);
                }
            }
        }
    }

    /**
     * Opens the bill of the given form id and pk in a new main tab; closing it refreshes this list
     * through refreshlist.
     */
    public void showFinModifyBill(Object primaryKeyValue, IFormView view, String billtype) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setPkId(primaryKeyValue);
        billShowParameter.setFormId(billtype);
        // 在新页签中打开
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 设置返回才刷新
        billShowParameter.setCloseCallBack(new CloseCallBack(this, "refreshlist"));
        view.showForm(billShowParameter);
    }

    /**
     * 是否期初管理
     *
     * @return
     */
    protected boolean isPeriod() {
        // Reads the flag written in afterCreateNewData; a missing cache entry counts as false.
        return "true".equals(getPageCache().get("isPeriod"));
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Only delegates to the parent.
        super.filterContainerBeforeF7Select(args);
    }

    /**
     * 绑定数据
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 获取纳税信息相关配置
        boolean needTax = TaxHelper.isNeedTax(RequestContext.get().getOrgId(), false);
        if (needTax) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"batchcalculatetaxcbtn"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"batchcalculatetaxcbtn"});
        }
        // 按应用隐藏列表按钮
        OperationUtils.setListButtonUnvisibleByAppId("ap_finapbill", this.getView());
    }

    /**
     * Replaces the list data provider with one that fetches only primary keys when all rows are
     * selected.
     */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            // 全选时只取主键
            protected boolean isOnlyPK4SelectedAllRows() {
                return true;
            }
        });
    }

    /**
     * 显示总额&金额弹框
     *
     * @param key
     * @param data
     */
    public void adiustShowForm(String key, DynamicObject data) {

        // The modal form receives the bill currency pk, the clicked key as adjusttype, and the
        // bill pk. Its close goes to closedCallBack under ap_totaladjust.
        FormShowParameter formShowParameter = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        formShowParameter.setFormId("ap_totaladjust");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        DynamicObject currency = data.getDynamicObject("currency");
        customParams.put("currency", currency.getPkValue());
        customParams.put("adjusttype", key);
        customParams.put("pkValue", data.getPkValue());

        formShowParameter.setCustomParams(customParams);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "ap_totaladjust"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 校验结算供应商是否已付款冻结，冻结时不允许下推
     *
     * @param key
     * @param args
     * @param bills
     */
    private void checkPayhold(String key, BeforeDoOperationEventArgs args, DynamicObject[] bills) {
        // Builds the localized texts; the operation name is payment application for pushpayapply
        // and payment for push.
        String operateKey = ResManager.loadKDString("付款申请", "FinApBillList_58", "fi-ap-formplugin");
        String errorTitle = ResManager.loadKDString("下推失败", "FinApBillList_68", "fi-ap-formplugin");
        String errorMessageTemplate = ResManager.loadKDString(
                "单据编号%1$s：结算供应商“%2$s”已付款冻结，不允许下推%3$s单。",
                "FinApBillList_69", "fi-ap-formplugin");
        if ("push".equals(key)) {
            operateKey = ResManager.loadKDString("付款", "FinApBillList_59", "fi-ap-formplugin");
        }
        List<Long> asstactList = new ArrayList<>(8);
        // The check applies only when every bill's counterpart type is bd_supplier; the first
        // other type ends the method without cancelling. Bills without a counterpart add no id.
        for (DynamicObject bill : bills) {
            String asstactType = bill.getString("asstacttype");
            if (!"bd_supplier".equals(asstactType)) {
                return;
            }
            DynamicObject asstact = bill.getDynamicObject("asstact");
            if (!ObjectUtils.isEmpty(asstact)) {
                Long id = asstact.getLong("id");
                asstactList.add(id);
            }
        }
        // With no supplier ids there is nothing to check.
        if (ObjectUtils.isEmpty(asstactList)) {
            return;
        }
        // If any listed supplier has payhold false, the push goes ahead; errors are built only
        // when all of them are frozen. For example, supplier A frozen and B not frozen lets the
        // push proceed.
        Boolean asstactRes = QueryServiceHelper.exists("bd_supplier",
                new QFilter[] {new QFilter("id", "in", asstactList), new QFilter("payhold", "=", Boolean.FALSE)});
        if (asstactRes) {
            return;
        }
        List<String> errorMsgs = new ArrayList<>(8);
        // Builds one message per bill that has a supplier. The id list was non-empty, so at least
        // one message exists and get(0) below has an element.
        for (DynamicObject bill : bills) {
            DynamicObject asstact = bill.getDynamicObject("asstact");
            if (!ObjectUtils.isEmpty(asstact)) {
                String billno = bill.getString("billno");
                String asstactName = asstact.getString("name");
                String message = String.format(errorMessageTemplate, billno, asstactName, operateKey);
                errorMsgs.add(message);
            }
        }
        // Several messages go to the modal operation result form, and a single one becomes an
        // error notification; either way the operation is cancelled.
        if (errorMsgs.size() > 1) {
            Map<String, Object> customParam = new HashMap<>(2);
            customParam.put("title", errorTitle);
            customParam.put("errorMsg", errorMsgs);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_operationresult");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.getCustomParams().putAll(customParam);
            parameter.setShowTitle(false);
            getView().showForm(parameter);
        } else {
            getView().showErrorNotification(errorMsgs.get(0));
        }
        args.setCancel(true);
    }

}
