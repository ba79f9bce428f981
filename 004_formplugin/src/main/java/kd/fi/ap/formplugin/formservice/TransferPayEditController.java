/*
 * Builds a payable-transfer form from the payable bills whose ids arrive in the form's "pkIds"
 * custom parameter, and offers two ways to do it. fillModelBySameKey reads a grouped DataSet that
 * sums unlocked detail amounts per distinct set of header and extension values, fills the header
 * through fillModelCommon, then fills the "entryentity" grid by matching grid keys to row columns.
 * fillModel queries one row per detail entry and one per payment-plan entry whose unlocked amount
 * is nonzero, fills the header itself, then adds detail rows with derived tax and local amounts,
 * followed by plan rows. Both paths copy a header or extension value only when every source row
 * agrees, and otherwise fall back to today or the initial-setup defaults. getExchangeRate reads
 * currencies, rate table and rate date from the model, so those must be set before it is called.
 */
package kd.fi.ap.formplugin.formservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.consts.Constants;
import kd.fi.arapcommon.dev.beanfactory.Scope;
import kd.fi.arapcommon.dev.beanfactory.Service;
import kd.fi.arapcommon.helper.ArApTransferHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 应付转应付单编辑插件类
 */
@KSObject
@Service(scope = Scope.Prototype)
public class TransferPayEditController {

    /**
     * 查找选中的应付单，按单据汇总未锁定金额
     */
    private DataSet queryFinBills(List<Object> pkIds, Map<String, Set<String>> extendFieldMap) {

        // Both "head" and "detailentry" keys must be present in the map, because HashSet.addAll of
        // a null set throws a NullPointerException.
        Set<String> headExtendFields = extendFieldMap.get("head");
        Set<String> detailExtendFields = extendFieldMap.get("detailentry");

        String selectorHead = "id,billno,bizdate,org,purorg,purchaser,purdept,asstacttype,asstact,payproperty,exratedate,"
                + "exratetable,currency,basecurrency,exchangerate,amount,tax,pricetaxtotal";
        // The set removes duplicates, so an extension field listed for both head and detail is
        // selected only once.
        Set<String> needAddFields = new HashSet<String>(64);
        needAddFields.addAll(headExtendFields);
        needAddFields.addAll(detailExtendFields);
        if(!needAddFields.isEmpty()) {
            // Extension fields join both the selected columns and the group-by key built below, so
            // rows whose extension values differ stay in separate groups.
            selectorHead = selectorHead + ',' + String.join(",", needAddFields);
        }

        QFilter qFilter = new QFilter("id", "in", pkIds);
        // Selecting detailentry.unlockamt yields one row per detail entry, which the group-by
        // below folds back together.
        DataSet dataSet = QueryServiceHelper.queryDataSet("TransferPayQueryfin", "ap_finapbill", selectorHead + ",detailentry.unlockamt", new QFilter[]{qFilter}, "id");
        // Groups on every selected head and extension column and sums the unlocked amount, keeping
        // the column name. For example, a bill with detail amounts 100, 50 and 20 and equal
        // extension values becomes one row with 170; a detail extension field that differs between
        // entries splits the bill into several rows.
        dataSet = dataSet.groupBy(selectorHead.split(",")).sum("detailentry.unlockamt").finish();

        return dataSet;
}

