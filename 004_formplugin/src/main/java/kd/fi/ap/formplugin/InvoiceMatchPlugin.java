/*
 * Form plugin for an invoice-matching page that works on one invoice receipt, named by the "param"
 * custom parameter. On creation it restores settings from the receipt's saved match record or
 * picks defaults, then loads the receipt's entries. Later user edits go to EnumMatchAction
 * handlers, and bills picked in a selection list are loaded into the active chain tab. Before the
 * "match" operation it builds result rows. Shared state lives in the page cache: the chain data
 * from MatchBillChainHelper, "matchRecordCache", and one "matchresultcache_<invpk>" per receipt
 * entry. Releasing the page frees the receipt's mutex lock.
 */
package kd.fi.ap.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.invoicematch.ApInvoiceMatchBillLoader;
import kd.fi.ap.business.invoicematch.IMatchBillLoader;
import kd.fi.ap.business.invoicematch.MatchBillLoaderFactory;
import kd.fi.ap.business.invoicematch.helper.EnumMatchAction;
import kd.fi.ap.business.invoicematch.helper.MatchBillChainHelper;
import kd.fi.ap.business.invoicematch.helper.MatchBillLoaderParam;
import kd.fi.ap.business.invoicematch.helper.MutexLockHelper;
import kd.fi.ap.enums.EnumDirection;
import kd.fi.ap.enums.InvMatchType;
import kd.fi.ap.enums.MatchRuleType;
import kd.fi.ap.vo.InvoiceMatchParam;
import kd.fi.ap.vo.MatchActionParam;
import kd.fi.ap.vo.MatchBillChain;
import kd.fi.ap.vo.MatchResult;
import kd.fi.ap.vo.MatchResultItem;
import kd.fi.ap.vo.Relation;
import kd.fi.arapcommon.util.EmptyUtils;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The class declares no fields, so every callback re-reads its state from the model, the page
 * cache or the form's custom parameter.
 */
