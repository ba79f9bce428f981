/*
 * Customizes the estimated-payable bill list (ap_busbill): it switches between a normal list and
 * an opening-period list, checks copy and write-off requests, and starts the red-blue offset and
 * batch write-off operations. Period mode is set once in afterCreateNewData as the page-cache
 * entry "isPeriod", then read by setFilter, beforeShowBill and beforeCreateListColumns. A
 * write-off starts in itemClick, passes through confirmCallBack for matchverify, and reaches
 * woffBusBIlls, which picks a date for each bill. It then either calls invokeWoff directly or
 * opens the ap_offset_date modal, whose result returns through closedCallBack to invokeWoff. The
 * page-cache entry "ignoreCheck" links confirmCallBack to the next beforeDoOperation call.
 */
package kd.fi.ap.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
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
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.formplugin.formservice.bus.BusApBillRevaluationHelper;
import kd.fi.arapcommon.helper.ArApOperateCheckHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.TaxHelper;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.util.OperationUtils;

/**
 * 暂估应付单列表
 *
 */
public class ApBusBillList extends ApCoreBillList {
    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent runs first, so the page cache and view exist before the period flag is
        // written.
        super.afterCreateNewData(e);
        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
        // "false" is written before the check so the cached flag that isPeriod reads always has a
        // value. Any non-null "isPeriod" custom parameter, whatever its value, switches the list
        // to period mode.
        this.getPageCache().put("isPeriod", "false");

