/*
 * Drives the payable-side manual settlement form: it fills the form after binding, keeps the
 * settlement parameter and bill-date captions in step with the chosen organization and settlement
 * relation, and supplies the payable record entity, organization list and settlement service to
 * the base plugin. When the form is opened with a list of payable bill ids, afterBindData loads
 * those bills and narrows the main filter to their bill numbers. It also builds the auxiliary
 * filter from the first bill, restricts the relation choices and clicks the query button.
 * Otherwise, page-cache flags set around new-data creation decide between a saved default filter
 * scheme and the default filter values. The billIds list, filled in afterBindData, is later read
 * by propertyChanged to decide whether a relation change should clear both entry grids.
 */
package kd.fi.ap.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.mservice.SettleServiceFactory;
import kd.fi.arapcommon.filterscheme.FilterSchemeHandler;
import kd.fi.arapcommon.filterscheme.FilterSchemeHelper;
import kd.fi.arapcommon.form.ManualSettleBasePlugin;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.service.manualsettle.ManualProviderParam;
import kd.fi.arapcommon.service.manualsettle.ManualSettleServletBillProviderFactory;

import org.apache.commons.lang3.StringUtils;

public class ApManualSettlePlugin extends ManualSettleBasePlugin {

    /**
     * Shared logger; used here only to record the organization ids returned by getOrgIdList.
     */
    private static Log logger = LogFactory.getLog(ApManualSettlePlugin.class);

    /**
     * Ids of the payable bills passed in through the finapbills parameter. It is filled in
     * afterBindData and then only read by propertyChanged, and it stays empty when the form is
     * opened without that parameter.
     */
    private List<Long> billIds = new LinkedList<>();



    /**
     * Picks one of three setups: bills passed in by the caller, the first bind after new data was
     * created, or a plain bind. Whichever branch runs, the last statement sets the captions for
     * payable against payment bills, which replaces any relation-based captions set earlier in the
     * same call.
     */
    @Override
    public void afterBindData(EventObject e) {


        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        //判断是否带有应付单参数
        Object customParam = formShowParameter.getCustomParam("finapbills");

        if (!ObjectUtils.isEmpty(customParam)) {
            // The parameter is read as a JSON array of id strings. For example, ["101","","102"]
            // adds 101 and 102, and the blank entry is skipped; a non-numeric entry makes
            // Long.valueOf throw.
            List<String> billIdStrings = JSON.parseArray(customParam.toString(), String.class);

            for (String billIdStr : billIdStrings) {
                if (StringUtils.isNotBlank(billIdStr)) {
                    billIds.add(Long.valueOf(billIdStr));
                }
            }
            // Only the fields the later steps read are loaded. If no id matches a bill, nothing
            // below runs and the form keeps its bound state.
            DynamicObject[] finapbills = BusinessDataServiceHelper.load("ap_finapbill", "id,billno,org,asstacttype,asstact,currency,billstatus,settlestatus", new QFilter[] {new QFilter("id", "in", billIds)});
            if (!ObjectUtils.isEmpty(finapbills) && finapbills.length > 0) {
                // 单据编号作为主账款的过滤条件
                this.setFilterValue(finapbills);
                // 过滤结算关系，只显示应付相关的结算关系
                this.setSettlerelationView();

                //锁定结算日期
                this.lockSettleDate();

                // A bill status of B disables the relation combo, so the relation narrowed below
                // cannot be changed. The submit flag is stored in the page cache under
                // submitsettle as the string "true" or "false".
                boolean submitSettle = (Boolean)formShowParameter.getCustomParam("submitsettle");
                String billStatus =  (String)formShowParameter.getCustomParam("billstatus");
                //单据已提交时禁用结算关系
                if ("B".equals(billStatus)) {
                    this.getView().setEnable(Boolean.FALSE, new String[] { "settlerelation" });
                }

                this.getPageCache().put("submitsettle", String.valueOf(submitSettle));
                // The plugin registers itself as the button's click listener before calling
                // click(), so the simulated click reaches its handler and the query runs at once
                // with the filters just set.
                Button btnQuery = this.getControl("btnquery");
                btnQuery.addClickListener(this);
                btnQuery.click();
            }
        } else{
            String isCreateNewData = this.getPageCache().get("createnewdata");
            // The page cache holds strings, so the flag counts only when it equals "true".
            if (!ObjectUtils.isEmpty(isCreateNewData) && "true".equals(isCreateNewData)) {
                FilterSchemeHandler handler = new FilterSchemeHandler(this.getView());
                handler.afterBindData();
                // 判断是否有默认方案，如果有默认方案就带出结算关系，没有就走默认过滤条件
                String formId = this.getView().getEntityId();
                FilterSchemeHelper helper = new FilterSchemeHelper(formId);
                DynamicObject defaultSchemeStr = helper.getDefaultSchemeStr();
                // With a default scheme, the relation already on the model decides the date
                // captions; without one, the default filter values are applied instead.
                if (defaultSchemeStr != null) {
                    String settleRelation = this.getModel().getValue("settlerelation").toString();
                    this.setBizDateNamebySettleRelation(settleRelation);
                } else {
                    this.setDefaultFilterValue();
                }
                //锁定结算日期
                this.lockSettleDate();

                // The flag is removed and createnewdataupdateview is set before updateView. A
                // later bind then only clears that second flag and does not overwrite the filters
                // just applied.
                this.getPageCache().remove("createnewdata");

                this.getPageCache().put("createnewdataupdateview","true");
                this.getView().updateView();

            }else{
                String isCreateNewDataUpdateView = this.getPageCache().get("createnewdataupdateview");

                if(!ObjectUtils.isEmpty(isCreateNewDataUpdateView) && "true".equals(isCreateNewDataUpdateView)){
                    this.getPageCache().remove("createnewdataupdateview");
                }else {
                    // 设置默认账款过滤条件
                    this.setDefaultFilterValue();
                    // 锁定结算日期
                    this.lockSettleDate();
                    this.setBizDateName("ap_finapbill", "cas_paybill");
                }

            }
        }

        this.setBizDateName("ap_finapbill", "cas_paybill");
    }