    /**
     * 填充应付转应付的公共字段(单据上有的字段)
     */
    private void fillModelCommon(IDataModel model, IFormView view, List<Row> srcBills, Map<String, Set<String>> extendFieldMap) {

        // The caller returns early on an empty DataSet, so the first row always exists and serves
        // as the template for every value that the rows agree on.
        Row srcBill = srcBills.get(0);
        Long orgId = srcBill.getLong("org");

        InitHelper init = new InitHelper(orgId, "ap_init");

        // 基本信息
        model.setValue("org", orgId);
        model.setValue("head_asstacttype", srcBill.getString("asstacttype"));

        // 汇率日期
        Set<Date> dates = new HashSet<Date>(2);
        // Only whether more than one distinct date exists matters, so the loop stops as soon as a
        // second one appears.
        for (Row fin : srcBills) {
            dates.add(fin.getDate("exratedate"));
            if(dates.size() > 1) {
                break;
            }
        }
        // A single shared rate date is copied; mixed dates fall back to the current date.
        if(dates.size() == 1) {
            model.setValue("exratedate", srcBill.getDate("exratedate"));
        }else {
            model.setValue("exratedate", new Date());
        }

        // 汇率表
        Set<Long> exratetableIds = new HashSet<Long>(2);
        for(Row fin : srcBills) {
            Long exratetableId = fin.getLong("exratetable");
            exratetableIds.add(exratetableId);
            if(exratetableIds.size() > 1) {
                break;
            }
        }
        // A single shared rate table is copied; mixed tables fall back to the table configured in
        // the org's initial setup.
        if(exratetableIds.size() == 1){
            model.setValue("exratetable", srcBill.get("exratetable"));
        } else {
            model.setValue("exratetable", init.getExrateTable());
        }

        // The period's current date is used when set, and the start date otherwise.
        Date currentDate = ObjectUtils.isEmpty(init.getCurrentDate()) ? init.getStartDate() : init.getCurrentDate();
        Date bizDate = new Date();
        // Transaction and due dates move forward only when that date is later than today;
        // otherwise the form's own defaults stay in place.
        if (currentDate.after(bizDate)) {
            model.setValue("transdate", currentDate);
            model.setValue("duedate", currentDate);
        }
        DateEdit transDate = (DateEdit) view.getControl("transdate");
        // Earlier transaction dates can no longer be picked in the control.
        transDate.setMinDate(currentDate);

        // 币别
        long currencyId = srcBill.getLong("currency");
        long baseCurrencyId = srcBill.getLong("basecurrency");
        model.setValue("fincurrency", currencyId);
        model.setValue("basecurrency", baseCurrencyId);

        // 交易汇率、折本汇率(为空默认本位币，为1，不展示)
        if(currencyId == baseCurrencyId) {
            view.setVisible(false, "head_exchangerate","translocalamount");
            model.setValue("head_exchangerate", 1);
            model.setValue("quotation", "0");
        } else {
            // getExchangeRate reads fincurrency, basecurrency, exratetable and exratedate from the
            // model, so it must run after they are set above.
            getExchangeRate(model, view);
        }

        // 第一行的公共字段
        int tagRowCount = model.getEntryRowCount("tagentry");
        Set<String> headExtendFields = extendFieldMap.get("head");
        Set<String> detailExtendFields = extendFieldMap.get("detailentry");
        // Defaults go into the tag entry only when it holds exactly one row, and always into row
        // 0.
        if(tagRowCount == 1) {
            model.setValue("t_asstacttype", model.getValue("head_asstacttype"), 0);

            Set<Long> purorgs = srcBills.stream().map(e -> e.getLong("purorg")).collect(Collectors.toSet());
            Set<Long> purchasers = srcBills.stream().map(e -> e.getLong("purchaser")).collect(Collectors.toSet());
            // The purchaser and department are filled only when the purchasing org is also shared,
            // and the department is taken from the first row without its own uniqueness check.
            if(purorgs.size() == 1) {
                model.setValue("purorg", srcBill.getLong("purorg"), 0);
                if(purchasers.size() == 1) {
                    model.setValue("purchaser", srcBill.getLong("purchaser"), 0);
                    model.setValue("purdept", srcBill.getLong("purdept"), 0);
                }
            }

            Set<Long> payPropertyIds = new HashSet<Long>(8);
            for (Row row : srcBills) {
                payPropertyIds.add(row.getLong("payproperty"));
            }
            if(payPropertyIds.size() == 1) {
                model.setValue("t_payproperty", srcBill.getLong("payproperty"), 0);
            }

            //明细条目可扩展字段，填充到第一行
            for (String detailExtendField : detailExtendFields) {
                // 原单据中某个业务字段值都一样时才会处理
                Set<Object> sameValues = new HashSet<Object>(8);
                // HashSet accepts null, so rows that all lack the value still count as one value
                // and null is written.
                for (Row row : srcBills) {
                    sameValues.add(row.get(detailExtendField));
                }
                if(sameValues.size() == 1) {
                    model.setValue(detailExtendField, srcBill.get(detailExtendField), 0);
                }
            }
        }
        //表头扩展字段。原单据扩展字段值每个字段都是一致的才会填充
        for(String headExtendField : headExtendFields) {
            // 原单据中某个业务字段值都一样时才会处理
            Set<Object> sameValues = new HashSet<Object>(64);
            for (Row fin : srcBills) {
                sameValues.add(fin.get(headExtendField));
            }
            // For example, three rows with values A, A and B give two values, so the field is left
            // as it is.
            if(sameValues.size() == 1) {
                model.setValue(headExtendField, srcBill.get(headExtendField));
            }
        }
    }

