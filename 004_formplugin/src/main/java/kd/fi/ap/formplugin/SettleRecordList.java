/*
 * Drives the list of payable settlement records. It presets or hides the filter panel from custom
 * parameters passed by the opener, and narrows the query to one org, optional settlement sequences
 * and payable-related settlement relations. Hyperlinks open the record's own bill or the
 * counterpart bill. Reverse settlement is gated in beforeItemClick by unSettleVerify, which may
 * cancel the click and show a confirm; a Yes in confirmCallBack invokes "unsettle" again. A
 * successful "modifysettledate" operation leads to validation and a modal dialog, whose returned
 * dates feed the "updatesettledate" operation in closedCallBack. Two per-org caches live as long
 * as the plugin instance.
 */
package kd.fi.ap.formplugin;

import java.util.ArrayList;
import java.util.Date;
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
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.helper.SystemParameterHelper;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.enums.SettleBillTypeEnum;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * <p>款项结算记录列表插件</p>
 *
 */
public class SettleRecordList extends AbstractListPlugin {

    /**
     * Per-org cache filled by getSystemParameter. It is keyed by org only, so for an org it hands
     * back the first value read, whatever parameter name is passed later.
     */
    private Map<Long, Boolean> ap032ParamMap = new HashMap<>(8);

    /**
     * Per-org cache of InitHelper objects built on "ap_init", read by unSettleVerify to get the
     * current period date.
     */
    private Map<Long, InitHelper> initMap = new HashMap<>(8);
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Reached when the dialog opened by openModifySettleDateView closes. A null return value
        // runs no operation, so the records stay unchanged.
        if ("updateSettleDate".equals(e.getActionId())) {
            if(e.getReturnData() != null){
                Map<String, Date> returnData = (Map<String, Date>)e.getReturnData();
                Date newDate = returnData.get("newdate");
                Date currentDate = returnData.get("currentdate");

                OperateOption option = OperateOption.create();
                // Both dates travel as JSON strings in operation variables, under the same keys
                // the dialog returned them with; after the operation afterDoOperation refreshes
                // the list.
                option.setVariableValue("newdate", SerializationUtils.toJsonString(newDate));
                option.setVariableValue("currentdate",SerializationUtils.toJsonString(currentDate));
                this.getView().invokeOperation("updatesettledate",option);
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // "org" and "asstacttype" are set by whoever opened this list. When a parameter is absent,
        // its filter column keeps its own default.
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        String orgId = (String)listShowParameter.getCustomParam("org");
        String asstactType = (String)listShowParameter.getCustomParam("asstacttype");
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();

        for (FilterColumn column : filterColumnList) {
            // The org id arrives as a string and is matched against the common filter column
            // "org.id".
            if (orgId != null && "org.id".equals(column.getFieldName())) {
                // 设置组织默认值
                column.setDefaultValue(orgId);
            } else if (asstactType != null && "mainasstacttype".equals(column.getFieldName())) {
                // 设置往来类型默认值
                column.setDefaultValue(asstactType);
            }
        }

        // 指定了校验标识或结算序号时隐藏过滤栏
        Object checkKey = listShowParameter.getCustomParam("checkKey");
        Object settleSeq = listShowParameter.getCustomParam("settleseq");
        // Clearing the common and scheme column lists, besides hiding the container, leaves no
        // user filter conditions. The rows are then limited only by what setFilter builds from the
        // same custom parameters.
        if (!EmptyUtils.isEmpty(checkKey) || !EmptyUtils.isEmpty(settleSeq)) {
            this.getView().setVisible(Boolean.FALSE, "filtercontainerap");
            filterColumnList.clear();
            args.getFilterContainerInitEvent().getSchemeFilterColumns().clear();
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // The main counterpart picker and the entry counterpart picker get the same restriction.
        if ("mainasstactid.name".equals(fieldName) || "asstactid.name".equals(fieldName)) {
            // 往来户只显示已审核数据
            args.getQfilters().add(new QFilter("status", "=", "C"));
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        // unSettleVerify returns true when at least one audited selected record has a voucher or
        // lies past the current period. The click is then cancelled, and unsettle runs only
        // through confirmCallBack. If it throws, the click stops with that message.
        if ("unsettle".equals(key)) {
            // 反结算前校验
            evt.setCancel(unSettleVerify());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The refresh runs whether or not the operation succeeded, so the list always shows the
        // state after the attempt.
        if ("unsettle".equals(args.getOperateKey())) {
            if (args.getOperationResult().isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("\u53cd\u7ed3\u7b97\u6210\u529f\u3002", "SettleRecordList_0", "fi-ap-formplugin", new Object[0]));
            }
            getView().invokeOperation("refresh");
        }else if("updatesettledate".equals(args.getOperateKey())){
            getView().invokeOperation("refresh");
        }else if("modifysettledate".equals(args.getOperateKey())){
            if (args.getOperationResult().isSuccess()) {
                // 修改结算日期
                openModifySettleDateView();
            }
        }
    }

    /**
     * Queries only the selected records that are audited; other selected rows are ignored here.
     * For each row it throws if the record has a voucher and the org's ap_032 flag is true. It
     * sets a single flag when any record has a voucher, or when getDiffDays from its settle date
     * to the org's current date is positive. When the flag is set it shows a confirm, worded
     * differently for one row and for several, whose callback id is "unsettleCallBack". It returns
     * the flag.
     */
    public boolean unSettleVerify(){
        BillList billList = this.getControl("billlistap");

        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] pks =  selectedRows.getPrimaryKeyValues();
        DynamicObjectCollection datas = QueryServiceHelper.query("ap_settlerecord",
                "id,org,settledate,isvoucher,settleseq",
                new QFilter[]{new QFilter("id", "in", pks),
                        new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())});
        // One flag covers the whole selection, so a single qualifying record is enough to ask for
        // confirmation for all of them.
        Boolean isVcherOrClose = Boolean.FALSE;
        for(DynamicObject data : datas){
            boolean isvoucher = data.getBoolean("isvoucher");
            long orgId = data.getLong("org");
            Boolean ap032 = getSystemParameter(orgId, "ap_032");
            if (ap032 && isvoucher) {
                throw new KDBizException(ResManager.loadKDString("\u7ed3\u7b97\u8bb0\u5f55\u5df2\u751f\u6210\u51ed\u8bc1\uff0c\u4e0d\u5141\u8bb8\u53cd\u7ed3\u7b97\u3002", "SettleRecordList_6", "fi-ap-formplugin", new Object[0]));

            }
            InitHelper init = getInitInfo(orgId);
            // The org's start date stands in when no current date has been set yet.
            Date currentDate = init.getCurrentDate() != null ? init.getCurrentDate() : init.getStartDate();
            if (isvoucher || DateUtils.getDiffDays(data.getDate("settledate"), currentDate)>0){
                isVcherOrClose = Boolean.TRUE;
            }
        }

        // 结算记录已跨期或者已生成凭证，反结算将生成红冲的结算记录，是否继续？
        if (isVcherOrClose && selectedRows.size() > 1) {
            // 多条
            this.getView().showConfirm(ResManager.loadKDString("\u5b58\u5728\u5df2\u8de8\u671f\u6216\u5df2\u751f\u6210\u51ed\u8bc1\u7684\u6570\u636e\uff0c\u53cd\u7ed3\u7b97\u5c06\u751f\u6210\u7ea2\u51b2\u7684\u7ed3\u7b97\u8bb0\u5f55\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", "SettleRecordList_1", "fi-ar-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("unsettleCallBack"));
        } else if (isVcherOrClose && selectedRows.size() == 1) {
            // 单条
            this.getView().showConfirm(ResManager.loadKDString("\u7ed3\u7b97\u8bb0\u5f55\u5df2\u8de8\u671f\u6216\u751f\u6210\u51ed\u8bc1\uff0c\u53cd\u7ed3\u7b97\u5c06\u751f\u6210\u7ea2\u51b2\u7684\u7ed3\u7b97\u8bb0\u5f55\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", "SettleRecordList_1", "fi-ar-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("unsettleCallBack"));
        }
        // True cancels the toolbar click. False, with no dialog shown, lets unsettle run straight
        // away.
        return isVcherOrClose;
    }

    /**
     * Reads the boolean system parameter once per org and serves later calls from ap032ParamMap.
     */
    private Boolean getSystemParameter(long orgId, String param) {
        Boolean ap032 = ap032ParamMap.get(orgId);
        if(ap032 == null){
            ap032 = SystemParameterHelper.getParameterBoolean(orgId, param);
            ap032ParamMap.put(orgId,ap032);
        }
        return ap032;
    }

    /**
     * Builds an InitHelper for the org on the "ap_init" entity the first time and reuses it for
     * later rows of the same org.
     */
    private InitHelper getInitInfo(long orgId) {
        InitHelper init = this.initMap.get(orgId);
        if (EmptyUtils.isEmpty(init)) {
            init = new InitHelper(orgId, "ap_init");
            initMap.put(orgId,init);
        }

        return init;
    }

    /**
     * Only a Yes on the "unsettleCallBack" confirm triggers the operation; any other result or
     * callback id does nothing.
     */
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackID = e.getCallBackId();
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        if (Objects.equals(callBackID, "unsettleCallBack") && isOK) {
            getView().invokeOperation("unsettle");
        }
    }

    /**
     * Computes maxDate from the selected records: the latest business date on the main bill and
     * entry rows, raised to the latest book date of linked financial AR and AP bills. It stops
     * with a message if the rows span several orgs, or if any record has a voucher, or if every
     * selected record is closed. Otherwise it opens the modal "ap_modifysettledate" form with the
     * org, the init entity and maxDate. The form returns through the "updateSettleDate" close
     * callback.
     */
    private void openModifySettleDateView() {

        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        Object[] pks =  selectedRows.getPrimaryKeyValues();
        // Entry fields are selected, so the query returns one row per entry and a record can
        // appear several times. That is why the sequences are made distinct below, and why ids are
        // gathered into sets.
        DynamicObjectCollection datas = QueryServiceHelper.query("ap_settlerecord",
                "id,org,settledate,isvoucher,settleseq,mainbizdate,billentity,mainbillid,entry.billdate,entry.billid,entry.e_billentity",
                new QFilter[]{new QFilter("id", "in", pks)});
        Set<Long> orgPks = new HashSet<>();
        // Sequence numbers of records with a voucher; any entry here blocks the dialog.
        List<String> settleSeqList = new ArrayList<String>(64);
        // Seeds the maximum with the first row's main business date; getMaxBizDate only ever
        // raises it.
        Date maxDate = datas.get(0).getDate("mainbizdate");
        Map<String,Set<Long>> billIdsMap = new HashMap<>(16);
        for(DynamicObject data : datas){
            orgPks.add(data.getLong("org"));
            boolean isVoucher = data.getBoolean("isvoucher");
            String settleSeq = data.getString("settleseq");
            if (isVoucher) {
                settleSeqList.add(settleSeq);
            }

            maxDate = getMaxBizDate(data, billIdsMap, maxDate);
        }
        // The later book date it returns raises maxDate above the business dates where needed.
        maxDate = getMaxBookDate(billIdsMap, maxDate);

        // The org check comes first, so the voucher and closed-period checks run only for a
        // single-org selection.
        if (orgPks.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u540c\u4e00\u7ec4\u7ec7\u4e0b\u7684\u6570\u636e\u6267\u884c\uff01", "SettleRecordList_2", "fi-ap-formplugin", new Object[0]));
            return;
        } else if (EmptyUtils.isNotEmpty(settleSeqList)) {
            // The header is filled with the total row count and the voucher row count; the body
            // has one line per distinct sequence. Example: 3 rows, 2 of them with a voucher and
            // both with sequence 7, give the numbers 3 and 2 and a single body line for 7.
            this.getView().showMessage(String.format(
                    ResManager.loadKDString("\u5171%1$s\u5f20\u5355\u636e\uff0c\u4e0d\u7b26\u5408\u6761\u4ef6%2$s\u5f20", "SettleRecordList_3",
                            "fi-ap-formplugin", new Object[0]),
                    datas.size(), settleSeqList.size()),
                    String.join("",
                            settleSeqList.stream()
                                    .distinct()
                                    .map(seq -> ResManager.loadKDString(
                                            "\u7ed3\u7b97\u5e8f\u53f7%s\uff1a\u5df2\u751f\u6210\u51ed\u8bc1\u7684\u7ed3\u7b97\u8bb0\u5f55\u4e0d\u5141\u8bb8\u4fee\u6539\u7ed3\u7b97\u65e5\u671f\u3002",
                                            "SettleRecordList_4", "fi-ap-formplugin",
                                            new Object[] { seq }) + "\n")
                                    .collect(Collectors.toList())),
                    MessageTypes.Default);
            return;
        } else {
            //已关帐日期
            InitHelper init = new InitHelper(orgPks.iterator().next(),"ap_init");
            // Uses the only org left in orgPks and builds a fresh InitHelper rather than using
            // initMap. A null current date skips the closed-period check entirely.
            Date currentDate = init.getCurrentDate();
            if(!ObjectUtils.isEmpty(currentDate)){
                Set<Long> billPks = new HashSet<>();
                for(DynamicObject data : datas){
                    //单据已关账，不能修改
                    Date settleDate = data.getDate("settledate");
                    if (DateUtils.getDiffDays(settleDate, currentDate) > 0) {
                        billPks.add(data.getLong("id"));
                    }
                }
                // The dialog is blocked only when every selected key is closed. billPks is a set,
                // so duplicate entry rows count once. Example: 3 selected and 2 closed still opens
                // the dialog.
                if(billPks.size() == pks.length){
                    this.getView().showTipNotification(ResManager.loadKDString("\u6240\u9009\u7ed3\u7b97\u8bb0\u5f55\u65e5\u671f\u5df2\u7ecf\u5173\u8d26\uff0c\u4e0d\u5141\u8bb8\u4fee\u6539", "SettleRecordList_5",
                            "fi-ap-formplugin", new Object[0]));
                    return;
                }
            }

        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ap_modifysettledate");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id matches the one closedCallBack checks before invoking "updatesettledate".
        showParameter.setCloseCallBack(new CloseCallBack(this, "updateSettleDate"));
        showParameter.getCustomParams().put("org",orgPks.iterator().next());
        showParameter.getCustomParams().put("initentity","ap_init");
        //将单据最大日期传递给弹框
        showParameter.getCustomParams().put("maxDate",maxDate.getTime());
        getView().showForm(showParameter);
    }

    /**
     * Raises maxDate to the later of this row's main business date and entry business date. It
     * then files the main bill id under the main bill entity, and the entry bill id under the
     * entry bill entity, in billIdsMap. Example: main on day 10, entry on day 12 and maxDate on
     * day 11 give day 12.
     */
    public Date getMaxBizDate(DynamicObject data,Map<String,Set<Long>> billIdsMap,Date maxDate){
        String billEntity = data.getString("billentity");
        Date mainBizDate = data.getDate("mainbizdate");
        String entryBillEntity = data.getString("entry.e_billentity");
        Date entryBizDate = data.getDate("entry.billdate");
        //取两个日期较大值判断单据已是否关账
        if(mainBizDate.after(entryBizDate)){
            maxDate = (maxDate.after(mainBizDate) ? maxDate : mainBizDate);
        }else{
            maxDate = (maxDate.after(entryBizDate) ? maxDate : entryBizDate);
        }

        //主单
        getBIllIdsMap(billEntity, data, billIdsMap, "mainbillid");
        //分录
        getBIllIdsMap(entryBillEntity, data, billIdsMap, "entry.billid");
        return maxDate;

    }

    /**
     * Looks only at ids filed under "ar_finarbill" and "ap_finapbill"; other entities in the map
     * are ignored. Each query sorts by bookdate descending and fetches one row. A later book date
     * raises maxDate, and a null book date leaves it unchanged.
     */
    public Date getMaxBookDate(Map<String,Set<Long>> billIdsMap,Date maxDate){
        //应收单据
        if(billIdsMap.get("ar_finarbill") != null){
            DynamicObjectCollection finArBills = QueryServiceHelper.query("ar_finarbill",
                    "id,bookdate",
                    new QFilter[]{new QFilter("id", "in", billIdsMap.get("ar_finarbill"))},"bookdate desc",1);
            if(finArBills.size() > 0){
                Date bookDate = finArBills.get(0).getDate("bookdate");
                maxDate = bookDate != null ? (maxDate.after(bookDate) ? maxDate : bookDate) : maxDate;
            }
        }

        //应付单据
        if(billIdsMap.get("ap_finapbill") != null){
            DynamicObjectCollection finApBills = QueryServiceHelper.query("ap_finapbill",
                    "id,bookdate",
                    new QFilter[]{new QFilter("id", "in", billIdsMap.get("ap_finapbill"))},"bookdate desc",1);
            if(finApBills.size() > 0){
                Date bookDate = finApBills.get(0).getDate("bookdate");
                maxDate = bookDate != null ? (maxDate.after(bookDate) ? maxDate : bookDate) : maxDate;
            }
        }
        return maxDate;
    }

    /**
     * Adds the row's id, read from the given field, to the set for the entity and creates the set
     * on first use. It returns the same map it was given, and callers ignore the result.
     */
    private Map<String,Set<Long>> getBIllIdsMap(String billEntity,DynamicObject data,Map<String,Set<Long>> billIdsMap,String billId){
        Set<Long> billIds = billIdsMap.get(billEntity);
        if(billIds != null){
            billIds.add(data.getLong(billId));
        }else{
            billIds = new HashSet<>(16);
            billIds.add(data.getLong(billId));
            billIdsMap.put(billEntity,billIds);
        }
        return billIdsMap;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 表头组织数据权限过滤
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        Object org = listShowParameter.getCustomParam("org");
        Object checkKey = listShowParameter.getCustomParam("checkKey");
        // With an "org" parameter the org is pinned as the main org filter. With "settleseq" also
        // set, it holds a JSON list of longs, and only records in those sequences created by the
        // current user are shown.
        if (org != null) {
            // 固定组织条件
            e.setMainOrgQFilter(new QFilter("org", "=", Long.valueOf(org.toString())));
            List<QFilter> qFilters = e.getQFilters();
            String settleSeqJson = (String)listShowParameter.getCustomParam("settleseq");
            if (!StringUtils.isEmpty(settleSeqJson)) {
                List<Long> settleSeqs = SerializationUtils.fromJsonStringToList(settleSeqJson, Long.class);
                qFilters.add(new QFilter("settleseq", "in", settleSeqs));
                // 查看自己生成的结算记录
                long userId = RequestContext.get().getCurrUserId();
                qFilters.add(new QFilter("creator", "=", userId));
            } else {
                // Without "settleseq", the org parameter is removed and the show parameter is
                // cached again, so later setFilter calls no longer pin the org.
                listShowParameter.getCustomParams().remove("org");
                getView().cacheFormShowParameter();
            }
        }
        // With a checkKey the relation filter is skipped, so every settlement relation can show.
        if (EmptyUtils.isEmpty(checkKey)) {
            // 只展示应付相关的结算关系
            List<String> settleRelations = new ArrayList<>();
            settleRelations.add(SettleRelationEnum.APPAYSETTLE.getValue());
            settleRelations.add(SettleRelationEnum.APSELF.getValue());
            settleRelations.add(SettleRelationEnum.PAYSELF.getValue());
            settleRelations.add(SettleRelationEnum.APLIQUIDATIONSETTLE.getValue());
            settleRelations.add(SettleRelationEnum.APARSETTLE.getValue());
            settleRelations.add(SettleRelationEnum.PAYTRANS.getValue());
            settleRelations.add(SettleRelationEnum.APWRITEOFF.getValue());
            settleRelations.add(SettleRelationEnum.PAYRECSETTLE.getValue());
            settleRelations.add(SettleRelationEnum.APRECSETTLE.getValue());
            settleRelations.add(SettleRelationEnum.PREMSETTLE.getValue());
            e.getQFilters().add(new QFilter("settlerelation", "in", settleRelations));
        }

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);

        int rowIndex = args.getHyperLinkClickEvent().getRowIndex();

        String fieldName = args.getHyperLinkClickEvent().getFieldName();

        BillList billList = (BillList)args.getHyperLinkClickEvent().getSource();
        Object pkId = billList.getFocusRowPkId();
        // Loads the focused record with the main bill fields and the entry bill fields that both
        // links need.
        DynamicObject rowData = BusinessDataServiceHelper.loadSingle(pkId,"ap_settlerecord","id,mainbilltype,mainbillid,billentity,entry.id,entry.billtype,entry.billid,entry.e_billentity");
        if ("billno".equals(fieldName)) {
            args.setCancel(true);
            // 单据编号超链 查看本方原始单据
            BillShowParameter param =new BillShowParameter();
            param.setPkId(rowData.get("mainbillid"));;
            param.setStatus(OperationStatus.VIEW);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            String billEntity = rowData.getString("billentity");
            // When billentity is empty the main bill type is mapped instead; getFormIdByType
            // returns null for types it does not list.
            if (ObjectUtils.isEmpty(billEntity)) {
                String mainBillType = rowData.getString("mainbilltype");
                billEntity = getFormIdByType(mainBillType);
            }

            param.setFormId(billEntity);
            getView().showForm(param);
        }else if ("billnum".equals(fieldName)) {
            args.setCancel(true);
            // 对冲单据编号超链 查看对方关联单据
            BillList list = this.getControl("billlistap");
            // Turns the clicked row index into an entry primary key taken from the selected rows.
            // A row with rowKey -1 takes the position after the previous one, and any other row
            // sets the position to its own key. Example: keys 0, -1, -1 give positions 0, 1, 2, so
            // rowIndex 2 picks the third row. If nothing matches, rowId stays 0 and no entry is
            // found below.
            int indexOffset = -1;
            long rowId = 0;
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            for (ListSelectedRow row : selectedRows) {
                int rowKey = row.getRowKey();
                if (rowKey==-1) {
                    indexOffset++;
                    if (rowIndex==indexOffset) {
                        rowId = (Long)row.getEntryPrimaryKeyValue();
                        break;
                    }
                } else {
                    indexOffset = rowKey;
                    if (rowIndex==rowKey) {
                        rowId = (Long)row.getEntryPrimaryKeyValue();
                        break;
                    }
                }
            }

            DynamicObjectCollection entryColl = rowData.getDynamicObjectCollection("entry");
            DynamicObject entry = null;
            for(DynamicObject entryObj : entryColl){
                long entryId = (Long)entryObj.getPkValue();
                if(rowId == entryId){
                    entry = entryObj;
                    break;
                }
            }


            // Opens the counterpart bill only when the entry is found and has a bill type;
            // otherwise the cancelled click opens nothing.
            if(entry != null && !ObjectUtils.isEmpty(entry.getString("billtype")) ){
                String billEntity = entry.getString("e_billentity");
                if(ObjectUtils.isEmpty(billEntity)){
                    billEntity = getFormIdByType(entry.getString("billtype"));
                }

                BillShowParameter param =new BillShowParameter();
                param.setPkId(entry.get("billid"));;
                param.setStatus(OperationStatus.VIEW);
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.setFormId(billEntity);
                getView().showForm(param);

            }
            return;
        }
    }

    /**
     * Maps a settlement bill type to the form id used to open it. The borrow types reuse the
     * financial AP and AR bill forms, and any unlisted type gives null.
     */
    private String getFormIdByType(String billType) {
        String formId = null;
        if (SettleBillTypeEnum.APPAY.getValue().equals(billType)
                || SettleBillTypeEnum.OTHERPAY.getValue().equals(billType)) {
            // 付款单
            formId = "cas_paybill";
        } else if (SettleBillTypeEnum.PAID.getValue().equals(billType)) {
            formId = "ap_paidbill";
        } else if (SettleBillTypeEnum.LIQUIDATION.getValue().equals(billType)) {
            formId = "ap_liquidation";
        } else if (SettleBillTypeEnum.PURCHASE.getValue().equals(billType)
                || SettleBillTypeEnum.FEE.getValue().equals(billType)
                || SettleBillTypeEnum.TRANSPAY.getValue().equals(billType)
                || SettleBillTypeEnum.OTHERAP.getValue().equals(billType)
                || SettleBillTypeEnum.PURFEEAP.getValue().equals(billType)) {
            // 财务应付单
            formId = "ap_finapbill";
        } else if (SettleBillTypeEnum.STANDARD.getValue().equals(billType)
                || SettleBillTypeEnum.EXPENSE.getValue().equals(billType)
                || SettleBillTypeEnum.OTHERAR.getValue().equals(billType)) {
            // 财务应收单
            formId = "ar_finarbill";
        } else if (SettleBillTypeEnum.APBORROW.getValue().equals(billType)) {
            formId = "ap_finapbill";
        } else if (SettleBillTypeEnum.ARBORROW.getValue().equals(billType)) {
            formId = "ar_finarbill";
        }
        return formId;
    }

}
