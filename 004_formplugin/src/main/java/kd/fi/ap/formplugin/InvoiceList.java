/*
 * List plugin for the payable invoice bill (ap_invoice). It splits one bill type into two list
 * views through the form's invoiceType custom parameter: "OTHER" shows only other invoices, and
 * any other value hides them unless the ignoreInvoiceType config includes ap. It hides filters,
 * columns and buttons to match. It also shows or hides the tblpushap button from each
 * organization's ap_001 parameter, runs a pre-operation check that a confirmed prompt can bypass
 * once through the page cache, and opens the matching form. The invoiceTypes field carries the
 * invoice-type filter values from filterContainerSearchClick to setFilter when the list was opened
 * by hyperlink.
 */
package kd.fi.ap.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.helper.SystemParameterHelper;
import kd.fi.ap.piaozone.ShowInvoiceCloudPageUtil;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.helper.ArApOperateCheckHelper;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.OperationUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 发票列表插件
 */
public class InvoiceList extends ApCoreBillList {
    /**
     * Custom-parameter key read by isOtrInvoice and written by beforeShowBill; the value "OTHER"
     * under this key switches the list and the opened bill into other-invoice mode.
     */
    private static final String invoiceType = "invoiceType";
    //过滤条件用到的发票类型列表
    private List<Object> invoiceTypes = new ArrayList<>(8);