    /**
     * 相同关键字段应付转应付
     */
    public void fillModelBySameKey(IDataModel model, IFormView view) {
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        // The caller must supply a list of bill ids under "pkIds"; the cast is unchecked.
        List<Object> pkIds = (List<Object>)customParams.get("pkIds");

        Map<String, Set<String>> extendFieldMap = ArApTransferHelper.getTransferExtendFields("ap_transferall");

        // 查询应付单
        DataSet dataSet = queryFinBills(pkIds, extendFieldMap);
        if(dataSet.isEmpty()) {
            return;
        }
        List<Row> srcBills = new ArrayList<Row>(16);
        // Rows are copied into a list so that fillModelCommon and the fill loop below can both
        // read them.
        if(dataSet.hasNext()) {
            for (Row row : dataSet) {
                srcBills.add(row);
            }
        }

        // 基本信息，第一行默认值
        fillModelCommon(model, view, srcBills, extendFieldMap);

        // Existing rows are removed first, so row positions line up with srcBills indexes starting
        // at 0.
        model.deleteEntryData("entryentity");
        // One entry row is created per grouped source row, and rows are then filled by position
        // from srcBills.
        model.batchCreateNewEntryRow("entryentity", srcBills.size());
        EntryGrid entry = (EntryGrid)view.getControl("entryentity");

        int index = 0;
        BigDecimal transferAmt = BigDecimal.ZERO;
        for (Row row : srcBills) {
            // Each grid column is filled from the row column with the same key, so only columns
            // that the grouped query selected can receive values.
            for (FieldEdit fieldEdit : entry.getFieldEdits()) {
                String key = fieldEdit.getKey();
                Object value;
                if("cantransferamt".equals(key)){
                    // 可转出金额 = 未锁定金额
                    value = row.get("detailentry.unlockamt");
                    // The running total feeds the header transfer amount; for example, groups of
                    // 170 and 30 give 200.
                    transferAmt = transferAmt.add((BigDecimal)value);
                } else {
                    value = row.get(key);
                }

                // Empty values are skipped so the column keeps its default rather than being
                // cleared.
                if (!ObjectUtils.isEmpty(value)) {
                    model.setValue(key, value, index);
                }
            }
            ++index;
        }

        // 转出总金额
        model.setValue("transferamount", transferAmt);
    }