    /**
     * After the base class prepares new data, the settlement parameter is filled from whatever
     * organization the model holds.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始设置结算参数
        this.initSettleParam();
    }

    /**
     * The base handler runs first. A change of org refreshes the settlement parameter, and a
     * change of settlerelation updates the date captions.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        //结算组织变化后，修改结算参数
        if ("org".equals(name)) {
            initSettleParam();
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //判断是否带有应付单参数
        Object customParam = formShowParameter.getCustomParam("finapbills");
        // Only when the form was opened with bill ids does a relation change empty the mainbill
        // and asstbill entries, call cacheEntityNum and refresh the view, because rows queried
        // under the old relation no longer apply.
        if(!ObjectUtils.isEmpty(customParam) && !ObjectUtils.isEmpty(billIds) && billIds.size() > 0 && "settlerelation".equals(name)) {
            this.getModel().deleteEntryData("mainbill");
            this.getModel().deleteEntryData("asstbill");

            this.cacheEntityNum();
            this.getView().updateView();
        }
        if ("settlerelation".equals(name)) {
            String key = this.getModel().getValue("settlerelation").toString();
            this.setBizDateNamebySettleRelation(key);
        }
    }


    /**
     * Maps a relation key to the main and auxiliary entities whose date labels are shown. For
     * example, aparsettle gives ap_finapbill for the main date and ar_finarbill for the auxiliary
     * one. An unknown key leaves both captions unchanged.
     */
    private void setBizDateNamebySettleRelation(String settleRelation){
        // 根据结算关系设置单据日期名称
        switch (settleRelation) {
            // 应付付款结算
            case "appaysettle":
                this.setBizDateName("ap_finapbill", "cas_paybill");
                break;
            // 应付冲应收
            case "aparsettle":
                this.setBizDateName("ap_finapbill", "ar_finarbill");
                break;
            // 付款退款结算
            case "payrecsettle":
                this.setBizDateName("cas_paybill", "cas_recbill");
                break;
            // 应付退款结算
            case "aprecsettle":
                this.setBizDateName("cas_recbill", "cas_paybill");
                break;
            // 应付红蓝对冲
            case "apself":
                this.setBizDateName("ap_finapbill", "ap_finapbill");
                break;
            // 付款冲销
            case "payself":
                this.setBizDateName("cas_paybill", "cas_paybill");
                break;
            default:
                break;
        }
    }



    /**
     * 设置单据日期名称
     * @param mainFormId 主账款类型
     * @param astFormId 辅助账款类型
     */
    protected void setBizDateName(String mainFormId, String astFormId) {
        // 主账款和辅助账款类型一致，要显示两个单据日期
        if (mainFormId.equals(astFormId)) {
            // When both sides use the same entity, one metadata lookup sets both captions.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(mainFormId);
            this.setCaption(entityType, true, true);
        } else {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(mainFormId);
            // 主账款单据日期名称
            this.setCaption(entityType, true, false);

            MainEntityType asstEntityType = EntityMetadataCache.getDataEntityType(astFormId);
            // 辅助账款单据日期名称
            this.setCaption(asstEntityType, false, true);
        }
    }

    /**
     * Looks for the filter field whose full name is bizdate on the given entity. Its localized
     * caption is copied to the bizdate control when isMain is set and to asst_bizdate when isAsst
     * is set. If the entity has no such field, neither control changes; the loop stops at the
     * first match.
     */
    protected void setCaption(MainEntityType entityType, boolean isMain, boolean isAsst) {
        List<FilterField> filterFields = EntityTypeUtil.getInstance().getFilterFields(entityType);
        for (FilterField field : filterFields) {
            if (!"bizdate".equals(field.getFullFieldName())) {
                continue;
            }
            String mainFiledCaption = field.getCaption().getLocaleValue();
            DateEdit mainEdit = this.getControl("bizdate");
            if (isMain) {
                mainEdit.setCaption(new LocaleString(mainFiledCaption));
            }

            DateEdit asstEdit = this.getControl("asst_bizdate");
            if (isAsst) {
                asstEdit.setCaption(new LocaleString(mainFiledCaption));
            }
            break;
        }
    }