    /**
     * 双击行事件时，禁用双击进入卡片的操作
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        // Cancelling after the base handler has run stops the platform from opening the bill card
        // on double-click.
        evt.setCancel(true);
    }

    /**
     * When the user answers Yes to the "opcheck" prompt, the custom value holds the operation key
     * that was held back. The operation is invoked again with the check bypassed, and the override
     * is logged against the selected bill numbers.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackID = e.getCallBackId();
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        if (Objects.equals(callBackID, "opcheck") && isOK) {

            String operateKey = e.getCustomVaule();

            // Set before invokeOperation so that the beforeDoOperation raised by the re-invoked
            // operation finds the flag, skips the check and clears it.
            getPageCache().put("ignoreCheck", "true");

            getView().invokeOperation(operateKey);

            ListSelectedRowCollection selectedRows = this.getSelectedRows();

            Object[] billNos = selectedRows.stream().map(selectedRow -> selectedRow.getBillNo()).toArray();

            // The first bill number serves as the log's bill key, or null when no row is selected;
            // the full array goes into the message text.
            LogUtil.addOpLog("ap_invoice",
                    billNos.length > 0 ? billNos[0] : null, operateKey,
                    "billnos："+JSONObject.toJSONString(billNos)+"execute non-standard operations："+operateKey,
                    true);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        // The bypass lasts one operation only: the flag is cleared by storing null, so the next
        // operation is checked again.
        String ignoreCheck = getPageCache().get("ignoreCheck");
        if (Objects.equals("true", ignoreCheck)){
            getPageCache().put("ignoreCheck",null);
        }else {
            ArApOperateCheckHelper.operateCheck(this.getView(),e,"SZJK-PRE-0057");
        }

        AbstractOperate source = (AbstractOperate)e.getSource();
        String key = source.getOperateKey();
        // Copy checks only the first selected bill. A tax-inclusive bill with any entry that uses
        // PERCENT discount at rate 100 is refused, because the discounted amount cannot be turned
        // back into a tax-inclusive unit price.
        if ("copy".equals(key)) {
            BillList list = (BillList) this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            if (selectedRows == null || selectedRows.isEmpty()) {
                return;
            }
            Object[] pks = selectedRows.getPrimaryKeyValues();
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(pks[0],"ap_invoice");
            boolean isPriceTotal = obj.getBoolean("isincludetax");
            DynamicObjectCollection detailEntries = obj.getDynamicObjectCollection("entry");
            for (DynamicObject entry : detailEntries) {
                String discountType = entry.getString("discountmode");
                BigDecimal discountRate = entry.getBigDecimal("discountrate");
                // compareTo ignores scale, so 100, 100.0 and 100.00 all match, where equals would
                // miss 100.00.
                if (isPriceTotal && "PERCENT".equals(discountType) && new BigDecimal("100").compareTo(discountRate) == 0) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算含税单价，请修改", "PriceTaxTotalCalculator_0", "fi-arapcommon", new Object[0]));
                    e.setCancel(true);
                    return;
                }
            }
        } else if ("toviewinvoice".equals(key)) {
            BillList billList = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // A Set of primary keys counts bills, not rows, so two selected rows of the same bill
            // give size 1 and pass the single-bill check below.
            Set<Object> billIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            if (billIds.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据！", "InvoiceList_10", "fi-ap-formplugin", new Object[0]));
                e.setCancel(true);
            } else if (billIds.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条单据查看！", "InvoiceList_11", "fi-ap-formplugin", new Object[0]));
                e.setCancel(true);
            }
        }


    }

    /**
     * Picks a default organization from the first common filter whose field starts with "org",
     * hides type filters in other-invoice mode, and then sets tblpushap visibility for that
     * organization.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        String firstOrgId = null;
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Iterator<FilterColumn> commonIterator = commonFilterColumns.iterator();
        while (commonIterator.hasNext()) {
            CommonFilterColumn filterColumn = (CommonFilterColumn) commonIterator.next();
            String fieldName = filterColumn.getFieldName();
            List<ComboItem> items = filterColumn.getComboItems();
            // For each org column, the login org wins if it is among the options; otherwise the
            // first option is taken only while nothing is set yet. Example: column A without the
            // login org sets its first item, and a later column B that holds the login org
            // replaces it with the login org.
            if (fieldName.startsWith("org") && items != null && items.size() > 0) {
                // Combo values are strings, so the numeric login org id is turned into a string
                // before comparing.
                String loginOrg = String.valueOf(RequestContext.get().getOrgId());
                for (int i = 0; i < items.size(); i++) {
                    ComboItem item = items.get(i);
                    if (item.getValue().equals(loginOrg)) {
                        firstOrgId = loginOrg;
                        break;
                    }
                }
                if (firstOrgId == null) {
                    firstOrgId = items.get(0).getValue();
                }
            }
            /**
             * 其他发票和普通发票使用同一发票单据，加过滤条件做区分。
             * 打开其他发票时，移除业务类型及发票类型的常用过滤项。
             */
            if (("biztype".equals(fieldName) || "invoicetype".equals(fieldName)) && items != null && items.size() > 0){
                if(isOtrInvoice()){
                    // Removal goes through the iterator so the list can change while it is walked
                    // without a ConcurrentModificationException.
                    commonIterator.remove();
                }
            }
        }

        List<FilterColumn> schemeFilterColumns = args.getFilterContainerInitEvent().getSchemeFilterColumns();
        Iterator<FilterColumn> schemeIterator = schemeFilterColumns.iterator();
        while (schemeIterator.hasNext()) {
            SchemeFilterColumn filterColumn = (SchemeFilterColumn) schemeIterator.next();
            String fieldName = filterColumn.getFieldName();
            List<ComboItem> items = filterColumn.getComboItems();
            /**
             * 其他发票和普通发票使用同一发票单据，加过滤条件做区分。
             * 打开其他发票时，移除业务类型及发票类型的方案过滤项；
             * 未配置显示所有类型时，从三个选项中删除其他发票选项。
             */
            if(("biztype".equals(fieldName) || "invoicetype".equals(fieldName)) && items != null && items.size() > 0){
                if(isOtrInvoice()){
                    schemeIterator.remove();
                    continue;
                }

                // The OTHER option is stripped only when the field has exactly three options; a
                // list of any other size is left as it is.
                if(!isAllType() && items.size() == 3){
                    Iterator<ComboItem> typeIterator = items.iterator();
                    while (typeIterator.hasNext()) {
                        ComboItem next = typeIterator.next();
                        if ("OTHER".equals(next.getValue())) {
                            typeIterator.remove();
                        }
                    }
                }
            }
        }

        // 根据默认组织的参数 ap_001 控制 tblpushap 按钮的可见性
        if (StringUtils.isNotEmpty(firstOrgId)) {
            // The button is visible only when ap_001 for the default org reads 0.
            boolean invoiceRecognitionVisible = this.getInvoiceRecognition(Long.parseLong(firstOrgId),"ap_001");
            this.getView().setVisible(invoiceRecognitionVisible,"tblpushap");
        }
    }

    /**
     * 获取组织的参数值是否为 0
     * @param orgId  组织ID
     * @param key  参数标识
     * @return boolean
     */
    private boolean getInvoiceRecognition(long orgId,String key) {
        // Only a parameter value of exactly 0 gives true; any other returned int hides the button
        // for that organization.
        int i = SystemParameterHelper.getParameterNull(orgId, key);
        return i == 0;
    }

    /**
     * 监听菜单操作
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // synchrocloud uses the success message text to choose between a success notice and a
        // nothing-to-sync tip, suppresses the default message, and then refreshes. toviewinvoice
        // opens the invoice page for the one bill that beforeDoOperation allowed.
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if ("synchrocloud".equals(key)) {
            if (operationResult.isSuccess()) {
                if ("updateCloud_is_success".equals(operationResult.getMessage())) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("同步全票池成功。", "InvoiceList_13", "fi-ap-formplugin", new Object[0]));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("同步状态为无需同步或已同步，以及非发票采集或下载发票生成的收票单无需同步全票池。", "InvoiceList_12", "fi-ap-formplugin", new Object[0]));
                }
                operationResult.setShowMessage(false);
            }

            // The refresh runs whether or not the sync succeeded, so status columns always reload.
            this.getView().invokeOperation("refresh");
        } else if(operationResult != null && operationResult.isSuccess() && "toviewinvoice".equals(key)) {
            List<Object> successIds = operationResult.getSuccessPkIds();
            // The success id is parsed through its string form, so both Long and String primary
            // keys become a long.
            ShowInvoiceCloudPageUtil.viewInvoice(this.getView(), Long.parseLong(String.valueOf(successIds.get(0))));
        }
        // For assign, the message code finbill_update_taxdeduction is swapped for a notice that
        // deduction flags were updated, in place of the default success text.
        if (operationResult != null && operationResult.isSuccess()
                && "assign".equals(key) && "finbill_update_taxdeduction".equals(operationResult.getMessage())) {
            this.getView().showSuccessNotification(ResManager.loadKDString("已根据组织的纳税资质和发票类别更新发票的可抵扣标识，请注意。", "FinApBillEdit_19", "fi-ap-formplugin", new Object[0]));
            //阻断成功消息
            operationResult.setShowMessage(false);
        }
    }

    /**
     * 搜索后，根据查询条件中组织的参数 ap_001 控制 tblpushap 按钮的可见性；
     * 通过超链接打开时，记录所选的发票类型。
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Common-filter org values are ids. For them tblpushap ends visible only if every selected
        // org has ap_001 equal to 0: orgs A(0) then B(1) show, then hide and stop, so the button
        // is hidden. Empty-string values are skipped.
        super.filterContainerSearchClick(args);
        List<Map<String, List<Object>>> customfilter = (List<Map<String, List<Object>>>) args.getSearchClickEvent().getFilterValues().get("customfilter");
        Object isHyper = getView().getFormShowParameter().getCustomParam("isopenbyhyperlink");
        // 常用过滤条件设置
        if (customfilter != null) {
            for (Map<String, List<Object>> filteritem : customfilter) {
                String fieldName = filteritem.get("FieldName").get(0).toString();
                List<Object> values = filteritem.get("Value");
                // 所选组织的参数值均为 0 时显示，否则隐藏
                if (fieldName.startsWith("org") && values != null && !values.isEmpty()) {
                    for (Object object : values) {
                        if (!"".equals(object)) {
                            if (this.getInvoiceRecognition(Long.parseLong(object.toString()),"ap_001")) {
                                this.getView().setVisible(Boolean.TRUE, "tblpushap");
                            } else {
                                this.getView().setVisible(Boolean.FALSE, "tblpushap");
                                break;
                            }
                        }
                    }
                }
                // The invoicetype values are kept only when the list was opened by hyperlink;
                // setFilter then limits the list to them.
                if (isHyper != null && (Boolean)isHyper && "invoicetype".equals(fieldName)) {
                    invoiceTypes = values;
                }
            }
        }

        // 方案过滤条件设置
        List<Map<String, List<Object>>> schemefilter = (List<Map<String, List<Object>>>) args.getSearchClickEvent().getFilterValues().get("schemefilter");
        // Scheme-filter org values are names, so they are resolved to ids through bos_org. Here
        // the first org whose boolean ap_001 is false shows the button and stops the loop, so the
        // button is visible if any matched org is false and hidden when all are true.
        if (schemefilter != null) {
            for (Map<String, List<Object>> filteritem : schemefilter) {
                String fieldName = filteritem.get("FieldName").get(0).toString();
                List<Object> values = filteritem.get("Value");
                if (fieldName.startsWith("org") && values != null && !values.isEmpty()) {
                    DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org", "id",
                            new QFilter[]{new QFilter("name", "in", values)});
                    for (DynamicObject orgInfo : orgCol) {
                        Long org = orgInfo.getLong("id");
                        if (SystemParameterHelper.getParameterBoolean(org,"ap_001")) {
                            this.getView().setVisible(Boolean.FALSE, "tblpushap");
                        } else {
                            this.getView().setVisible(Boolean.TRUE, "tblpushap");
                            break;
                        }
                    }
                }
                // A scheme invoicetype value overwrites one already taken from the common filter
                // in the same search.
                if (isHyper != null && (Boolean)isHyper && "invoicetype".equals(fieldName)) {
                    invoiceTypes = values;
                }
            }
        }
    }

    /**
     * 监听操作回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Closing a child form opened with action id listoperation refreshes the list so its
        // changes appear.
        if ("listoperation".equals(e.getActionId())) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 按是否为其他发票设置新增按钮的显示状态；从应付指定收票打开时提示发票状态
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //设置UI和菜单的显示状态
        boolean otrInvoice = !isOtrInvoice();
        // tblnew and tblnew4otr are exclusive: exactly one create button is visible, depending on
        // other-invoice mode.
        this.getView().setVisible(otrInvoice,"tblnew");
        this.getView().setVisible(isOtrInvoice(),"tblnew4otr");

        // The parameter is read as a String, so the tip appears only for the exact text "true".
        // The tip is shown with a duration of 10000.
        String apAssign = (String) this.getView().getFormShowParameter().getCustomParam("apassign");
        if ("true".equals(apAssign)) {
            this.getView().showTipNotification(ResManager.loadKDString("请关注所选应付的发票状态是否为最新状态，避免造成发票状态异常但仍能指定收票的情况。", "InvoiceList_15", "fi-ap-formplugin", new Object[0]), 10000);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        String formName = "botp_trackerlist";
        // No type filter is added inside botp_trackerlist. Elsewhere, other-invoice mode keeps
        // only OTHER; otherwise OTHER is excluded unless isAllType is true, in which case every
        // type shows.
        if(!formName.equals(this.getView().getFormShowParameter().getFormId())){
            if(isOtrInvoice()){
                qFilters.add(new QFilter("invoicetype","=","OTHER"));
            } else if (!isAllType()) {
                qFilters.add(new QFilter("invoicetype","!=","OTHER"));
            }
        }
        Object isHyper = getView().getFormShowParameter().getCustomParam("isopenbyhyperlink");
        // An "in" filter is added only for hyperlink opening with stored types, on top of the
        // type-mode filter above.
        if (isHyper != null && (Boolean)isHyper && EmptyUtils.isNotEmpty(invoiceTypes)) {
            qFilters.add(new QFilter("invoicetype","in",invoiceTypes));
        }
    }

    /**
     * 判断外部调用的发票类型是否为其他发票
     */
    private boolean isOtrInvoice() {

        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        //如果为Null,返回false;
        if (customParams == null) {
            // Missing parameters, a missing key, or any value other than the exact string "OTHER"
            // all mean normal mode.
            return false;
        }

        Object target = customParams.get(this.invoiceType);
        if (target == null) {
            return false;
        } else {
            return "OTHER".equals(target);
        }
    }

    /**
     * 配置项 ignoreInvoiceType 包含 ap 时显示所有类型，包括其他发票
     */
    private boolean isAllType() {
        String ignore = StdConfig.get("ignoreInvoiceType");
        // This is a substring test, so any config value that contains "ap" anywhere enables all
        // types.
        if (StringUtils.isNotEmpty(ignore) && ignore.contains("ap")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 打开单据时授予权限；其他发票时设置单据标题并传递发票类型参数
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter parameter = e.getParameter();
        // The opened bill gets the right flag whatever the list mode. In other-invoice mode it
        // also gets the caption and the OTHER parameter, so the bill opens in the same mode as the
        // list.
        parameter.setHasRight(true);
        if (isOtrInvoice()) {
            e.getParameter().setCaption(ResManager.loadKDString("其他发票", "InvoiceList_0", "fi-ap-formplugin", new Object[0]));
            parameter.getCustomParams().put(invoiceType, "OTHER");
        }
    }

    /** 如果是其他发票，去掉指定列 **/
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // In other-invoice mode the purchase org, amount, tax, asstactname and buyer columns are
        // dropped before the list is built.
        if(isOtrInvoice()){
            List<IListColumn> columns = args.getListColumns();
            Iterator<IListColumn> iterator = columns.iterator();
            while (iterator.hasNext()) {
                IListColumn iListColumn = iterator.next();
                String key = iListColumn.getListFieldKey();
                if("purorg.name".equals(key) || "amount".equals(key ) || "tax".equals(key)
                    || "asstactname".equals(key) || "buyer.name".equals(key)){
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        switch (key) {
            case "tblclose":
                // Closing the form clears ConfigCache, so the next use reloads its configuration.
                ConfigCache.clear();
                break;
            default:
                break;
        }
        List<String> matchKeys = Arrays.asList("tblbillmatch","tblentrymatch","tblmatchrecord");
        // All three match buttons run the same flow through invoiceMatch.
        if(matchKeys.contains(key)) {
            // 执行匹配
            this.invoiceMatch(key);
        }
    }

    /**
     * Runs inv4matchinv on the distinct selected invoice ids and, only on success, opens
     * ap_matchinvoice in a new main tab with those ids. An empty selection shows a tip and stops.
     */
    private void invoiceMatch(String key){
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据操作！", "InvoiceList_6", "fi-ap-formplugin", new Object[0]));
            return;
        }
        Set<Object> invids = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());

        //先执行完成匹配操作
        OperationResult result = OperationServiceHelper.executeOperate("inv4matchinv", "ap_invoice", invids.toArray(), OperateOption.create());
        if(!result.isSuccess()){
            // The exception carries the operation's message and stops the flow before the matching
            // form can open.
            throw new KDBizException(ResManager.loadKDString("发票匹配失败, %s", "InvoiceList_14", "fi-ap-formplugin", new Object[]{result.getMessage()}));
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>();
        formShowParameter.setFormId("ap_matchinvoice");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCaption(ResManager.loadKDString("发票智能匹配", "InvoiceMatchEdit_0", "fi-ap-formplugin", new Object[0]));
        // The form receives the same id Set that was passed to the operation.
        customParams.put("invids", invids);
        formShowParameter.setCustomParams(customParams);
        this.getView().showForm(formShowParameter);
    }


    @Override
    public void afterBindData(EventObject e) {
        // After data binding, the hide-buttons step runs with the ap_invoice app identifier
        // against this list view.
        super.afterBindData(e);
        // 隐藏无用操作按钮
        OperationUtils.setListButtonUnvisibleByAppId("ap_invoice",getView());
    }

}