    /**
     * 将选中的单据信息填充到表单模型
     */
    @KSMethod
    public void fillModel(IDataModel model, IFormView view) {
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        List<Object> pkIds = (List<Object>) customParams.get("pkIds");

        // This path reads its extension-field configuration under a different key from
        // fillModelBySameKey.
        Map<String, Set<String>> extendFieldMap = ArApTransferHelper.getTransferExtendFields("transferpaybill");

        // 查询物料信息
        QFilter qFilter = new QFilter("id", "in", pkIds);
        // Only detail entries with an unlocked amount left are returned, one row per entry,
        // ordered by bill number and then entry sequence.
        qFilter.and(new QFilter("detailentry.unlockamt", "!=", Constants.ZERO));
        DynamicObjectCollection finBills = QueryServiceHelper.query("ap_finapbill",
                getQueryMaterialFields(extendFieldMap, false), new QFilter[]{qFilter}, "billno,detailentry.seq");

        if (finBills.isEmpty()) {
            return;
        }
        // 采购组织、采购员一致时才填充
        Set<Long> purorgs = finBills.stream().map(e-> e.getLong("purorg")).collect(Collectors.toSet());
        Set<Long> purchasers = finBills.stream().map(e-> e.getLong("purchaser")).collect(Collectors.toSet());

        // The first detail row is the template for all header values that the rows agree on.
        DynamicObject billObj = finBills.get(0);

        model.setValue("org", billObj.getLong("org"));
        if(purorgs.size() == 1) {
            model.setValue("purorg", billObj.getLong("purorg"));
            if(purchasers.size() == 1) {
                model.setValue("purchaser", billObj.getLong("purchaser"));
                model.setValue("purdept", billObj.getLong("purdept"));
            }
        }

        // 1、汇率日期、汇率表、币别
        InitHelper init = new InitHelper((Long) ((DynamicObject) model.getValue("org")).getPkValue(), "ap_init");
        Set<Date> dates = new HashSet<Date>(2);
        for (DynamicObject fin : finBills) {
            dates.add(fin.getDate("exratedate"));
            if(dates.size() > 1) {
                break;
            }
        }
        if(dates.size() == 1) {
            model.setValue("exratedate", billObj.getDate("exratedate"));
        }else {
            model.setValue("exratedate", new Date());
        }
        Set<Long> exratetableIds = new HashSet<Long>(2);
        for (DynamicObject fin : finBills) {
            Long exratetableId = fin.getLong("exratetable");
            exratetableIds.add(exratetableId);
            if(exratetableIds.size() > 1) {
                break;
            }
        }
        if(exratetableIds.size() == 1){
            model.setValue("exratetable", billObj.get("exratetable"));
        } else {
            model.setValue("exratetable", init.getExrateTable());
        }
        Long currencyId = billObj.getLong("currency");
        model.setValue("fincurrency", currencyId);
        Long basecurrencyId = billObj.getLong("basecurrency");
        model.setValue("basecurrency", basecurrencyId);
        if(billObj.getLong("currency") == billObj.getLong("basecurrency")) {
            view.setVisible(false, "head_exchangerate","translocalamount");
            model.setValue("head_exchangerate", 1);
            model.setValue("quotation", "0");
        } else {
            // Unlike the same-key path, this branch explicitly shows and enables the rate fields
            // before fetching the rate.
            view.setVisible(true, "head_exchangerate","translocalamount");
            view.setEnable(true, "head_exchangerate");
            getExchangeRate(model, view);
        }

        Date currentDate = init.getCurrentDate();
        if (ObjectUtils.isEmpty(currentDate)) {
            currentDate = init.getStartDate();
        }

        // 2、默认付款日期相关时间 为系统当前日期，若超过系统可接受的录入时间，则取当前可接受的录入时间
        Date bizDate = new Date();
        // Here the rate date is moved forward along with the transaction and due dates.
        if (currentDate.after(bizDate)) {
            model.setValue("transdate", currentDate);
            model.setValue("duedate", currentDate);
            model.setValue("exratedate", currentDate);
        }

        DateEdit transDate = (DateEdit) view.getControl("transdate");
        transDate.setMinDate(currentDate);

        // 4、表头扩展字段
        Set<String> headExtendFields = extendFieldMap.get("head");
        for(String headExtendField : headExtendFields) {
            // 原单据中某个业务字段值都一样时才会处理
            Set<Object> sameValues = new HashSet<Object>(8);
            for (DynamicObject finBill : finBills) {
                sameValues.add(finBill.get(headExtendField));
            }
            if(sameValues.size() == 1) {
                model.setValue(headExtendField, finBills.get(0).get(headExtendField));
            }
        }
        // 5、往来类型
        model.setValue("asstacttype", billObj.get("asstacttype"));

        // 查询计划行
        QFilter planFilter = new QFilter("id", "in", pkIds);
        // Plan rows are queried separately with the plan selectors, keeping only plan entries that
        // still have an unlocked amount, ordered by bill number and plan sequence.
        planFilter.and("planentity.unplanlockamt", "!=", BigDecimal.ZERO);
        DynamicObjectCollection finPlanRows = QueryServiceHelper.query("ap_finapbill",
                getQueryMaterialFields(extendFieldMap, true), new QFilter[]{planFilter}, "billno,planentity.seq");

        // 6、填充明细条目
        addTransDetailRow(model, finBills, extendFieldMap);

        // 7、填充付款计划行
        addTransPlanRow(model, extendFieldMap, finPlanRows);
    }

