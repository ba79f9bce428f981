package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.formplugin.formservice.fin.FinApBillFormHelper;
import kd.fi.ap.helper.SystemParameterHelper;
import kd.fi.arapcommon.enums.InvoiceBizTypeEnum;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.form.ArApBaseAllocationPlugin;
import kd.fi.arapcommon.helper.ArApCorebillHelper;
import kd.fi.arapcommon.helper.AsstactHelper;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.service.plan.FinPlanRowService;
import kd.fi.arapcommon.service.plan.split.PlanRowSplitService;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.util.EntityMetadataUtils;

/**
 * edit plugin
 */
public class FinApBillEdit extends ArApBaseAllocationPlugin
        implements EntryGridBindDataListener {
    /**
     * This holds only the key "matchSchemes". It is filled on the first match and reused for the
     * life of this plugin instance, so later changes to the bill do not reload the candidate
     * schemes.
     */
    private Map<String, DynamicObject[]> splitSchemesCache;

    private void calculateAllLocal(IDataModel model) {
        BigDecimal taxLocAmt = BigDecimal.ZERO;
        BigDecimal localAmt = BigDecimal.ZERO;
        BigDecimal priceTaxTotallocal = BigDecimal.ZERO;
        BigDecimal adjustlocalamtTotal = BigDecimal.ZERO;
        boolean includeTax = (boolean) model.getValue("isincludetax");
        int entryRowCount = model.getEntryRowCount("detailentry");
        for (int i = 0; i < entryRowCount; i++) {
            BigDecimal amount = (BigDecimal) model.getValue("e_amount", i);
            BigDecimal tax = (BigDecimal) model.getValue("e_tax", i);
            BigDecimal pricetaxtotal = (BigDecimal) model.getValue("e_pricetaxtotal", i);
            // The rate and quotation come from the header but are re-read for every row; the
            // per-row quotation reset in the next lines depends on this.
            BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate");
            String quotation = (String) model.getValue("quotation");
            // Indirect quotation divides by the rate, so a zero rate would make BigDecimal.divide
            // throw ArithmeticException; this falls back to direct quotation, which multiplies and
            // gives zero local amounts instead.
            if ("1".equals(quotation) && exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                quotation = "0";
            }

            BigDecimal discountAmt = (BigDecimal) model.getValue("discountamount", i);
            // 元素引用属性adjustamount可能不存在
            boolean existProperty = EntityMetadataUtils.isExistProperty(model.getDataEntity(), "adjustamount");
            // When the bill has no adjustment property, the adjustment stays zero and has no
            // effect on any sum or difference below.
            BigDecimal adjustamount = BigDecimal.ZERO;
            if (existProperty) {
                adjustamount = (BigDecimal) model.getValue("e_adjustamount", i);
            }

            int localPrecision = FinApBillFormHelper.getLocalPrecision(this.getModel());
            BigDecimal e_taxloc;
            BigDecimal discountlocalamt;
            BigDecimal e_adjustlocalamt;
            BigDecimal e_pricetaxtotalbase;
            BigDecimal e_locamt;
            if ("1".equals(quotation)) {
                // 间接标价：除以汇率
                e_taxloc = tax.divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
                discountlocalamt = discountAmt.divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
                e_adjustlocalamt = adjustamount.divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
                // With tax included, the local price-tax total is converted first and the local
                // amount is whatever remains after local tax and adjustment, so the three local
                // figures on a row always add up. For example, at direct rate 7 and precision 2, a
                // total of 113 with tax 13 gives 791.00 - 91.00 = 700.00.
                if (includeTax) {
                    e_pricetaxtotalbase = pricetaxtotal.divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
                    e_locamt = e_pricetaxtotalbase.subtract(e_taxloc)
                            .subtract(e_adjustlocalamt).setScale(localPrecision, RoundingMode.HALF_UP);
                } else {
                    // Without tax, the amount is converted first and the total is built up from
                    // it, which is the reverse order of the included-tax branch.
                    e_locamt = amount.divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
                    e_pricetaxtotalbase = e_locamt.add(e_taxloc).add(e_adjustlocalamt)
                            .setScale(localPrecision, RoundingMode.HALF_UP);
                }
            } else { // 直接标价：乘以汇率
                e_taxloc = tax.multiply(exchangeRate).setScale(localPrecision, RoundingMode.HALF_UP);
                discountlocalamt = discountAmt.multiply(exchangeRate).setScale(localPrecision, RoundingMode.HALF_UP);
                e_adjustlocalamt = adjustamount.multiply(exchangeRate).setScale(localPrecision, RoundingMode.HALF_UP);
                if (includeTax) {
                    e_pricetaxtotalbase = pricetaxtotal.multiply(exchangeRate).setScale(localPrecision, RoundingMode.HALF_UP);
                    e_locamt = e_pricetaxtotalbase.subtract(e_taxloc).subtract(e_adjustlocalamt)
                            .setScale(localPrecision, RoundingMode.HALF_UP);
                } else {
                    e_locamt = amount.multiply(exchangeRate).setScale(localPrecision, RoundingMode.HALF_UP);
                    e_pricetaxtotalbase = e_locamt.add(e_taxloc).add(e_adjustlocalamt)
                            .setScale(localPrecision, RoundingMode.HALF_UP);
                }
            }
            model.setValue("e_amountbase", e_locamt, i);
            model.setValue("e_taxlocalamt", e_taxloc, i);
            model.setValue("e_pricetaxtotalbase", e_pricetaxtotalbase, i);
            model.setValue("discountlocalamt", discountlocalamt, i);
            if (existProperty) {
                model.setValue("e_adjustlocalamt", e_adjustlocalamt, i);
            }
            // The unsettled local amount always restarts at the full local price-tax total, which
            // discards any earlier settled portion on this row.
            model.setValue("unsettleamtbase", e_pricetaxtotalbase, i);

            // Header totals are sums of the already rounded row values, so each header figure
            // matches the sum of its rows exactly.
            taxLocAmt = taxLocAmt.add(e_taxloc);
            localAmt = localAmt.add(e_locamt);
            priceTaxTotallocal = priceTaxTotallocal.add(e_pricetaxtotalbase);
            adjustlocalamtTotal = adjustlocalamtTotal.add(e_adjustlocalamt);
        }
        model.setValue("taxlocamt", taxLocAmt);
        model.setValue("amountbase", localAmt);
        model.setValue("pricetaxtotalbase", priceTaxTotallocal);
        model.setValue("unsettleamountbase", priceTaxTotallocal);
        model.setValue("adjustlocalamt", adjustlocalamtTotal);
        // The plan rows are split again only after all local amounts are final, because the split
        // reads the updated bill.
        splitPlanEntry();
    }

    private void splitPlanEntry() {
        BizExtendHelper.invokePlanRowSplitApExt(PlanRowSplitService.getInstance(), getView());
    }

    private void setTaxDeduction(IDataModel m) {
        DynamicObject apBIll = m.getDataEntity();
        String taxPayerType = apBIll.getString("org.taxpayertype");
        long invoiceBizType = apBIll.getLong("invoicebiztype.id");
        if (StringUtils.isEmpty(taxPayerType)) {//纳税人类型为空
            // With no taxpayer type, the bill is deductible when the invoice business type is
            // unset (id 0) or is SP00002_S.
            if (invoiceBizType == 0L || InvoiceBizTypeEnum.SP00002_S.getValue() == invoiceBizType) {//发票业务类型为空，或者为SP00002_S
                this.getModel().setValue("istaxdeduction", Boolean.TRUE);
            } else {
                this.getModel().setValue("istaxdeduction", Boolean.FALSE);
            }
        } else {
            // With a taxpayer type, only type "1" combined with SP00002_S, SP00004_S or an unset
            // invoice type is deductible. Every other combination sets the flag to false.
            if ("1".equals(taxPayerType) &&
                    (InvoiceBizTypeEnum.SP00002_S.getValue() == invoiceBizType
                            || InvoiceBizTypeEnum.SP00004_S.getValue() == invoiceBizType
                            || invoiceBizType == 0)) {//发票业务类型为空
                //纳税人类型为"1"，并且发票业务类型为SP00002_S、SP00004_S或为空
                this.getModel().setValue("istaxdeduction", Boolean.TRUE);
            } else {
                this.getModel().setValue("istaxdeduction", Boolean.FALSE);
            }

        }

    }

    private void clearAssLinkSupplier() {
        // 表头联动的收款供应商
        this.getModel().setValue("receivingsupplierid", null);
        // 表体联动的开票、交货供应商
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("detailentry");
        // Clearing the contact also clears the suppliers linked from it: the receiving supplier on
        // the header, and the invoice and delivery suppliers on each row.
        if (entrys != null && entrys.size() > 0) {
            for (int i = 0; i < entrys.size(); i++) {
                this.getModel().setValue("e_invoicesupplierid", null, i);
                this.getModel().setValue("e_deliversupplierid", null, i);
            }
        }
    }

    private void matchSplitSchemeAndSplitPlan() {
        IDataModel model = getModel();
        DynamicObject finBill = model.getDataEntity(true);
        DynamicObject[] matchSchemes;
        if (this.splitSchemesCache == null) {// 第一次进入时初始化方案列表
            this.splitSchemesCache = new HashMap<>();
            matchSchemes = PlanSplitSchemeServiceHelper.getMatchSchemes(finBill);
            this.splitSchemesCache.put("matchSchemes", matchSchemes);
        } else {// 从缓存获取拆分方案列表
            matchSchemes = this.splitSchemesCache.get("matchSchemes");
        }
        DynamicObject oldSplitScheme = (DynamicObject) this.getModel().getValue("splitscheme");
        DynamicObject splitScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(finBill, matchSchemes);
        // The init bracket stops the scheme assignment from raising a change event of its own. The
        // explicit updateView is needed because the view is not refreshed during init.
        model.beginInit();
        this.getModel().setValue("splitscheme", splitScheme);
        model.endInit();
        this.getView().updateView("splitscheme");
        // The plan is re-split only when the matched scheme actually changes: it appears, it
        // disappears, or its id differs. An unchanged scheme leaves the plan rows as they are.
        if (oldSplitScheme == null) {
            if (splitScheme != null) {
                this.splitPlanEntry();
            }
        } else {
            if (splitScheme == null) {
                this.splitPlanEntry();
            } else {
                if (oldSplitScheme.getLong("id") != splitScheme.getLong("id")) {
                    this.splitPlanEntry();
                }
            }
        }
    }

    /**
     * 供应商未启用VMI且单据类型域为"6"时不匹配
     *
     * @param bizType  单据类型域
     * @param asstact  往来户
     * @return 是否匹配
     */
    private boolean isVmi(DynamicObject bizType, DynamicObject asstact) {
        // A missing bill type or contact counts as a match. The result is false only when the
        // supplier has VMI disabled and the domain is "6".
        boolean isMatch = true;
        if (!ObjectUtils.isEmpty(bizType) && !ObjectUtils.isEmpty(asstact)) {
            String domain = bizType.getString("domain");
            DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "enablevmi",
                    new QFilter[]{new QFilter("id", "=", asstact.getLong("id"))});
            boolean enableVmi = supplier.getBoolean("enablevmi");
            if (!enableVmi && "6".equals(domain)) {
                isMatch = false;
            }
            return isMatch;
        }
        return isMatch;
    }

    // material changed event
    private void materialChanged(ChangeData[] data) {
        // Only the first change entry is handled, even if several rows changed at once.
        int row = data[0].getRowIndex();
        Object propValue = data[0].getNewValue();
        if (propValue != null) {
            DynamicObject material = (DynamicObject) propValue;

            // 是否是农产品
            boolean isFarm = material.getBoolean("farmproducts");
            if (isFarm) {
                BigDecimal deRate = (BigDecimal) material.getBigDecimal("deductiblerate");
                getModel().setValue("deductiblerate", deRate, row);
                getModel().setValue("e_farmproducts", isFarm, row);
            } else {
                // For non-farm material, the deductible rate copies the row's tax rate as it is at
                // this point. That is before the material's own tax rate is written below, so
                // reordering these steps changes which rate is copied.
                BigDecimal taxrate = (BigDecimal) getModel().getValue("taxrate", row);
                getModel().setValue("deductiblerate", taxrate, row);
                getModel().setValue("e_farmproducts", isFarm, row);
            }
            // 规格型号
            getModel().setValue("spectype", material.getString("modelnum"), row);

            // 基本单位
            if (material.getDynamicObject("baseunit") != null) {
                Object unitID = material.getDynamicObject("baseunit").getPkValue();
                IDataModel model = getModel();
                model.setValue("measureunit", unitID, row);
                model.setValue("e_baseunit", unitID, row);
                // Because the measure unit is set to the base unit, the conversion rate is 1 and
                // the base quantity equals the entered quantity.
                model.setValue("e_unitconvertrate", BigDecimal.ONE, row);
                model.setValue("e_baseunitqty", model.getValue("quantity", row), row);
                // This must follow the base-quantity assignment, because it reads that value back.
                model.setValue("e_unverifybaseqty", model.getValue("e_baseunitqty", row), row);
            }

            // 税率
            if (material.getDynamicObject("taxrate") != null) {
                Object taxrateId = material.getDynamicObject("taxrate").getPkValue();
                DynamicObject taxRateBase = (DynamicObject) BusinessDataServiceHelper
                        .loadSingleFromCache(taxrateId, "bd_taxrate");
                BigDecimal e_taxrate = (BigDecimal) taxRateBase.getBigDecimal("taxrate");
                IDataModel model = getModel();
                model.setValue("taxrateid", taxrateId, row);
                model.setValue("taxrate", e_taxrate, row);
            }
        } else {
            // Clearing the material clears only the spec and units. The tax and deductible rates
            // on the row are kept.
            getModel().setValue("spectype", null, row);
            getModel().setValue("measureunit", null, row);
            getModel().setValue("e_baseunit", null, row);
        }
    }

    /**
     * maintain related info when change asstact
     *
     * @param newValue basedata value
     */
    private void asstactChanged(Object newValue) {
        if (newValue == null) {// 往来户为空则清空名称和付款条件
            this.getModel().setValue("asstactname", null);
            this.getModel().setValue("paycond", null);
        } else {// 往来户不为空则 设置付款条件为其默认值
            DynamicObject asstact = (DynamicObject) newValue;
            boolean isBizPartner = this.isBizPartner(asstact);
            getModel().setValue("relationpay", isBizPartner);
            // 设置往来对象名称
            this.getModel().setValue("asstactname", asstact.get("name"));
            // The payment condition is looked up in bd_supplier whatever the contact type. No
            // matching record, an unset condition, or a condition not found in bd_paycondition all
            // clear the field.
            DynamicObject asstactFieldValue = QueryServiceHelper.queryOne("bd_supplier", "paycond",
                    new QFilter[]{
                            new QFilter("id", "=", asstact.getPkValue())
                    });
            if (asstactFieldValue == null) {
                this.getModel().setValue("paycond", null);
                return;
            }
            // 查询付款条件(付款,启用)
            long paycondId = asstactFieldValue.getLong("paycond");
            if (paycondId == 0L) {
                this.getModel().setValue("paycond", null);
                return;
            }
            DynamicObject paycondition = QueryServiceHelper.queryOne("bd_paycondition", "paybill,enable",
                    new QFilter[]{
                            new QFilter("id", "=", paycondId) // select paybill,enable from bd_paycondition where id = paycondId
                    });
            if (paycondition == null) {
                this.getModel().setValue("paycond", null);
                return;
            }
            // A condition is kept only if it is usable for payment bills and its enable flag is
            // "1". Otherwise the field is cleared.
            if (paycondition.getBoolean("paybill") && StringUtils.equals("1", (String) paycondition.get("enable"))) {
                this.getModel().setValue("paycond", paycondId);
            } else {
                this.getModel().setValue("paycond", null);
            }
        }
    }

    /**
     * maintain payment currency when change asstact
     */
    private void setPaymentCurrency() {
        DynamicObject asstact = this.getModel().getDataEntity().getDynamicObject("asstact");
        if (ObjectUtils.isEmpty(asstact)) {
            return;
        }
        // Contacts that are not suppliers, and suppliers without a payment currency, fall back to
        // the bill currency.
        String asstactType = asstact.getDataEntityType().getName();
        if (!"bd_supplier".equals(asstactType)) {
            setPaymentCurrencywithCurrency();
            return;
        }
        Object asstactPk = asstact.getPkValue();
        // 查询供应商付款币
        DynamicObject asstactFieldValue = QueryServiceHelper.queryOne("bd_supplier",
                "paymentcurrency",
                new QFilter[]{
                        new QFilter("id", "=",
                                asstactPk)});
        long paymentCurrencyId = asstactFieldValue.getLong("paymentcurrency");
        if (paymentCurrencyId == 0L) {
            setPaymentCurrencywithCurrency();
            return;
        }
        this.getModel().setValue("paymentcurrency", paymentCurrencyId);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // The key is lower-cased so the case labels match whatever case the control key has.
        String key = c.getKey().toLowerCase();
        switch (key) {
            // 手工结算
            case "settleinfo_view": {
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                List<String> selectPks = new ArrayList<>(64);
                // Manual settlement opens with just this bill's id in the list.
                selectPks.add(this.getModel().getValue("id").toString());
                FormShowParameter formShowParameter = new FormShowParameter();
                Map<String, Object> customParams = new HashMap<>();
                formShowParameter.setFormId("ap_handsettle");
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter
                        .setCaption(ResManager.loadKDString("手工结算", "ApManualSettlePlugin_1", "fi-ap-formplugin"));
                customParams.put("finapbills", selectPks);
                customParams.put("submitsettle"
                        , SystemParameterHelper.getParameterBoolean(org.getLong("id"), "ap_016"));
                customParams.put("billstatus" , this.getModel().getValue("billstatus"));
                formShowParameter.setCustomParams(customParams);
                this.getView().showForm(formShowParameter);
                // 隐藏结算信息浮点框
                this.getView().setVisible(Boolean.FALSE, new String[]{"settleinfoflex"});
                break;
            }
            case "settleinfo_ignore":
                // 隐藏结算信息浮点框
                this.getView().setVisible(Boolean.FALSE, new String[]{"settleinfoflex"});
                break;
            // 重复开票提醒跳转查看
            case "sameinfo_view": {
                // 取结果
                Map<Long, List<String>> sameBillInfo = (Map<Long, List<String>>)
                        ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0023", new HashMap<>(2)
                                , new Object[] { this.getModel().getDataEntity(true) });
                // 没有重复单据时按忽略处理，落到下一分支隐藏浮点框
                if (sameBillInfo != null && !sameBillInfo.isEmpty()) {
                    // 取第一组相同单据的编号
                    List<List<String>> sameBillNos = new ArrayList<>(sameBillInfo.values());
                    // 显示多个相同的列表
                    ListShowParameter parameter = new ListShowParameter();
                    parameter.setBillFormId("ap_finapbill");
                    // 新页签显示
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // 设置过滤条件
                    QFilter qFilter = new QFilter("billno", "in", sameBillNos.get(0));
                    parameter.getListFilterParameter().setFilter(qFilter);
                    // 设置参数
                    parameter.setCustomParam("checkKey", Boolean.TRUE);
                    // 打开列表
                    this.getView().showForm(parameter);
                    // 隐藏重复开票提醒浮点框
                    this.getView().setVisible(Boolean.FALSE, new String[]{"sameinfoflex"});
                    break;
                }
            }
            case "sameinfo_ignore":
                // 隐藏重复开票提醒浮点框
                this.getView().setVisible(Boolean.FALSE, new String[]{"sameinfoflex"});
                break;
            case "invasstactinfo_ignore":
                // 隐藏表单内往来单位信息浮点框
                this.getView().setVisible(Boolean.FALSE, new String[]{"invasstactinfoflex"});
                break;
            // 核心单据编号F7
            case "corebillno":
                this.showCoreBillF7();
                break;
            // 往来账号下F7
            case "payeebanknum":
                this.assacctShowF7();
                break;
            default:
                break;
        }
    }

    private void showCoreBillF7() {
        int currrow = this.getModel().getEntryCurrentRowIndex("detailentry");
        String corebilltype = (String) this.getModel().getValue("corebilltype", currrow);
        ArApCorebillHelper.showCoreBillF7(corebilltype, this.getView(),
                this.getPluginName());
    }

    /**
     * 往来账号下F7
     */
    private void assacctShowF7() {
        String asstactType = (String) this.getModel().getValue("asstacttype");
        DynamicObject basedata = (DynamicObject) this.getModel().getValue("asstact");
        //收款账号选择供应商的银行账号时判断是否已录入收款供应商
        if ("bd_supplier".equals(asstactType)) {
            basedata = (DynamicObject) this.getModel().getValue("receivingsupplierid");
            if (ObjectUtils.isEmpty(basedata)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择收款供应商！", "FinApBillEdit_44", "fi-ap-formplugin"));
                return;
            }
        }
        AsstactHelper.assacctShowF7(basedata, this.getView(),
                this.getPluginName());
    }

    private void setPaymentCurrencywithCurrency() {
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        getModel().setValue("paymentcurrency", currency);
    }

    private void bizDateChanged() {
        Date termsDate = new FinPlanRowService().getTermsDate(this.getModel().getDataEntity(true));
        this.getModel().setValue("termsdate", termsDate);
    }

    private void termsDateChanged() {
        Date termsDate = (Date) this.getModel().getValue("termsdate");
        // A cleared terms date leaves the plan rows and the due date unchanged.
        if (termsDate != null) {
            // The split must run before the due date is read, so that the plan rows already
            // reflect the new terms date.
            splitPlanEntry();
            this.setHeadDueDateByPlanEntryMax();
        }
    }

    /**
     * 根据付款计划行的日期的最大值设置单头的到期日
     */
    private void setHeadDueDateByPlanEntryMax() {
        DynamicObjectCollection planEntries = this.getModel().getEntryEntity("planentity");
        // 取最后一行的到期日
        Object planEntryMaxDueDate = planEntries.get(planEntries.size() - 1).get("planduedate");
        this.getModel().setValue("duedate", planEntryMaxDueDate);
    }

    /**
     * 计划价税合计变化事件
     */
    private void planpricetaxChanged(BigDecimal oldValue, BigDecimal newValue, int currentindex) {
        IDataModel model = this.getModel();
        String quotation = (String) model.getValue("quotation");
        BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate");
        if ("1".equals(quotation) && exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }
        BigDecimal localamount;
        // Same conversion rule as the detail rows: indirect quotation divides by the rate, direct
        // multiplies, and a zero indirect rate falls back to multiplying. For example, 113 at
        // direct rate 7 gives 791.00 local.
        if ("1".equals(quotation)) {
            localamount = newValue.divide(exchangeRate, FinApBillFormHelper.getLocalPrecision(model),
                    RoundingMode.HALF_UP);
        } else {
            localamount = newValue.multiply(exchangeRate).setScale(
                    FinApBillFormHelper.getLocalPrecision(model), RoundingMode.HALF_UP);
        }
        this.getModel().setValue("planpricetaxloc", localamount, currentindex);
        // Changing the plan total resets both the unsettled and the unlocked amounts to the full
        // new value. Any prior settlement or lock on this row is not subtracted.
        this.getModel().setValue("unplansettlelocamt", localamount, currentindex);
        this.getModel().setValue("unplansettleamt", newValue, currentindex);
        this.getModel().setValue("unplanlockamt", newValue, currentindex);
    }

}
