/*
 * Handles the toolbar buttons of the payable initialization list: opening the settings dialog,
 * undoing finished initialization and starting opening-balance reconciliation. The settings path
 * chooses between creating and editing. It decides from the selected rows or, when no row is
 * selected, from the main organization filter, and checks the finish-initialization permission
 * before opening a modal "ap_initsettings" form. Closing that form refreshes the list and selects
 * the earlier rows again. Undoing asks for confirmation when a selected organization takes part in
 * exchange adjustment, and the confirm callback then runs "anticloseinit". Reconciliation only
 * invokes the operation; the real work runs in afterDoOperation once it succeeds.
 */
package kd.fi.ap.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.helper.BaseDataHelper;
import kd.fi.ap.helper.OrgHelper;
import kd.fi.arapcommon.init.InitServiceHelper;
import kd.fi.arapcommon.service.AdjExchService;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 应付初始化列表
 */
public class ApInitList extends AbstractListPlugin {

    /** 权限：结束初始化 */
    private static final String PERMISSION_FINISH_INIT = "4730fc9f000005ae";

    /**
     * Callback id shared by the confirm dialog in itemClick and the check in confirmCallBack, so
     * both must use this constant.
     */
    private static final String adjExchCallBack = "adjExchCallBack";

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);

        String key = e.getItemKey();
        // Lowercasing with an English locale keeps the case labels matching whatever casing the
        // item key has, independent of the default locale; keys not listed do nothing beyond the
        // superclass handling.
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "set_btn":
                // 参数设置
                setting();
                break;
            case "bar_anticlose":
                // 反结束初始化
                if (participateInAdjExch()) {
                    getView().showConfirm(ResManager.loadKDString("反结束初始化会自动删除已调汇的期初调汇单，是否继续？",
                            "ApInitList_5", "fi-ap-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(adjExchCallBack));
                } else {
                    getView().invokeOperation("anticloseinit");
                }
                break;
            case "bar_reconciliation":
                // 期初对账
                invokeReconciliation();
                break;
        }
    }

    /**
     * 期初对账
     */
    private void invokeReconciliation() {
        BillList billList = getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Keys go into a set, so several selected rows that share one primary key count as a
        // single bill.
        Set<Object> pkSet = (Set) selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        // Zero keys and more than one key each stop with a tip; only exactly one bill reaches the
        // operation, which afterDoOperation relies on when it reads the first success key.
        if (pkSet.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "ApInitList_6", "fi-ap-formplugin", new Object[0]));
            return;
        } else if (pkSet.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择单条数据执行操作。",
                    "ApInitList_3", "fi-ap-formplugin", new Object[0]));
            return;
        }
        getView().invokeOperation("reconciliation");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);

        String callBackID = e.getCallBackId();
        // Only a Yes result counts as confirmation; cancelling or closing the box leaves the
        // initialization as it is.
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());

        if (Objects.equals(callBackID, adjExchCallBack) && isOK) {
            getView().invokeOperation("anticloseinit");

        }
    }

    /**
     * Three cases by selected row count: none is decided by the main organization filter, one
     * edits that row's record, and more than one shows a tip.
     */
    private void setting() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // 单个操作，通过主键或业务组织判断是否初始化状态
        if (selectedRows.size() == 0) {
            // 列表视图
            IListView view = (IListView) getView();
            List<Long> orgIds = view.getSelectedMainOrgIds();
            // With no organization or several selected, creation is allowed if the user holds the
            // finish-initialization permission in at least one organization of this app; the new
            // form then gets no preselected organization, because showForm passes one only when
            // exactly one is selected.
            if (ObjectUtils.isEmpty(orgIds) || orgIds.size() > 1) {
                // 没选组织，或选多个组织，可以新建设置，新建前校验是否有结束初始化权限
                Long userId = RequestContext.get().getCurrUserId();
                List<Long> orgOfUsePer = OrgHelper.getAuthorizedBankOrgIdApp(userId, "ap_init",
                        PERMISSION_FINISH_INIT, view.getFormShowParameter().getAppId());
                if (ObjectUtils.isEmpty(orgOfUsePer)) {
                    // 没有可初始化的组织权限
                    getView().showErrorNotification(
                            ResManager.loadKDString("您没有“应付初始化”的“结束初始化”操作的功能权限。",
                                    "ApInitList_4", "fi-ap-formplugin", new Object[0]));
                    return;
                }
                this.showForm(OperationStatus.ADDNEW, null);
            } else if (orgIds.size() == 1) {
                // 选单个组织
                DynamicObject init_org = BusinessDataServiceHelper.loadSingleFromCache("ap_init",
                        "org, isfinishinit", new QFilter[] {new QFilter("org", "=", orgIds.get(0))});
                // A null result means this organization has no initialization record yet, so
                // permission is checked on the organization itself before a new record is created;
                // an existing record goes through the edit checks instead.
                if (init_org == null) {
                    // 未到初始化界面，未新建设置，此时要检校是否有权限
                    if (!BaseDataHelper.checkCurrentUserPermission(orgIds.get(0), "ap_init", PERMISSION_FINISH_INIT)) {
                        getView().showErrorNotification(
                                ResManager.loadKDString("您没有“应付初始化”的“结束初始化”操作的功能权限！",
                                        "ApInitList_4", "fi-ap-formplugin", new Object[0]));
                        return;
                    }
                    this.showForm(OperationStatus.ADDNEW, null);
                } else {
                    settingEdit(init_org);
                }
            }
        } else if (selectedRows.size() == 1) {
            ListSelectedRow listSelectedRow = selectedRows.get(0);
            Object pk = listSelectedRow.getPrimaryKeyValue();
            // 根据选定的行的主键获取单据对象
            DynamicObject init_org = BusinessDataServiceHelper.loadSingleFromCache(pk,
                    "ap_init", "org, isfinishinit");
            // A selected row is always treated as an edit, even when no main organization is
            // chosen.
            settingEdit(init_org);
        } else {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择单条数据执行操作！", "ApInitList_3", "fi-ap-formplugin", new Object[0]));
            return;
        }
    }

    /**
     * 参数设置修改
     */
    private void settingEdit(DynamicObject init_org) {
        // The checks run in order (permission on the record's organization, not yet finished, no
        // business bills), and the first one that fails stops with an error; only a record passing
        // all three opens in EDIT status with its primary key.
        long orgPk = (Long) init_org.getDynamicObject("org").getPkValue();
        if (!BaseDataHelper.checkCurrentUserPermission(orgPk, "ap_init", PERMISSION_FINISH_INIT)) {
            getView().showErrorNotification(
                    ResManager.loadKDString("您没有“应付初始化”的“结束初始化”操作的功能权限！",
                            "ApInitList_4", "fi-ap-formplugin", new Object[0]));
            return;
        }
        // 判断组织是否初始化
        if (init_org.getBoolean("isfinishinit")) {
            getView()
                    .showErrorNotification(ResManager
                                    .loadKDString("该组织已结束初始化，不能重新设置。", "ApInitList_0", "fi-ap-formplugin",
                                            new Object[0]));
            return;
        }
        // 判断组织是否有业务单据
        if (existBizBill(orgPk)) {
            getView()
                    .showErrorNotification(ResManager
                                    .loadKDString("该组织存在业务单据，不能重新设置。", "ApInitList_2", "fi-ap-formplugin",
                                            new Object[0]));
            return;
        }
        this.showForm(OperationStatus.EDIT, init_org.getPkValue());
    }

    /**
     * 打开参数设置界面
     *
     * @param type 状态
     * @param pk id
     */
    private void showForm(OperationStatus type, Object pk) {
        FormShowParameter formParameter = new FormShowParameter();
        // Modal display lets the close callback fire when the dialog is dismissed.
        formParameter.getOpenStyle().setShowType(ShowType.Modal);
        formParameter.setStatus(type);
        // Only ADDNEW passes the organization, as a string, and only when exactly one is selected;
        // two or more selected leave it unset.
        if (OperationStatus.ADDNEW.equals(type)) {
            //新增时，传入已选组织id，若已选多个，则传空
            IListView listView = (IListView) this.getView();
            List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();
            if (selectedMainOrgIds != null && selectedMainOrgIds.size() == 1) {
                formParameter.setCustomParam("SELECT_ORG_ID", selectedMainOrgIds.get(0).toString());
            }
        }
        // ADDNEW calls pass a null key, so the "pk" parameter is set only for edits.
        if (!ObjectUtils.isEmpty(pk)) {
            formParameter.setCustomParam("pk", pk);
        }
        formParameter.setFormId("ap_initsettings");
        // The action id "setting" is what closedCallBack matches to refresh the list.
        formParameter.setCloseCallBack(new CloseCallBack(this, "setting"));
        this.getView().showForm(formParameter);
    }

    /**
     * 存在业务单据
     */
    private boolean existBizBill(long orgPk) {
        boolean result = false;
        QFilter orgFilter = new QFilter("org", "=", orgPk);
        // The || chain stops at the first entity (ap_finapbill, ap_busbill, ap_paidbill,
        // ap_invoice) that has a row for the organization, so the later queries are skipped once a
        // match is found.
        if (QueryServiceHelper.exists("ap_finapbill", new QFilter[] {orgFilter})
                || QueryServiceHelper.exists("ap_busbill", new QFilter[] {orgFilter})
                || QueryServiceHelper.exists("ap_paidbill", new QFilter[] {orgFilter})
                || QueryServiceHelper.exists("ap_invoice", new QFilter[] {orgFilter})) {
            result = true;
        }
        return result;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("setting" .equalsIgnoreCase(e.getActionId())) {
            // Row keys are read before the refresh so the same rows can be selected again after
            // it; only the "setting" action, matched case-insensitively, triggers this.
            int[] rowIndexs = null;
            BillList list = this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            if (selectedRows != null) {
                rowIndexs = selectedRows.getRowKeys();
            }
            this.getView().invokeOperation("refresh");
            if (rowIndexs != null) {
                list.selectRows(rowIndexs);
            }
        }
    }

    /**
     * 判断选中的是否有参与调汇,有一个参与就确认
     */
    private boolean participateInAdjExch() {
        IListView iListView = (IListView) this.getView();
        ListSelectedRowCollection selectedRowsData = iListView.getSelectedRows();
        // Each selected row adds its main organization id, so two rows of one organization add it
        // twice.
        List<Long> orgIds = new ArrayList<>(selectedRowsData.size());
        for (ListSelectedRow rowData : selectedRowsData) {
            orgIds.add(rowData.getMainOrgId());
        }

        AdjExchService adjExchService = new AdjExchService("ap");
        Map<Long, Boolean> orgAndParamMap = adjExchService.getIsParticipateInAdjExchMap(orgIds);
        // One organization mapped to TRUE is enough; organizations mapped to false or absent from
        // the map do not count.
        if (orgAndParamMap.containsValue(Boolean.TRUE)) {
            return true;
        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        OperationResult opResult = args.getOperationResult();
        String operateKey = op.getOperateKey().toLowerCase(Locale.ENGLISH);
        // On a successful submit with a non-empty message, the default message display is turned
        // off and the text is shown as a success notification instead.
        if ("submit".equals(operateKey) && opResult.isSuccess()) {
            String message = opResult.getMessage();
            if (EmptyUtils.isNotEmpty(message)) {
                opResult.setShowMessage(false);
                getView().showSuccessNotification(message);
            }
        }
        // Reconciliation uses the first success key; invokeReconciliation allowed the operation
        // only when exactly one bill was selected.
        if ("reconciliation".equals(operateKey) && opResult.isSuccess()) { // 期初对账
            InitServiceHelper.reconciliation(false, getView(),
                    opResult.getSuccessPkIds().get(0));
        }
    }
}