    private void addTransDetailRow(IDataModel model, DynamicObjectCollection finBills, Map<String, Set<String>> extendFieldMap) {
        // These sets collect distinct currencies and bill types so the multi-currency flag can be
        // decided after the loop.
        HashSet<Object> currencySet = new HashSet<>(2);
        HashSet<Object> billtypeSet = new HashSet<>(2);

        //填充明细条目
        DynamicObject billObj = finBills.get(0);
        for (DynamicObject finBill : finBills) {
            // createNewEntryRow returns the new row's index, so each source row is written into
            // the row before the one just created. This relies on a row already existing at that
            // position. For example, with one existing row and three source rows, rows 1 to 3 are
            // created, rows 0 to 2 are filled, and the empty row 3 is deleted at the end.
            int entryIndex = model.createNewEntryRow("entry") - 1;
            // 业务字段
            model.setValue("asstactname", finBill.getString("asstact.name"), entryIndex);

            model.setValue("billnumber", finBill.getString("billno"), entryIndex);
            model.setValue("bizdate", finBill.getDate("bizdate"), entryIndex);
            model.setValue("transqty", finBill.getBigDecimal("detailentry.quantity"), entryIndex);

            currencySet.add(finBill.getLong("currency"));
            billtypeSet.add(finBill.get("billtypeid.id"));
            model.setValue("entrycurrency", finBill.getLong("currency"), entryIndex);

            // Amount precision comes from the cached currency record, and stays at 2 when the
            // record is not found.
            DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(finBill.getLong("currency"), "bd_currency", "id,amtprecision,priceprecision");
            int precision = 2;
            if (currency != null) {
                precision = currency.getInt("amtprecision");
            }
            model.setValue("exchangerate", finBill.getBigDecimal("exchangerate"), entryIndex);
            model.setValue("material", finBill.getLong("detailentry.material"), entryIndex);
            model.setValue("expenseitem", finBill.getLong("detailentry.expenseitem"), entryIndex);
            model.setValue("spectype", finBill.getString("detailentry.spectype"), entryIndex);
            model.setValue("e_assistantattr", finBill.get("detailentry.e_assistantattr"), entryIndex);

            // 原币未结算金额，本次转出原币最大可以为这
            BigDecimal unlockamt = finBill.getBigDecimal("detailentry.unlockamt");

            // 税率(百分比转小数)
            BigDecimal taxrate = finBill.getBigDecimal("detailentry.taxrate").divide(BigDecimal.valueOf(100), RoundingMode.HALF_UP);
            model.setValue("e_pricetaxtotal", finBill.getBigDecimal("detailentry.e_pricetaxtotal"), entryIndex);
            model.setValue("unsettleamt", unlockamt, entryIndex);    // 原币未结算金额

            // 转出原币税额：按未结算金额和税率倒算
            BigDecimal eTax = unlockamt
                    .multiply(taxrate)
                    .divide(BigDecimal.ONE.add(taxrate), 10, RoundingMode.HALF_UP)
                    .setScale(precision, RoundingMode.HALF_UP);
            model.setValue("transtax", eTax, entryIndex);

            // 转出原币不含税金额
            model.setValue("transamount", unlockamt.subtract(eTax), entryIndex);

            // 转出原币含税金额
            model.setValue("transpricetaxtotal", unlockamt, entryIndex);

            // 转出本位币
            BigDecimal exchangeRate = (BigDecimal) model.getValue("head_exchangerate");  // 交易汇率
            String quotation = (String) model.getValue("quotation");  // 标价方向(0 直接标价 1 间接标价)
            BigDecimal translocalamount = BigDecimal.ZERO;
            if (!EmptyUtils.isEmpty(exchangeRate)) {
                // Quotation "1" divides and anything else multiplies. For example, 100 at rate 7
                // direct gives 700.00, and 100 at rate 0.5 indirect gives 200.00; an empty rate
                // leaves the local amount at 0.
                if ("1".equals(quotation)) {
                    translocalamount = unlockamt.divide(exchangeRate, precision, RoundingMode.HALF_UP);
                } else {
                    translocalamount = unlockamt.multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);
                }
            }
            model.setValue("translocalamount", translocalamount, entryIndex);

            // 隐藏字段
            model.setValue("measureunit", finBill.getLong("detailentry.measureunit"), entryIndex);
            model.setValue("taxrateid", finBill.getLong("detailentry.taxrateid"), entryIndex);
            // These ids link each transfer row back to its source bill and detail entry.
            model.setValue("finbillid", finBill.get("id"), entryIndex);
            model.setValue("finentryid", finBill.get("detailentry.id"), entryIndex);

            // 明细条目可扩展字段
            Set<String> materialExtendFields = extendFieldMap.get("detailentry");
            for (String materialExtendField : materialExtendFields) {
                // Values are read with the "detailentry." prefix, matching the selectors built in
                // getQueryMaterialFields, and written under the bare field name.
                model.setValue(materialExtendField, finBill.get("detailentry." + materialExtendField), entryIndex);
            }
        }