public class InvoiceMatchPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each chain in the cached chain data adds its toolbar identifier, so clicks on any
        // chain's toolbar reach itemClick. There, keys ending in "addrow" are resolved against the
        // chain map.
        List<MatchBillChain.MatchChain> chains = MatchBillChainHelper.getChainData(this.getPageCache()).getChains();
        String[] toolbarKeys = chains.stream().map(MatchBillChain.MatchChain::getToolbarIdentify).toArray(String[]::new);
        this.addItemClickListeners(toolbarKeys);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void initialize() {
        super.initialize();

        IFormView view = this.getView();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        EntryGrid entryGrid = this.getControl("entry");
        // The model and view are captured once here. Every selection change on the receipt grid is
        // then forwarded as INV_SEL_CHANGE together with the current view-mode flag.
        entryGrid.addSelectRowsListener(new SelectRowsEventListener() {
            @Override
            public void selectRowsChange(SelectRowsEvent evt) {
                SelectRowsEventListener.super.selectRowsChange(evt);
                EnumMatchAction.INV_SEL_CHANGE.action(new MatchActionParam(model, view, evt, getParam().isViewMode()));
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Chain data must be in the page cache before removeChain, loadInvoiceEntry and the other
        // handlers read it.
        MatchBillChainHelper.initPageChainData(this.getView().getPageCache());
        InvoiceMatchParam param = this.getParam();

        // Stays true when no history exists, so the receipt-node chain is kept by default.
        boolean matchRec = true;
        // 判断是否存在历史操作，如果存在，则取历史存储记录值作为默认值
        DynamicObject[] matchRecords = queryMatchRecord();
        Object matchType;
        Object chooseRule;
        Object invMatch;
        if (EmptyUtils.isNotEmpty(matchRecords)) {
            // Only the first record found is used to restore settings.
            DynamicObject matchRecord = matchRecords[0];
            matchType = matchRecord.get("matchtype");
            chooseRule = matchRecord.get("chooserule");
            invMatch = matchRecord.get("invmatch");
            matchRec = (Boolean) matchRecord.get("matchrec");

            // 非查看模式下，提示用户已按历史记录切换匹配模式
            if (!param.isViewMode()) {
                String entryString = ResManager.loadKDString("明细", "InvoiceMatchPlugin_1", "fi-ap-formplugin");
                String billString = ResManager.loadKDString("整单", "InvoiceMatchPlugin_2", "fi-ap_ext-form");
                String tipString = ResManager.loadKDString("根据此收票单匹配记录的历史操作，已为您切换到%s匹配模式", "InvoiceMatchPlugin_0", "fi-ap-formplugin");
                // The tip shows the entry label when the stored invmatch equals the ENTRY name,
                // and the bill label for any other value.
                this.getView().showTipNotification(String.format(tipString, invMatch.equals(InvMatchType.ENTRY.name()) ? entryString : billString));
            }

            // 禁止编辑选单规则、匹配基准、匹配入账节点等字段
            this.getView().setEnable(Boolean.FALSE, "chooserule", "matchtype", "matchrec");
        } else {
            // 默认值
            String bizType = param.getBizType();
            // Example: bizType "FEE" gives basis AMT and any other type gives QTY. The rule is
            // always ORDER, and invmatch comes from the parameter's match type.
            boolean isFee = bizType.equals("FEE");
            matchType = isFee ? "AMT" : "QTY";
            chooseRule = "ORDER";
            invMatch = param.getMatchType();
        }
        this.getModel().setValue("matchtype", matchType);
        this.getModel().setValue("chooserule", chooseRule);
        this.getModel().setValue("invmatch", invMatch);
        // 设置已经传递进来的收票单
        this.getModel().setValue("invoicebill", param.getInvoicePk());
        // 设置明细与整单查看的标记
        this.getModel().setValue("viewmode", param.isViewMode());
        /// 匹配入账节点
        this.getModel().setValue("matchrec", matchRec);

        // When the receipt node is off, the "im_purreceivebill" chain is dropped from the cached
        // chain data before any entries are loaded.
        if (!matchRec) {
            MatchBillChainHelper.removeChain(this.getView().getPageCache(), "im_purreceivebill");
        }

        // 加载发票分录
        this.loadInvoiceEntry();

        MatchActionParam matchParam = new MatchActionParam((AbstractFormDataModel) this.getModel(), this.getView(),e,this.getParam().isViewMode());
        // 根据选单规则设置收票单的排序方式
        EnumMatchAction.CHOOSE_RULE_CHANGE.action(matchParam);

        // 查看模式，设置为不可编辑
        if (param.isViewMode()) {
            EnumMatchAction.VIEW_MODE.action(matchParam);
        }
    }

    /**
     * Checks the page cache first. The array is stored Base64-serialized under "matchRecordCache".
     * Only non-empty results are cached, so a receipt with no record hits the database on every
     * call. The query filters by the receipt primary key and loads the header settings plus the
     * matchentry bill and AP-bill identifiers.
     */
    private DynamicObject[] queryMatchRecord() {
        String matchRecordCache = this.getPageCache().get("matchRecordCache");
        if (StringUtils.isNotEmpty(matchRecordCache)) {
            return (DynamicObject[]) SerializationUtils.deSerializeFromBase64(matchRecordCache);
        }
        DynamicObject[] matchRecords = BusinessDataServiceHelper.load("invoice_match_record", String.join(",", "invmatch", "chooserule", "matchtype", "matchrec",
                "matchentry.bill_type", "matchentry.invpk",
                "matchentry.matchtype", "matchentry.matchqty", "matchentry.matchamt",
                "matchentry.billentryid", "matchentry.billid", "matchentry.apbillid", "matchentry.apbillentryid"),
                new QFilter("invoicebill", "=", this.getParam().getInvoicePk()).toArray());
        if (EmptyUtils.isNotEmpty(matchRecords)) {
            this.getPageCache().put("matchRecordCache", SerializationUtils.serializeToBase64(matchRecords));
        }
        return matchRecords;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 在整单模式下，选择框禁用；在明细模式下，默认选中第一行
        String invMatch = (String) this.getModel().getValue("invmatch");
        Map<String, Object> args = new HashMap<>(64);
        // In BILL mode only the "selchexkbox" flag is sent. In any other mode the map stays empty
        // and the first row is selected instead.
        if (invMatch.equals(InvMatchType.BILL.name())) {
            args.put("selchexkbox", Boolean.FALSE);
        } else {
            // 明细匹配时，默认选中第一行
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entry");
            entryGrid.selectRows(0);
        }
        // 设置整单选择框
        this.getView().updateControlMetadata("entry", args);
    }

    /**
     * 加载收票单分录
     */
    private void loadInvoiceEntry() {
        // The receipt's own entries always load through the main chain, not through a tab chain.
        MatchBillLoaderParam matchParam = MatchBillLoaderParam.New()
                .setMatchChain(MatchBillChain.mainChain)
                .setView(this.getView())
                .setModel((AbstractFormDataModel) this.getModel())
                .setMatchParam(this.getParam());
        IMatchBillLoader loader = new ApInvoiceMatchBillLoader(matchParam);
        loader.loadDatas();
    }

    // 获取参数
    private InvoiceMatchParam getParam() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        JSONObject customParamJson = (JSONObject) formShowParameter.getCustomParam("param");
        return JSON.toJavaObject(customParamJson, InvoiceMatchParam.class);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Amount and quantity keys are gathered from all chains, so an edit to any chain's match
        // amount or quantity field reaches MODIFY_ENTRY.
        List<MatchBillChain.MatchChain> chains = MatchBillChainHelper.getChainData(this.getPageCache()).getChains();
        List<String> amtKeys = chains.stream().map(MatchBillChain.MatchChain::getMatchAmtKey).collect(Collectors.toList());
        List<String> qtyKeys = chains.stream().map(MatchBillChain.MatchChain::getMatchQtyKey).collect(Collectors.toList());

        // Here the rule and basis changes only ask for confirmation. The clearing itself happens
        // in confirmCallBack, and only when the user answers Yes.
        if ("chooserule".equals(key)) {
            // 选单规则变化时，弹出确认弹窗，提示用户此操作会清空当前已经匹配的内容
            String tipMessage = ResManager.loadKDString("更改选单规则将清空当前已经匹配的分录，是否继续？", "InvoiceMatchPlugin_3", "fi-ap-formplugin");
            this.getView().showConfirm(tipMessage, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("chooserulechange"));
        } else if (key.equals("matchtype")) {
            // 匹配基准变化时，弹出确认弹窗，提示用户此操作会清空当前已经匹配的内容
            String tipMessage = ResManager.loadKDString("切换匹配基准将清空当前已经匹配的分录，是否继续？", "InvoiceMatchPlugin_4", "fi-ap-formplugin");
            this.getView().showConfirm(tipMessage, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("matchtypechange"));
        } else if (amtKeys.contains(key) || qtyKeys.contains(key)) {
            // 本次匹配金额、本次匹配数量变化时处理分录
            EnumMatchAction.MODIFY_ENTRY.action(new MatchActionParam((AbstractFormDataModel) this.getModel(), this.getView(),e,this.getParam().isViewMode()));
        }

        // 匹配入账节点
        if ("matchrec".equals(key)) {
            boolean newValue = (boolean) e.getChangeSet()[0].getNewValue();
            // Example: unticking while row seq 2 has invmatchrule REC shows row 2 in the tip and
            // sets the field back to TRUE. It then returns before any confirmation is asked.
            if (BooleanUtils.isFalse(newValue)) {
                // 检查是否能够取消匹配入账
                Optional<DynamicObject> any = this.getModel().getEntryEntity("entry").stream().filter(entry -> entry.getString("invmatchrule").equals(MatchRuleType.REC.name())).findAny();
                // 存在匹配规则为匹配收货的分录时，不允许取消匹配收货节点
                if (any.isPresent()) {
                    int seq = any.get().getInt("seq");
                    String tipMessage = ResManager.loadKDString("收票单第%d行匹配规则为匹配收货，不允许取消匹配收货节点！", "InvoiceMatchPlugin_5", "fi-ap-formplugin");
                    this.getView().showTipNotification(String.format(tipMessage, seq));
                    this.getModel().setValue("matchrec", Boolean.TRUE);
                    return;
                }
            }

            // Both ticking and an allowed untick reach this prompt.
            String tipMessage = ResManager.loadKDString("将清空已经匹配的信息，是否继续？", "InvoiceMatchPlugin_6", "fi-ap-formplugin");
            this.getView().showConfirm(tipMessage, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("matchrecchange"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Each branch needs both a Yes result and its matching callback id. Any other answer
        // leaves the matched data untouched.
        boolean isOK = Objects.equals(MessageBoxResult.Yes, evt.getResult());
        if (isOK && "chooserulechange".equals(callBackId)) {
            EnumMatchAction.CHOOSE_RULE_CHANGE.action(new MatchActionParam((AbstractFormDataModel) this.getModel(), this.getView()));
        } else if (isOK && "matchtypechange".equals(callBackId)) {
            EnumMatchAction.MATCH_TYPE_CHANGE.action(new MatchActionParam((AbstractFormDataModel) this.getModel(),this.getView()));
        } else if (isOK && "matchrecchange".equals(callBackId)) {
            EnumMatchAction.MATCH_REC_CHANGE.action(new MatchActionParam((AbstractFormDataModel) this.getModel(),this.getView()));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        // The close callback comes from the bill selection list opened in itemClick. The current
        // tab key selects which chain receives the picked rows.
        Tab control = this.getControl("chainbilltab");
        String currentTab = control.getCurrentTab();

        // 根据当前tabkey不同，调用不同的数据加载器
        Map<String, MatchBillChain.MatchChain> chainMap = MatchBillChainHelper.getChainData(this.getPageCache()).getChainMap();
        MatchBillChain.MatchChain currentChain = chainMap.get(currentTab);
        String showBillEntity = currentChain.getBillEntity();

        // 业务单据的主键
        Object returnData = evt.getReturnData();
        // Returns with nothing loaded when the chain has no bill entity or the list closed without
        // returning rows.
        if (showBillEntity == null || returnData == null) {
            return;
        }
        ListSelectedRowCollection collection = (ListSelectedRowCollection) returnData;
        // Only the entry-level primary keys of the picked rows are passed to the loader.
        Object[] entryPks = collection.stream().map(ListSelectedRow::getEntryPrimaryKeyValue).toArray();

        // 选单规则 正向/逆向
        String chooseRule = (String) this.getModel().getValue("chooserule");
        // 正向 down，逆向 up
        EnumDirection direction = "ORDER".equals(chooseRule) ? EnumDirection.DOWN : EnumDirection.UP;
        MatchBillLoaderParam matchParam = MatchBillLoaderParam.New()
                .setView(this.getView())
                .setModel((AbstractFormDataModel) this.getModel())
                .setMatchChain(currentChain)
                .setMatchParam(this.getParam())
                .setEntryPks(entryPks)
                .setDirection(direction);
        // The loader is chosen by the chain's bill entity and writes the picked rows into the
        // model.
        IMatchBillLoader chainLoader = MatchBillLoaderFactory.getChainLoaders(showBillEntity, matchParam);
        // 开始加载数据 写入单据体
        chainLoader.loadDatas();

        // 当加载完数据的时候，根据不同的匹配方式初始化本次匹配数量、本次匹配金额
        this.initLoaderDataValue();
    }

    /**
     * Seeds each row of the active chain's entry. The match amount is set to the unmatched amount.
     * The match quantity is set to the unmatched quantity, or to 1 under basis AMT. Example: seq 3
     * gives row index 2, and with unmatched 500 and quantity 10 the row gets 500/10 under QTY and
     * 500/1 under AMT. The row index assumes seq numbers run from 1.
     */
    private void initLoaderDataValue() {
        String matchType = (String) this.getModel().getValue("matchtype");
        MatchBillChain.MatchChain activeChain = MatchBillChainHelper.getActiveChain(this.getPageCache());

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(activeChain.getEntryIdentify());
        for (DynamicObject entry : entryEntity) {
            int iRow = entry.getInt("seq") - 1;
            getModel().setValue(activeChain.getMatchAmtKey(), entry.getBigDecimal(activeChain.getUnMatchAmtKey()), iRow);
            getModel().setValue(activeChain.getMatchQtyKey(), matchType.equals("AMT") ? BigDecimal.ONE : entry.getBigDecimal(activeChain.getUnMatchQtyKey()), iRow);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("refresh".equals(itemKey)) {
            // Hands the refresh to the "refresh" operation instead of reloading here.
            this.getView().invokeOperation("refresh");
        } else if ("viewapbill".equals(itemKey)) {
            ListShowParameter lsp = new ListShowParameter();
            lsp.setBillFormId("ap_finapbill");
            lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            ListFilterParameter lfp = new ListFilterParameter();
            // Collects the AP bill id of every matchentry row across all match records of this
            // receipt. The list opens filtered to those ids.
            Object[] apBillPks = Stream.of(this.queryMatchRecord())
                    .map(record -> record.getDynamicObjectCollection("matchentry"))
                    .flatMap(Collection::stream)
                    .map(entry -> entry.getLong("apbillid"))
                    .toArray();
            QFilter filter = new QFilter("id", "in", apBillPks);
            lfp.setFilter(filter);

            lsp.setListFilterParameter(lfp);
            // This flag travels to the opened list as a custom parameter alongside the id filter.
            lsp.setCustomParam("clearinitfilterflag", Boolean.TRUE);
            this.getView().showForm(lsp);
        } else if (itemKey.endsWith("addrow")) {
            MatchBillChain matchBillChain = MatchBillChainHelper.getChainData(this.getPageCache());
            Map<String, MatchBillChain.MatchChain> chainMap = matchBillChain.getChainMap();

            MatchBillChain.MatchChain matchChain = chainMap.get(itemKey);

            String billEntity = matchChain.getBillEntity();

            MatchBillChain.MatchChain currentChain = chainMap.get(matchBillChain.getActiveMatchTab());
            MatchBillLoaderParam param = MatchBillLoaderParam.New()
                    .setMatchChain(currentChain)
                    .setView(this.getView())
                    .setModel((AbstractFormDataModel) this.getModel())
                    .setMatchParam(this.getParam());
            IMatchBillLoader loader = MatchBillLoaderFactory.getLoader(billEntity, param);
            // This plugin is passed in so that the selection list's close returns to
            // closedCallBack.
            loader.showBillSelectView(this);
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        MatchBillChain.MatchChain matchChain = MatchBillChainHelper.getActiveChain(this.getPageCache());
        // Deletes on the active chain's entry go to DELETE_ENTRY, and the platform's own row
        // removal is then cancelled. Deletes on any other entry proceed normally.
        if (matchChain.getEntryIdentify().equals(e.getEntryProp().getName())) {
            EnumMatchAction.DELETE_ENTRY.action(new MatchActionParam((AbstractFormDataModel) this.getModel(), this.getView(), e,this.getParam().isViewMode()));
            e.setCancel(true);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (operateKey.equals("match")) {
            // 缓存页面链路数据
            operate.getOption().setVariableValue("pagechaindata",
                    JSON.toJSONString(MatchBillChainHelper.getChainData(this.getPageCache())));

            // 构建本次匹配的结果，添加匹配结果分录
            Map<String, Long> relationMap = this.getRelationInfo();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entry");
            // Result rows are cleared first, so repeated match runs don't stack duplicate rows.
            getModel().deleteEntryData("resultentry");
            for (DynamicObject dyb : entryEntity) {
                String redisKey = "matchresultcache_" + dyb.getString("invpk");
                // Receipt rows with no cached result under "matchresultcache_<invpk>" are skipped.
                MatchResult matchResult = JSON.parseObject(this.getPageCache().get(redisKey), MatchResult.class);
                if (Objects.isNull(matchResult)) {
                    continue;
                }
                Long invPk = matchResult.getInvPk();
                // 将前端结果+上下游关系 组装成后端结果数据
                List<MatchResultItem> items = matchResult.getItems();
                for (MatchResultItem item : items) {
                    // Items whose match amount is zero or negative get no result row.
                    if (item.getMatchAmt().compareTo(BigDecimal.ZERO) <= 0) {
                        continue;
                    }

                    int insertRow = getModel().createNewEntryRow("resultentry");

                    // The lookup key joins the receipt primary key, bill entity and entry id with
                    // commas, for example "101,im_purreceivebill,55". The upstream key stays null
                    // when the relation map has no such entry.
                    Long upEntryPk = relationMap.get(String.join(",", invPk.toString(), item.getBillEntity(), item.getEntryId().toString()));

                    getModel().setValue("rs_invpk", invPk, insertRow);
                    getModel().setValue("rs_entity", item.getBillEntity(), insertRow);
                    getModel().setValue("rs_billid", item.getBillId(), insertRow);
                    getModel().setValue("rs_entryid", item.getEntryId(), insertRow);
                    getModel().setValue("rs_amt", item.getMatchAmt(), insertRow);
                    getModel().setValue("rs_qty", item.getMatchQty(), insertRow);
                    getModel().setValue("rs_type", item.getMatchType(), insertRow);
                    getModel().setValue("rs_upentrypk", upEntryPk, insertRow);
                    getModel().setValue("rs_seq", item.getSeq(), insertRow);
                }
            }
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // 释放互斥锁
        InvoiceMatchParam param = this.getParam();
        // Releases the "invoicematch" lock that this receipt holds on "ap_invoice".
        MutexLockHelper.batchRelease("ap_invoice", Collections.singleton(param.getInvoicePk()), "invoicematch");
    }

    /**
     * Builds one Relation per "relentry" row and collects them into a set. It then maps each group
     * key to its group value. Two distinct relations that share a group key make Collectors.toMap
     * throw IllegalStateException.
     */
    private Map<String, Long> getRelationInfo() {
        DynamicObjectCollection collection = this.getModel().getEntryEntity("relentry");
        Set<Relation> relations = collection.stream().map(e ->
                new Relation(e.getString("relsrcentity"), e.getLong("relsrcentryid"),
                        e.getString("reltgtentity"), e.getLong("reltgtentryid"),
                        e.getString("reldirection"), e.getLong("relinvpk"))).collect(Collectors.toSet());
        return relations.stream().collect(Collectors.toMap(Relation::getGroupKey, Relation::getGroupValue));
    }
}