    @Override
    protected List<Long> getOrgIdList() {
        // The selectable organizations are those that OrgHelper reports as authorized and
        // initialized for this form's entity id, using the fixed id string and the false flag
        // passed here.
        List<Long> orgIds = OrgHelper.getAuthorizedInitializedOrgIds(this.getView().getEntityId(), "47150e89000000ac", false);
        logger.info("符合条件的组织：" + orgIds);
        return orgIds;
    }

    @Override
    protected String getSettleRecordEntity() {
        return "ap_settlerecord";
    }

    /**
     * The service is looked up on every call from the current relation, so changing the relation
     * between calls switches the settlement logic.
     */
    @Override
    protected IManualSettleService getService() {
        String settleRelation = (String) this.getModel().getValue("settlerelation");
        return SettleServiceFactory.getManualService(settleRelation);
    }

    /**
     * 初始设置结算参数
     */
    protected void initSettleParam() {
        // With no organization chosen, the existing settleparam value is kept.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            int arSettleParam = ArApHelper.getApSettleParam(org.getPkValue());
            this.getModel().setValue("settleparam", arSettleParam);
        }
    }


    /**
     * 当通过其他单据进入手动结算时，设置主账款过滤条件
     * @param finapbills 应付单
     */
    protected void setFilterValue(DynamicObject[] finapbills) {

        // Builds a single main-filter row on billno whose value list holds every loaded bill
        // number; for example, bills AP-1 and AP-2 give one row that carries both numbers.
        FilterGrid mainFilterGrid = this.getControl("mainfiltergrid");
        FilterCondition mainFilter = new FilterCondition();

        List<SimpleFilterRow> mainRows = new ArrayList<>(64);
        List<FilterValue> dateValues = new ArrayList<>(finapbills.length);

        for (DynamicObject finBill : finapbills) {
            FilterValue dateValue = new FilterValue();
            dateValue.setValue(finBill.getString("billno"));
            dateValues.add(dateValue);
        }

        // Despite their names, dateValues and bizDateRow carry bill numbers, not dates.
        SimpleFilterRow bizDateRow = new SimpleFilterRow("", "17", "billno", "", "0", dateValues);
        bizDateRow.setValue(dateValues);
        mainRows.add(bizDateRow);
        mainFilter.setFilterRow(mainRows);
        mainFilterGrid.SetValue(mainFilter);

        // 辅助账款过滤条件
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // 往来单位
        DynamicObject asstact = (DynamicObject) this.getModel().getValue("asstactvalue");
        // 结算关系
        String settleRelation = (String) this.getModel().getValue("settlerelation");
        // The auxiliary filter uses the org, partner and relation currently on the model. Only the
        // first loaded bill is passed to getServletFilter, and the provider is also stored in the
        // inherited asstProvider field.
        ManualProviderParam param = new ManualProviderParam();
        param.setOrgPk(org == null ? org : org.getPkValue());
        param.setSettleRelation(settleRelation);
        param.setFields(this.getMainGridFields());
        param.setSettleEntryParam(this.getSettleEntryParam());
        param.setAsstact(asstact);
        FilterGrid asstFilterGrid = this.getControl("asstfiltergrid");
        FilterCondition asstFilter = ManualSettleServletBillProviderFactory.getAsstBillProvider(param).getServletFilter(finapbills[0]);
        this.asstProvider = ManualSettleServletBillProviderFactory.getAsstBillProvider(param);
        asstFilterGrid.SetValue(asstFilter);
    }

    /**
     * Adds no checks of its own; the base class's verification result is returned unchanged.
     */
    @Override
    protected boolean verify() {
        return super.verify();
    }

    /**
     * 处理结算关系，筛选出应付账款的结算关系
     */
    protected void setSettlerelationView() {
        // 结算关系
        ComboEdit comboEdit = this.getView().getControl("settlerelation");
        // Replaces the combo items with four payable-side relations. This drops payrecsettle and
        // payself, although setBizDateNamebySettleRelation still handles both keys.
        List<ComboItem> newComboItem = new ArrayList<>();
        newComboItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("应付付款结算", "ApManualSettlePlugin_2", "fi-ap-formplugin", new Object[0])), "appaysettle"));
        newComboItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("应付冲应收", "ApManualSettlePlugin_3", "fi-ap-formplugin", new Object[0])), "aparsettle"));
        newComboItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("应付退款结算", "ApManualSettlePlugin_4", "fi-ap-formplugin", new Object[0])), "aprecsettle"));
        newComboItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("应付红蓝对冲", "ApManualSettlePlugin_5", "fi-ap-formplugin", new Object[0])), "apself"));
        comboEdit.setComboItems(newComboItem);
    }



}