        //清除最后1行
        int count = model.getEntryRowCount("entry");
        model.deleteEntryRow("entry", count -1);

        // 是否多币种
        if(currencySet.size() < 2) {
            model.setValue("isdfcurrency", false);
            model.setValue("fincurrency", billObj.getLong("currency"));
        }else {
            model.setValue("isdfcurrency", true);
        }
        // Mixed bill types also set the flag to true, overriding a single-currency result.
        if(billtypeSet.size() > 1) {
            model.setValue("isdfcurrency", true);
        }
    }

    private void addTransPlanRow(IDataModel model, Map<String, Set<String>> extendFieldMap, DynamicObjectCollection finPlanRows) {
        // 如果没有计划行，不做处理
        if(ObjectUtils.isEmpty(finPlanRows)) {
            return;
        }
        // Existing plan rows are cleared first; the index returned by createNewEntryRow is then
        // used directly as the row to fill.
        model.getEntryEntity("planentry").clear();
        // 7、填充付款计划行
        for (DynamicObject finPlanRow : finPlanRows) {
            int index = model.createNewEntryRow("planentry");
            model.setValue("p_billno", finPlanRow.get("billno"), index);
            model.setValue("p_billid", finPlanRow.get("id"), index);
            model.setValue("p_entryid", finPlanRow.get("planentity.id"), index);
            // The transferable amount of a plan row is its unlocked plan amount.
            model.setValue("p_transpricetaxtotal", finPlanRow.get("planentity.unplanlockamt"), index);
            model.setValue("planpricetax", finPlanRow.get("planentity.planpricetax"), index);

            // 7.1 付款计划行可扩展字段
            Set<String> planExtendFields = extendFieldMap.get("planentity");
            // Plan extension fields are read with the "planentity." prefix and written under the
            // bare name.
            for (String planExtendField : planExtendFields) {
                model.setValue(planExtendField, finPlanRow.get("planentity." + planExtendField), index);
            }

        }
    }

    /**
     * 查询折本汇率、交易汇率
     */
    public void getExchangeRate(IDataModel model, IFormView view) {
        // All three base-data fields and the rate date must already be set in the model, since
        // getLong is called on each loaded object.
        DynamicObject srcCurrency = (DynamicObject) model.getValue("fincurrency");
        DynamicObject destCurrency = (DynamicObject) model.getValue("basecurrency");
        DynamicObject exrateTable = (DynamicObject) model.getValue("exratetable");

        long srcCurrencyId = srcCurrency.getLong("id");
        long destCurrencyId = destCurrency.getLong("id");
        long exrateTableId = exrateTable.getLong("id");
        Date exrateDate = (Date) model.getValue("exratedate");


        // A null result leaves the quotation and the rate unchanged.
        Map<String, Object> exrateMap = BaseDataHelper.getExchangeRateMap(exrateTableId, srcCurrencyId, destCurrencyId, exrateDate);
        if (exrateMap != null) {
            boolean quoteType = (Boolean) exrateMap.get("quoteType");
            // A quote type of true maps to "1" (indirect) and false maps to "0" (direct), matching
            // how addTransDetailRow reads the quotation.
            String quotation = quoteType ? "1" : "0";
            model.setValue("quotation", quotation);

            Object exchangeRate = exrateMap.get("exchangeRate");
            // The quotation has already been written at this point; only the rate is left
            // unchanged, and the user sees an error.
            if (EmptyUtils.isEmpty(exchangeRate)) {
                view.showErrorNotification(ResManager.loadKDString("该结算币别汇率为空！", "TransferEditController_0", "fi-ar-formplugin"));
                return;
            }
            model.setValue("head_exchangerate", (BigDecimal) exchangeRate);
        }
    }

    /**
     * 获取查询的字段字符串
     * @param isPlan 是否为计划行
     */
    private String getQueryMaterialFields(Map<String, Set<String>> extendFieldMap, boolean isPlan) {
        // A set is used so that an extension field that repeats a fixed field is selected only
        // once; column order does not matter to the query.
        Set<String> selectors = new HashSet<String>(64);
        selectors.add("splitscheme");
        selectors.add("duedate");
        selectors.add("bizdate");
        selectors.add("exchangerate");
        selectors.add("exratedate");
        selectors.add("exratetable");
        selectors.add("basecurrency");
        selectors.add("currency");
        selectors.add("asstacttype");
        selectors.add("asstact.name");
        selectors.add("id");
        selectors.add("billno");
        selectors.add("org");
        selectors.add("purorg");
        selectors.add("purchaser");
        selectors.add("purdept");

        // 添加表头可扩展字段
        selectors.addAll(extendFieldMap.get("head"));
        // Plan queries select only plan-entry columns and detail queries only detail-entry
        // columns, so each query returns rows of a single child entry.
        if(isPlan) {
            selectors.add("planentity.id");
            selectors.add("planentity.unplanlockamt");
            selectors.add("planentity.planpricetax");
            // 付款计划行可扩展字段
            Set<String> planExtendFields = extendFieldMap.get("planentity");
            for (String planExtendField : planExtendFields) {
                selectors.add("planentity." + planExtendField);
            }
        } else {
            selectors.add("detailentry.id");
            selectors.add("billtypeid.id");
            // 明细字段
            selectors.add("detailentry.spectype");
            selectors.add("detailentry.unlockamt");
            selectors.add("detailentry.material");
            selectors.add("detailentry.e_assistantattr");
            selectors.add("detailentry.expenseitem");
            selectors.add("detailentry.quantity");
            selectors.add("detailentry.measureunit");
            selectors.add("detailentry.taxrate");
            selectors.add("detailentry.taxrateid");
            selectors.add("detailentry.e_pricetaxtotal");

            // 添加明细可扩展字段
            Set<String> materialExtendFields = extendFieldMap.get("detailentry");
            // Extension fields get the entry prefix here, and addTransDetailRow reads them under
            // the same prefixed names.
            for (String materialExtendField : materialExtendFields) {
                selectors.add("detailentry." + materialExtendField);
            }
        }

        return String.join(",", selectors);
    }

}