        if (param.getCustomParam("isPeriod") != null) {
            this.getPageCache().put("isPeriod", "true");
            // In period mode the listed toolbar items are hidden: check, push, track, voucher, the
            // write-off buttons and matchverify.
            this.getView().setVisible(Boolean.FALSE, new String[]{"tblcheck", "push", "tbltrack", "tblgeneratevoucher", "tblwoff", "tblbatchwoff", "tbl_woff", "matchverify"});
        }

    }

    protected boolean isPeriod() {
        // Only the exact string "true" counts, so a missing cache entry (null) means normal mode.
        return "true".equals(this.getPageCache().get("isPeriod"));
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Newest business date comes first, and id breaks ties between bills with the same date.
        e.setOrderBy("bizdate desc,id desc");

        if (this.isPeriod()) {
            List<QFilter> qFilters = e.getQFilters();
            // Only period mode narrows the list to bills with isperiod true; the normal list adds
            // no isperiod condition here.
            qFilters.add(new QFilter("isperiod", "=", Boolean.TRUE));
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter parameter = e.getParameter();
        boolean isPeriod;
        // A new bill takes the list's own mode, because it has no stored flag yet.
        if (OperationStatus.ADDNEW.equals(parameter.getStatus())) {
            isPeriod = this.isPeriod();
        } else {
            // An existing bill is reloaded by its primary key, so its stored isperiod flag
            // decides. An opening bill opened from the normal list still gets the opening caption.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(parameter.getPkId(), "ap_busbill");
            isPeriod = bill.getBoolean("isperiod");
        }

        // The flag goes to the bill form as a Boolean custom parameter, not as the cache string.
        parameter.setCustomParam("isPeriod", isPeriod);
        if (isPeriod) {
            parameter.setCaption(ResManager.loadKDString("期初暂估应付单", "ApBusBillList_0", "fi-ap-formplugin", new Object[0]));
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // matchverify runs its checks in this order: at least two bills, verify permission in
        // every settlement org, the same pay-property basis, then a confirm dialog. The operation
        // itself starts in confirmCallBack.
        if ("matchverify".equals(key)) {
            BillList billList = (BillList) this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();

            // The count below uses the bills that actually loaded, not the rows that were
            // selected.
            DynamicObject[] bills =
                    BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), billList.getEntityType());
            if (bills.length < 2) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择至少两条记录进行红蓝冲回！", "ApBusBillList_8", "fi-ap-formplugin", new Object[0]));
                return;
            }

            // Each settlement org appears once. The set size chooses between the single-org and
            // the multi-org permission message.
            Set<Long> orgIds =
                    Arrays.stream(bills).map(bill1 -> bill1.getLong("org.id")).collect(Collectors.toSet());
            boolean isHasVerifyPerm = BaseDataHelper.checkCurrentUserPermission("ap", "ap_busbill",
                    "/O6=C3IJCQI8", orgIds);
            if (!isHasVerifyPerm) {
                if (orgIds.size() == 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString(
                            "无\"暂估应付单\"的\"核销\"权限，请联系管理员。", "ApBusBillList_11",
                            "fi-ap-formplugin", new Object[0]));
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString(
                            "选中的数据中存在无\"暂估应付单\"的\"核销\"权限的结算组织，请联系管理员。",
                            "ApBusBillList_12", "fi-ap-formplugin", new Object[0]));
                }
                return;
            }

            // 校验付款性质的基准是否一致
            Set<Boolean> isBaseSet = new HashSet<>(1);
            for (DynamicObject bill : bills) {
                DynamicObject payProperty = bill.getDynamicObject("payproperty");
                isBaseSet.add(payProperty.getBoolean("isbasedonamt"));
            }

            if (isBaseSet.size() > 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择相同基准的单据进行暂估红蓝冲回。", "ApBusBillList_9", "fi-ap-formplugin", new Object[0]));
                return;
            }

            String message = ResManager.loadKDString("暂估红蓝冲回操作不可逆，是否继续？", "ApBusBillList_10", "fi-ap-formplugin", new Object[0]);

            // The button key becomes the callback id, which confirmCallBack matches on.
            this.getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(key, this));

        } else if ("tblbatchwoff".equals(key)) {
            // Any one selected row in status A or B stops the whole batch before any bill is
            // loaded.
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            for (ListSelectedRow listSelectedRow : selectedRows) {
                String billStatus = listSelectedRow.getBillStatus();
                if ("B".equals(billStatus) || "A".equals(billStatus)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先提交审核", "ApBusBillList_13", "fi-ap-formplugin", new Object[0]));
                    return;
                }
            }
            Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
            List<Object> busBillIds = Arrays.asList(primaryKeyValues);
            // "batchwoff" serves both as the operation key and as the close-callback id if the
            // date form has to open.
            this.woffBusBIlls(busBillIds, "batchwoff");
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String id = e.getActionId();
        Object returnData = e.getReturnData();
        // Only callbacks from the ap_offset_date modal, which woffBusBIlls opens with these two
        // action ids, are handled here.
        if (!"batchwoff".equals(id) && !"matchverify".equals(id)) {
            return;
        }
        // A null return means the modal closed without returning data, so no operation runs.
        if (returnData == null)
            return;
        Map<String, Object> returnMap = (Map<String, Object>)returnData;

        List<Object> busIds = (List<Object>)returnMap.get("ids");
        String bizDate = (String)returnMap.get("bizdate");
        // The map keys are used exactly as they stand, including "opreation". The "bizdate" value
        // is expected as ready-made text, which invokeWoff passes on unchanged.
        String operation = (String)returnMap.get("opreation");
        this.invokeWoff(busIds, bizDate, operation);


    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The selection is read again when the user confirms, not taken from the moment the button
        // was clicked.
        if ("matchverify".equals(messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
            this.woffBusBIlls(Arrays.asList(primaryKeyValues), "matchverify");
        }
        String callBackID = messageBoxClosedEvent.getCallBackId();
        boolean isOK = Objects.equals(MessageBoxResult.Yes, messageBoxClosedEvent.getResult());
        // "opcheck" is a separate confirm flow. On Yes, the flag is cached before invokeOperation
        // so that the beforeDoOperation it triggers skips the operate check exactly once.
        if (Objects.equals(callBackID, "opcheck") && isOK) {
            String operateKey = messageBoxClosedEvent.getCustomVaule();
            this.getPageCache().put("ignoreCheck", "true");
            this.getView().invokeOperation(operateKey);

            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            Object[] billNos = selectedRows.stream().map(selectedRow -> selectedRow.getBillNo()).toArray();
            // The log uses the first bill number as its subject, or null when nothing is selected,
            // and records every selected number as JSON.
            LogUtil.addOpLog("ap_busbill", billNos.length > 0 ? billNos[0] : null, operateKey,
                    "billnos：" + JSONObject.toJSONString(billNos) + "execute non-standard operations：" + operateKey, true);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String ignoreCheck = this.getPageCache().get("ignoreCheck");
        // Clearing the flag on first use means only the operation launched from confirmCallBack
        // bypasses the check. Any later operation is checked again.
        if (Objects.equals("true", ignoreCheck)) {
            this.getPageCache().put("ignoreCheck", null);
        } else {
            ArApOperateCheckHelper.operateCheck(this.getView(), args, "SZJK-PRE-0057");
        }

        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // Copy and woff get their own guards after the common check. Both cancel through
        // args.setCancel.
        if ("copy".equals(key)) {
            this.copy(args);
        } else if (Objects.equals("woff", key)) {
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Object[] pks = selectedRows.getPrimaryKeyValues();
            // woff accepts exactly one selected row. Zero rows or several rows cancel it with a
            // tip.
            if (pks.length != 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择单条数据！", "ApBusBillList_6", "fi-ap-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }

    }

    //初始化类型为期初时增加组织初始化验证
    private void copy(BeforeDoOperationEventArgs args) {
        // Only a single selected row is checked. With none selected, an error is shown without
        // cancelling. With several selected, no check runs here.
        BillList list = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        if (selectedRows != null) {
            Object[] pks = selectedRows.getPrimaryKeyValues();
            if (pks.length <= 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("没有选择任何数据，请先选择数据！", "ApBusBillList_1", "fi-ap-formplugin", new Object[0]));
            } else if (pks.length <= 1) {
                DynamicObject busInfo = BusinessDataServiceHelper.loadSingle(selectedRows.get(0).getPrimaryKeyValue(), "ap_busbill");
                // For an opening bill, the org's ap_init status is checked. Once initialization is
                // finished, copying would create a new opening bill, so the copy is cancelled.
                if (busInfo.getBoolean("isperiod")) {
                    DynamicObject org = busInfo.getDynamicObject("org");
                    InitHelper initHelper = new InitHelper(org.getLong("id"), "ap_init");
                    if (initHelper.isFinishInit()) {
                        String msg = ResManager.loadKDString("组织：%s已经初始化完成，不能新增期初单据！", "ApBusBillList_3", "fi-ap-formplugin",
                                new Object[]{org.getLocaleString("name").getLocaleValue()});
                        this.getView().showErrorNotification(msg);
                        args.setCancel(true);
                    }
                }

                //单据含税 且折扣为折扣率100%时，复制页面无法反算含税单价
                boolean  isPriceTotal = busInfo.getBoolean("ispricetotal");
                DynamicObjectCollection detailEntries = busInfo.getDynamicObjectCollection("entry");
                String  discountType;
                BigDecimal  discountRate;
                // The loop stops at the first entry that is tax-inclusive, uses PERCENT discount
                // and has a rate of exactly 100. compareTo ignores scale, so 100.00 matches while
                // 99.5 passes. A bill that is not tax-inclusive never cancels here.
                for ( DynamicObject entry : detailEntries ) {
                    discountType = entry.getString("e_discountmode");
                    discountRate = entry.getBigDecimal("e_discountrate");
                    if(isPriceTotal && "PERCENT".equals(discountType) && new BigDecimal("100").compareTo(discountRate) == 0){
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算含税单价，请修改",
                                        "PriceTaxTotalCalculator_0", "fi-arapcommon", new Object[0]));
                        args.setCancel(true);
                        break;
                    }
                }
            }

        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object initOrg = formShowParameter.getCustomParam("initOrg");
        // Without a non-empty "initOrg" parameter, the filters keep their defaults.
        if (ObjectUtils.isEmpty(initOrg)) {
            return;
        }
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
            // Only the first common filter on org.name gets the org value as its default, in
            // string form.
            if (commonFilter.getFieldName().equals("org.name")) {
                commonFilter.setDefaultValue(initOrg.toString());
                break;
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // The trading-party selector, by name or by number, offers only records with status C.
        if ("asstact.name".equals(fieldName) || "asstact.number".equals(fieldName)) {
            args.getQfilters().add(new QFilter("status", "=", "C"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        Object op = e.getSource();
        String key = ((AbstractOperate) op).getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        if ("reval".equals(key)) {
            // A failed revaluation stops here. After success, exactly one selected row is required
            // before the helper validates it with its Long id and this view.
            if (!operationResult.isSuccess()) {
                return;
            }
            ListSelectedRowCollection rows = this.getSelectedRows();
            if (rows.getPrimaryKeyValues().length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据进行操作", "ApBusBillList_5", "fi-ap-formplugin", new Object[0]));
            } else {
                Long id = (Long) rows.get(0).getPrimaryKeyValue();
                IFormView parentView = this.getView();
                BusApBillRevaluationHelper.validator(id, parentView);
            }
        }
        //单据自己核销成功时,调推核销的核销方式采用部分核销
        if ("woff".equals(key)) {
            // A successful single write-off chains into pushwoff as a self write-off in part mode.
            if (operationResult.isSuccess()) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("isselfwoff", "true");
                option.setVariableValue("woffmode", "part");
                this.getView().invokeOperation("pushwoff", option);
            } else if (operationResult.getValidateResult().errorSize() > 1) {
                e.getOperationResult().setShowMessage(false);
                this.getView().showTipNotification(ResManager.loadKDString("存在不满足条件的单据，不能冲回！", "ApBusBillList_5", "fi-ap-formplugin", new Object[0]));
            }
        } else if ("batchwoff".equals(key)) {
            // The list refreshes when any bill succeeds, even if others in the batch failed.
            if (operationResult.getSuccessPkIds().size() > 0)
                this.getView().invokeOperation("refresh");
        } else if ("matchverify".equals(key)) {
            // Red-blue offset refreshes and reports success only when the whole operation
            // succeeded.
            if (operationResult.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("红蓝冲回成功。", "ApBusBillList_7", "fi-ap-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
            }
        }
    }

    private void woffBusBIlls(List<Object> successPkIds, String operation) {

        // 核销日期默认取单据业务日期、组织结账日期与系统日期中最晚的一个，跨月的情况需手工选择日期
        List<Map<String, Object>> woffBillBookDates = new ArrayList<>(successPkIds.size());
        // Only id, org and book date are loaded. These are all the date rules below need.
        DynamicObject[] busBills = BusinessDataServiceHelper.load("ap_busbill", "id,org.id,bookdate", new QFilter[]{new QFilter("id", "in", successPkIds)});
        //需要手工选择核销日期的暂估单据
        Map<Long, Date> needSelect1 = new HashMap<Long, Date>(2);
        // needSelect1 holds bills whose closing date is not before the book date. needSelect2
        // holds bills whose closing date is before it. Each maps a bill id to its book date.
        Map<Long, Date> needSelect2 = new HashMap<Long, Date>(2);
        //每个组织的结账日期
        Map<Long, Date> orgCurDateMap = new HashMap<Long, Date>(2);
        //每张单据对应的组织结账日期
        Map<Long, Date> billOrgDateMap = new HashMap<Long, Date>(2);
        //系统日期
        Date currentDate = new Date();
        Date bookDate;
        // One entry is added per bill, so the list can repeat an org id. The "in" filter below
        // accepts that.
        List<Long> orgidList = new ArrayList<Long>(8);
        for (DynamicObject bill : busBills) {
            Long orgId = bill.getLong("org.id");
            orgidList.add(orgId);
        }
        // Orgs with no closing record, or with a null currentdate, never enter orgCurDateMap.
        // Their bills take the no-closing-date branch.
        Map<Object, DynamicObject> apInit = BusinessDataServiceHelper.loadFromCache("ap_closeaccount", "org.id,currentdate", new QFilter[]{new QFilter("org.id", "in", orgidList)});
        for (Map.Entry<Object, DynamicObject> entrySet : apInit.entrySet()) {
            Date date = entrySet.getValue().getDate("currentdate");
            if (date != null) {
                orgCurDateMap.put(entrySet.getValue().getLong("org.id"), date);
            }
        }
        for (DynamicObject bill : busBills) {
            Map<String, Object> dateMap = new HashMap<>(2);
            Long orgId = bill.getLong("org.id");
            bookDate = bill.getDate("bookdate");
            Date curDate = orgCurDateMap.get(orgId);
            //结账日期为空
            if (curDate == null) {
                // With no closing date, the later of book date and today wins. A book date earlier
                // than today becomes today; otherwise the book date is kept.
                if (bookDate.before(currentDate)) {
                    dateMap.put("id", bill.getLong("id"));
                    dateMap.put("bizdate", currentDate);
                    dateMap.put("bookdate", currentDate);
                    woffBillBookDates.add(dateMap);
                } else {
                    dateMap.put("id", bill.getLong("id"));
                    dateMap.put("bizdate", bookDate);
                    dateMap.put("bookdate", bookDate);
                    woffBillBookDates.add(dateMap);
                }
            }
            //单据的核销日期早于系统日期或结账日期
            else if (bookDate.before(currentDate) || bookDate.before(curDate)) {
                //结账日期早于系统日期或核销日期
                if (curDate.before(currentDate) || curDate.before(bookDate)) {
                    //系统日期不早于核销日期与结账日期
                    if (!currentDate.before(curDate) && !currentDate.before(bookDate)) {
                        //结账日期不早于核销日期
                        if (!curDate.before(bookDate)) {
                            //系统日期与结账日期 月份相同
                            if (isSameMonth(currentDate, curDate)) {
                                dateMap.put("id", bill.getLong("id"));
                                dateMap.put("bizdate", currentDate);
                                dateMap.put("bookdate", currentDate);
                                woffBillBookDates.add(dateMap);
                            } else {
                                needSelect1.put(bill.getLong("id"), bookDate);
                                billOrgDateMap.put(bill.getLong("id"), curDate);
                            }
                        } else {
                            //系统日期与结账日期 月份相同
                            if (isSameMonth(currentDate, curDate)) {
                                dateMap.put("id", bill.getLong("id"));
                                dateMap.put("bizdate", currentDate);
                                dateMap.put("bookdate", currentDate);
                                woffBillBookDates.add(dateMap);
                            } else if (isSameMonth(currentDate, bookDate)) {
                                dateMap.put("id", bill.getLong("id"));
                                dateMap.put("bizdate", currentDate);
                                dateMap.put("bookdate", currentDate);
                                woffBillBookDates.add(dateMap);
                            } else {
                                needSelect2.put(bill.getLong("id"), bookDate);
                                billOrgDateMap.put(bill.getLong("id"), curDate);
                            }
                        }
                    }
                } else {
                    // The closing date is not before today or the book date, so C is the latest
                    // and becomes the date.
                    dateMap.put("id", bill.getLong("id"));
                    dateMap.put("bizdate", curDate);
                    dateMap.put("bookdate", curDate);
                    woffBillBookDates.add(dateMap);
                }
            } else {
                // The book date is not before today or the closing date, so it is kept as is.
                dateMap.put("id", bill.getLong("id"));
                dateMap.put("bizdate", bookDate);
                dateMap.put("bookdate", bookDate);
                woffBillBookDates.add(dateMap);
            }
        }
        // If any bill needs a manual date, the modal receives every computed date, both pending
        // maps, the closing dates and the ids. Its close callback uses the operation as its id, so
        // closedCallBack can pick it up.
        if (needSelect1.size() > 0 || needSelect2.size() > 0) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("woffBillBookDates", woffBillBookDates);
            parameter.setCustomParam("needSettle1", needSelect1);
            parameter.setCustomParam("needSettle2", needSelect2);
            parameter.setCustomParam("billorgdate", billOrgDateMap);
            parameter.setCustomParam("ids", successPkIds);
            parameter.setCustomParam("operation", operation);
            parameter.setCustomParam("orgcurdate", orgCurDateMap);
            parameter.setCustomParam("entityflag", "ap");
            parameter.setFormId("ap_offset_date");
            parameter.setCloseCallBack(new CloseCallBack(this, operation));
            this.getView().showForm(parameter);
        } else {

            // When every bill has a date, the list of id/bizdate/bookdate maps is turned into JSON
            // text and the operation runs at once.
            String bizDate = SerializationUtils.toJsonString(woffBillBookDates);
            this.invokeWoff(successPkIds, bizDate, operation);

        }

    }

    private void invokeWoff(List<Object> busIds, String bizDate, String operation) {
        // The ids travel as JSON text, together with the entity name and the date JSON, as option
        // variables of the named operation. afterDoOperation then reacts to the result.
        String ids = SerializationUtils.toJsonString(busIds);
        OperateOption option = OperateOption.create();
        option.setVariableValue("entity", "ap_busbill");
        option.setVariableValue("ids", ids);
        option.setVariableValue("bizdate", bizDate);
        this.getView().invokeOperation(operation, option);
    }

    public boolean isSameMonth(Date date1, Date date2) {

        // Both dates are read in the default calendar and time zone. The year is compared too, so
        // the same month in different years does not match.
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date1);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date2);

        int year1 = calendar1.get(Calendar.YEAR);
        int year2 = calendar2.get(Calendar.YEAR);
        int month1 = calendar1.get(Calendar.MONTH);
        int month2 = calendar2.get(Calendar.MONTH);

        return year1 == year2 && month1 == month2;
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        if (this.isPeriod()) {
            List<IListColumn> listColumns = args.getListColumns();
            // The loop runs backwards so that removing a column does not shift the indexes still
            // to be visited. In period mode, the voucher-status column is dropped.
            for (int i = listColumns.size() - 1; i >= 0; --i) {
                IListColumn column = listColumns.get(i);
                if ("isvoucher".equals(column.getListFieldKey())) {
                    listColumns.remove(column);
                }
            }
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 批量计算税金成本按钮：按组织是否需要计税控制显示
        boolean needTax = TaxHelper.isNeedTax(RequestContext.get().getOrgId(), false);
        if (needTax) {
            getView().setVisible(Boolean.TRUE, new String[] {"batchcalculatetaxcbtn"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[] {"batchcalculatetaxcbtn"});
        }

        //按已安装的应用隐藏列表按钮
        OperationUtils.setListButtonUnvisibleByAppId("ap_busbill", this.getView());
    }
    //全选所有行时只取主键
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Any provider set earlier on args is replaced by this subclass. Everything except the
        // select-all flag keeps ListDataProvider's behavior.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            protected boolean isOnlyPK4SelectedAllRows() {
                return true;
            }
        });
    }

}
