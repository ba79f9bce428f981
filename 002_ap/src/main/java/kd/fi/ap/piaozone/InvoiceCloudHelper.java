package kd.fi.ap.piaozone;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.enums.PZInvTypeEnum;
import kd.fi.arapcommon.business.piaozone.info.InvoiceItemVO;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.enums.BillOperationEnum;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.enums.DiscountModeEnum;
import kd.fi.arapcommon.enums.InvoiceType;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.InvoiceTypeHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.invcloud.CallCloudHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.OperationUtils;
import kd.fi.arapcommon.vo.InvoiceMatchVo;

/**
 * 发票云相关的单据操作
 */
public class InvoiceCloudHelper {

    private static final Log logger = LogFactory.getLog(InvoiceCloudHelper.class);
    /**
     * Metadata type of ap_invoice, loaded by every constructor. buildInvoice creates headers from
     * it and reads the entry row type from its entry property, and buildHeader reads the
     * paymenttype default from it.
     */
    private MainEntityType dt;
    /**
     * Captured once at construction, so every document built by one instance gets the same creator
     * and modifier timestamps. receivedate in buildHeader uses a fresh Date instead.
     */
    private Date currentDate = new Date();
    private long userID;
    private long orgPk;
    private String bizType;
    /**
     * Set only by the constructor that takes an id. genInvoice assigns it to the first document in
     * the built list only, after code-rule numbers are injected.
     */
    private Long pk;
    /**
     * Maps serial number to a preset id. Documents whose serial number is absent from the map keep
     * their generated id. Null unless the seven-argument constructor supplies it.
     */
    private Map<String, Long> serialnoMap;
    /**
     * Copied by buildHeader into the header flag isreffin.
     */
    private boolean isSrcCollect = false;
    /**
     * When true, genInvoice builds and numbers the documents but neither checks save permission
     * nor saves them, so it returns unsaved objects.
     */
    private boolean isSaveEntry = false;
    /**
     * Together with asstAct, a counterparty chosen beforehand. getAsstact uses it only when both
     * fields are non-null, and then skips every tax-number and name lookup.
     */
    private String asstActType;
    private DynamicObject asstAct;
    /**
     * Application id passed to the save-permission check in genInvoice. It can be changed through
     * setAppId before genInvoice is called.
     */
    private String appId = "ap";

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * 初始化上下文信息
     * @param orgPk 主组织
     * @param bizType 业务类型
     **/
    public InvoiceCloudHelper(long orgPk, String bizType) {
        this.orgPk = orgPk;
        this.bizType = bizType;
        logger.info("------param------ orgPk=" + orgPk + " ,bizType=" + bizType);
        // The first two constructors leave serialnoMap, asstActType and asstAct null and leave
        // isSaveEntry and isSrcCollect false.
        dt = EntityMetadataCache.getDataEntityType("ap_invoice");
        // This user becomes the creator and modifier of each document the instance builds.
        userID = RequestContext.get().getCurrUserId();
    }

    /**
     * 初始化上下文信息
     * @param orgPk 主组织
     * @param bizType 业务类型
     * @param pk 指定ID进行创建
     **/
    public InvoiceCloudHelper(long orgPk, String bizType, Long pk) {
        this.orgPk = orgPk;
        this.bizType = bizType;
        this.pk = pk;
        logger.info("------param------ orgPk=" + orgPk + " ,bizType=" + bizType + " ,pk=" + pk);
        dt = EntityMetadataCache.getDataEntityType("ap_invoice");
        userID = RequestContext.get().getCurrUserId();
    }


    /**
     * 初始化上下文信息
     * @param orgPk 主组织
     * @param bizType 业务类型
     * @param isSaveEntry 流程控制  是否增加行保存 true标识增加行保存
     * @param serialnoMap 流水号与指定ID的对应关系
     **/
    public InvoiceCloudHelper(long orgPk, String bizType, boolean isSaveEntry, Map<String, Long> serialnoMap,
                              String asstActType, DynamicObject asstAct, boolean isSrcCollect) {
        this.orgPk = orgPk;
        this.bizType = bizType;
        this.serialnoMap = serialnoMap;
        this.isSaveEntry = isSaveEntry;
        this.asstActType = asstActType;
        this.asstAct = asstAct;
        this.isSrcCollect = isSrcCollect;
        logger.info("------param------ orgPk=" + orgPk + " ,bizType=" + bizType + " ,serialnoMap=" + serialnoMap);
        dt = EntityMetadataCache.getDataEntityType("ap_invoice");
        userID = RequestContext.get().getCurrUserId();
    }

    /**
     * 发票转为正式单据
     * @param vos 发票列表
     * @return 发票列表
     */
    public List<DynamicObject> genInvoice(List<InvoiceVO> vos) {
        // A null source means no source variable is placed on the save option.
        return genInvoice(vos, null);
    }

    /**
     * 发票转为正式单据
     * @param vos 发票列表
     * @param source 单据来源
     * @return 发票列表
     */
    public List<DynamicObject> genInvoice(List<InvoiceVO> vos, String source) {
        // 剔除已经存在的发票
        List<String> serialList = vos.stream().map(InvoiceVO::getSerialNo).collect(Collectors.toList());
        // Existing documents are found by serial number alone, regardless of organization.
        QFilter qf = new QFilter("serialno", "in", serialList);
        String select = "invoicecode, invoiceno, serialno";
        DynamicObjectCollection existsInvs = QueryServiceHelper.query("ap_invoice", select, new QFilter[]{qf});
        if (!ObjectUtils.isEmpty(existsInvs)) {
            List<String> existsList = existsInvs.stream().map(inv -> inv.getString("serialno")).collect(Collectors.toList());
            // Removes matches from the caller's own list, so afterwards vos holds only the new
            // serial numbers. If all of them exist, the method returns an empty list without
            // touching code rules.
            vos.removeIf(inv -> existsList.contains(inv.getSerialNo()));
        }
        List<DynamicObject> invoices = new ArrayList<>();
        if (!vos.isEmpty()) {
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(orgPk), "bos_org", "id, number, name");
            // 判断编码规则是否启用，未启用直接退出
            DynamicObject newBill = BusinessDataServiceHelper.newDynamicObject("ap_invoice");
            if (!CodeRuleServiceHelper.isExist("ap_invoice", newBill, org.getPkValue().toString())) {
                throw new KDBizException(ResManager.loadKDString("请先启用收票单编码规则再进行采集发票！",
                        "InvoiceCloudHelper_0", "fi-ap-formplugin", new Object[0]));
            }
            // Documents are built in the order of the filtered list, so invoices.get(0)
            // corresponds to the first new VO.
            for (InvoiceVO vo : vos) {
                invoices.add(buildInvoice(org, vo));
            }
            // 按编码规则生成单据编号
            CodeRuleServiceHelper.injectNumbers("ap_invoice", invoices);
            if (this.pk != null) {
                invoices.get(0).set("id", this.pk);
            }
            // Example: a map of S1 to 501 sets id 501 on the document with serial S1 only; all
            // others keep their generated ids.
            if (serialnoMap != null) {
                for (DynamicObject invoice : invoices) {
                    String serialno = invoice.getString("serialno");
                    Long pk = serialnoMap.get(serialno);
                    if (pk != null) {
                        invoice.set("id", pk);
                    }
                }
            }
            // The permission check happens only on the saving path and before any save, so missing
            // permission aborts with no document saved.
            if (!isSaveEntry) {
                //鉴权logic: 未分配保存权限则抛出提示
                boolean operationPermission = OperationUtils.hasOperationPermission(appId,
                        "ap_invoice", BillOperationEnum.SAVE);
                if (!operationPermission) {
                    throw new KDBizException(ResManager.loadKDString("无收票单的保存权限，请联系管理员", "InvoiceCloudHelper_1", "fi-ap-opplugin", new Object[0]));
                }

                // The source value is carried to the save operation as the variable named source.
                OperateOption option = OperateOption.create();
                if (source != null) {
                    option.setVariableValue("source", source);
                }
                // 执行保存
                OperationResult result = OperationServiceHelper.executeOperate("save",
                        "ap_invoice", invoices.toArray(new DynamicObject[0]), option);
                logger.info("---result.success---" + result.isSuccess());
                OperationHelper.assertResult(result);
            }
        }
        return invoices;
    }


    /**
     * 获取一张动态对象
     * @param org 组织
     * @param vo 发票VO
     * @return 收票单
     */
    public DynamicObject buildInvoice(DynamicObject org, InvoiceVO vo) {
        // Builds one ap_invoice in memory only; nothing is saved here.
        DynamicObject inv = new DynamicObject(dt);
        // 流程参数的处理
        inv.set("creator", userID);
        inv.set("createtime", currentDate);
        inv.set("modifier", userID);
        inv.set("modifytime", currentDate);
        inv.set("org", org);

        // 设置币别
        Long currencyId = vo.getCurrencyId();
        DynamicObject currency;
        // A null or zero currency id falls back to the bd_currency record with id 1.
        if (ObjectUtils.isEmpty(currencyId) || currencyId == 0l) {
            currency = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(1L), "bd_currency");
        } else {
            currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
        }
        inv.set("currency", currency);

        // 发票日期处理
        Date invoiceDate = vo.getInvoiceDate();

        // 本位币及汇率换算方式
        InitHelper init = new InitHelper(orgPk, "ap_init");
        DynamicObject basecurrency = init.getStandardCurrency();
        long srcCurrencyId = currency.getLong("id");
        long destCurrencyId = basecurrency.getLong("id");
        boolean isIndirect = BaseDataServiceHelper.getRateConversionConfig(srcCurrencyId, destCurrencyId, invoiceDate);
        // quotation is 1 for indirect quoting and 0 otherwise. The row builders multiply by the
        // rate when it is 0 and divide by it when it is 1.
        String quotation = isIndirect ? "1" : "0";
        // Precision of the base currency, used to round every base-currency amount in the rows.
        int amtprecision = basecurrency.getInt("amtprecision");

        //单据头赋值
        buildHeader(vo, inv, org);
        logger.info("创建完单据头的发票为" + inv);
        BigDecimal exchangerate = BigDecimal.ONE;
        // 获取汇率：单据币别不等于本位币时取汇率表汇率，否则汇率为1
        if (!currency.getPkValue().equals(basecurrency.getPkValue())) {
            exchangerate = BaseDataHelper.getExchangeRate(Long.valueOf(init.getExrateTable().getPkValue().toString()),
                    srcCurrencyId, destCurrencyId, quotation, invoiceDate);
        }

        //计算单据体的基本信息
        Map<String, DynamicObject> entryMap = getMapperMap(vo.getSalerTaxNo());
        DynamicObjectCollection entries = inv.getDynamicObjectCollection("entry");
        EntryProp prop = (EntryProp) dt.findProperty("entry");
        DynamicObjectType entryDT = prop.getDynamicCollectionItemPropertyType();
        // Discount pairs are collapsed before rows are built. An invoice with no item lines yields
        // a single row built from header totals.
        List<InvoiceItemVO> mergeItems = getMergeItems(vo.getItems());
        if (mergeItems == null || mergeItems.isEmpty()) {
             DynamicObject entry = buildEntry4Quota(entryDT, exchangerate, amtprecision, vo, quotation);
            entries.add(entry);
        } else {
            // Row seq runs from 1 to n over the merged list, while e_inventryseq keeps the line
            // number reported by the invoice.
            for (int i = 0; i < mergeItems.size(); i++) {
                InvoiceItemVO item = mergeItems.get(i);
                DynamicObject entry = buildEntry(entryDT, item, entryMap, exchangerate, amtprecision, quotation, i + 1);
                entries.add(entry);
            }
        }
        // Runs last because it needs the header currency, base currency and exchange rate set in
        // buildHeader as well as the row totals set above.
        calculatorEntryAmt(inv, entries);
        return inv;
    }

    /**
     * Recomputes actual unit prices backward from each row's price-tax total.
     * PriceTaxTotalCalculator handles document-currency figures and PriceLocalCalculator handles
     * the base-currency conversion. Only actprice and actpricetax are written back.
     */
    private void calculatorEntryAmt(DynamicObject inv, DynamicObjectCollection entries) {
        // 根据价税合计计算实际单价
        DynamicObject currency = inv.getDynamicObject("currency");
        // Document-currency precision drives the unit-price calculator, while base-currency
        // precision drives the local calculator.
        int precision = currency.getInt("amtprecision");
        DynamicObject basecurrency = inv.getDynamicObject("basecurrency");
        int localprecision = basecurrency.getInt("amtprecision");
        BigDecimal rate = inv.getBigDecimal("exchangerate");
        PriceLocalCalculator localCalculator = null;
        IPriceCalculate calculator = null;
        for (DynamicObject entry : entries) {
            BigDecimal qty = entry.getBigDecimal("quantity");
            BigDecimal taxRate = entry.getBigDecimal("taxrate");
            String discountMode = entry.getString("discountmode");
            BigDecimal discountRate = entry.getBigDecimal("discountrate");
            BigDecimal pricetaxtotal = entry.getBigDecimal("e_pricetaxtotal");
            // A new calculator pair is built for each row, so no values carry over between rows.
            calculator = new PriceTaxTotalCalculator(qty,
                    pricetaxtotal, taxRate, discountMode,
                    discountRate, precision);
            localCalculator = new PriceLocalCalculator(calculator, rate, localprecision);
            localCalculator.calculate();
            entry.set("actprice", localCalculator.getActunitprice());
            entry.set("actpricetax", localCalculator.getActtaxunitprice());
        }
    }

    // 无明细时按发票总额生成一行分录
    private DynamicObject buildEntry4Quota(DynamicObjectType entryDT, BigDecimal exchangerate, int precision,
                                           InvoiceVO vo, String quotation) {
        DynamicObject entry = new DynamicObject(entryDT);
        entry.set("seq", 1);
        // The row is named after the invoice type's display name, since there is no goods line to
        // name it.
        entry.set("e_invname", PZInvTypeEnum.getName(vo.getInvoiceType()));
        // 计算金额和税额
        BigDecimal amount = vo.getInvoiceAmount() != null ? vo.getInvoiceAmount() :
                (vo.getInvoiceMoney() != null ? vo.getInvoiceMoney() : vo.getAmount());
        BigDecimal totalAmount = vo.getTotalAmount();
        BigDecimal taxAmount = vo.getTaxAmount() != null ? vo.getTaxAmount() : vo.getTotalTaxAmount();
        // 如果不同时存在金额和税额
        if (amount == null && taxAmount == null) {
            amount = totalAmount;
            taxAmount = BigDecimal.ZERO;
        } else if (amount == null && taxAmount != null) {
            amount = totalAmount.subtract(taxAmount);
        } else {
            // Whenever the amount is known, tax is recomputed as total minus amount even if the VO
            // carried its own tax, so amount 100 with total 113 yields tax 13.
            taxAmount = totalAmount.subtract(amount);
        }
        // Price is the magnitude of the amount and the sign goes to quantity: an invoice of -100
        // gives price 100 and quantity -1, while zero gives quantity 1.
        if (amount.compareTo(BigDecimal.ZERO) > 0) {
            entry.set("price", amount);
        } else {
            entry.set("price", amount.negate());
        }
        entry.set("e_amount", amount);
        entry.set("quantity", amount.compareTo(BigDecimal.ZERO) >= 0 ? BigDecimal.ONE : BigDecimal.ONE.negate());

        // The VO's rate is a fraction and is scaled to a percentage, so 0.13 becomes 13.
        BigDecimal taxRate = EmptyUtils.isNotEmpty(vo.getTaxRate()) ? vo.getTaxRate().multiply(new BigDecimal(100)) : BigDecimal.ZERO;
        // With no given rate and a positive amount, the rate is derived: tax 13 over amount 100 at
        // precision 2 is 0.13, and times 100 that is 13.00.
        if ((EmptyUtils.isNotEmpty(amount) && amount.compareTo(BigDecimal.ZERO) > 0) && taxRate.compareTo(BigDecimal.ZERO) == 0) {
            taxRate = taxAmount.divide(amount, precision, RoundingMode.HALF_UP).multiply(new BigDecimal(100));
        }
        // A zero rate skips the bd_taxrate lookup. A non-zero rate with no record of exactly that
        // rate also leaves taxrateid empty.
        if( taxRate.compareTo(BigDecimal.ZERO)!=0){
            DynamicObject taxrateObj = BusinessDataServiceHelper.loadSingle( "bd_taxrate",
                    "id, name, number", new QFilter[]{new QFilter("taxrate", "=", taxRate) });
            if (!ObjectUtils.isEmpty(taxrateObj)) {
                entry.set("taxrateid", taxrateObj);
            }
        }
        // The numeric rate is stored even when no taxrate record matched.
        entry.set("taxrate", taxRate);
        entry.set("e_tax", taxAmount);
        entry.set("e_pricetaxtotal", totalAmount);
        // The unrelated amount starts at the full price-tax total.
        entry.set("e_unrelatedamt", totalAmount);
        entry.set("discountmode", DiscountModeEnum.NULL.getValue());

        // 填写本位币
        if (exchangerate != null) {
            // Example with precision 2: direct quoting at rate 7.1 gives 100 × 7.1 = 710.00;
            // indirect quoting at rate 0.14 gives 100 / 0.14 = 714.29.
            if ("0".equals(quotation)) {
                entry.set("e_pricetaxtotalbase", totalAmount.multiply(exchangerate).setScale(precision, RoundingMode.HALF_UP));
                entry.set("e_amountbase", amount.multiply(exchangerate).setScale(precision, RoundingMode.HALF_UP));
            } else {
                entry.set("e_pricetaxtotalbase", totalAmount.divide(exchangerate, precision, RoundingMode.HALF_UP));
                entry.set("e_amountbase", amount.divide(exchangerate, precision, RoundingMode.HALF_UP));
            }
        }

        return entry;
    }


    /**
     * 获取发票映射信息
     *
     * @param taxNo 供应商纳税号
     * @return 映射分录，键为名称+规格型号+单位（去除空格）
     */
    private Map<String, DynamicObject> getMapperMap(String taxNo) {
        Map<String, DynamicObject> entryMap = new HashMap<>();
        String select = "entry.e_invname, entry.e_invspectype, entry.e_invunit, entry.e_material, entry.e_spectype, entry.e_measureunit, entry.e_expenseitem";
        QFilter qFilter = new QFilter("org", "=", orgPk);
        qFilter.and(new QFilter("number", "=", taxNo));
        // At most one mapper is read: the one whose number equals the seller tax number within
        // orgPk.
        DynamicObject mapper = BusinessDataServiceHelper.loadSingleFromCache("ap_invoicemapper", select, new QFilter[]{qFilter});
        if (!ObjectUtils.isEmpty(mapper)) {
            DynamicObjectCollection entries = mapper.getDynamicObjectCollection("entry");
            // 自定义key
            for (DynamicObject entry : entries) {
                // Name, spec and unit are joined as strings, so a null part becomes the text null.
                // buildEntry forms its key the same way, so null parts still match.
                String key = entry.getString("e_invname") + entry.getString("e_invspectype")
                        + entry.getString("e_invunit");
                // All spaces are removed, so "Steel Pipe" + "10 mm" + "m" and "SteelPipe" + "10mm"
                // + "m" share one key. A later mapping row with the same key replaces an earlier
                // one.
                entryMap.put(key.replaceAll(" ", ""), entry);
            }
        }
        return entryMap;
    }

    private DynamicObject buildEntry(DynamicObjectType entryDT, InvoiceItemVO item, Map<String, DynamicObject> entryMap,
                                     BigDecimal exchangerate, int precision, String quotation, int seq) {
        DynamicObject entry = new DynamicObject(entryDT);
        entry.set("seq", seq);
        entry.set("e_inventryseq", item.getSeq());
        entry.set("e_invname", item.getGoodsName());
        entry.set("e_invspectype", item.getSpecModel());
        entry.set("e_invunit", item.getUnit());
        // Built the same way as the keys in getMapperMap, and stripped of spaces before lookup.
        String key = item.getGoodsName() + item.getSpecModel() + item.getUnit();
        if (entryMap.containsKey(key.replaceAll(" ", ""))) {
            DynamicObject mapperEntry = entryMap.get(key.replaceAll(" ", ""));
            // For bizType PUR the mapping supplies material and spec type; for any other type it
            // supplies the expense item. The measure unit is copied in both cases.
            if ("PUR".equals(bizType)) {
                entry.set("material", mapperEntry.getDynamicObject("e_material"));
                entry.set("spectype", mapperEntry.get("e_spectype"));
            } else {
                entry.set("expenseitem", mapperEntry.getDynamicObject("e_expenseitem"));
            }
            entry.set("measureunit", mapperEntry.getDynamicObject("e_measureunit"));
        }
        // 数量和单价都为空时按金额推算
        BigDecimal quantity = item.getNum();
        BigDecimal amount = item.getDetailAmount();
        // With neither quantity nor unit price, the row becomes one unit priced at the amount's
        // magnitude, with the sign on quantity: amount -50 gives quantity -1 and price 50, and
        // amount 0 gives quantity -1 and price 0.
        if (EmptyUtils.isEmpty(quantity) && EmptyUtils.isEmpty(item.getUnitPrice())) {
            if (amount.compareTo(BigDecimal.ZERO) > 0) {
                entry.set("quantity", BigDecimal.ONE);
                entry.set("price", amount);
            } else {
                entry.set("quantity", BigDecimal.ONE.negate());
                entry.set("price", amount.negate());
            }
        } else {
            // Otherwise a missing quantity defaults to 1 and a missing unit price defaults to the
            // line amount.
            entry.set("quantity", EmptyUtils.isEmpty(quantity) ? BigDecimal.ONE : quantity);
            entry.set("price", EmptyUtils.isEmpty(item.getUnitPrice()) ? amount : item.getUnitPrice());
        }
        entry.set("e_amount", amount);
        // Item tax rates are fractions, so 0.06 becomes 6, which is then matched exactly against
        // bd_taxrate.taxrate.
        BigDecimal taxRate = item.getTaxRate().multiply(new BigDecimal(100));
        // 按税率匹配税率表
        DynamicObject taxrateObj = BusinessDataServiceHelper.loadSingleFromCache("bd_taxrate",
                "id, name, number", new QFilter[]{new QFilter("taxrate", "=", taxRate)});
        if (!ObjectUtils.isEmpty(taxrateObj)) {
            entry.set("taxrateid", taxrateObj);
        }
        entry.set("taxrate", taxRate);
        BigDecimal tax = item.getTaxAmount();
        entry.set("e_tax", tax);
        // 折扣金额
        BigDecimal discountAmt = item.getDiscountAmt();
        // A missing or zero discount leaves the row with no discount mode.
        if (!ObjectUtils.isEmpty(discountAmt) && discountAmt.compareTo(BigDecimal.ZERO) != 0) {
            entry.set("discountamt", discountAmt);
            if (exchangerate != null) {
                if ("0".equals(quotation)) {
                    entry.set("discountlocalamt", discountAmt.multiply(exchangerate).setScale(precision, RoundingMode.HALF_UP));
                } else {
                    entry.set("discountlocalamt", discountAmt.divide(exchangerate, precision, RoundingMode.HALF_UP));
                }
            }
            // 计算折扣率
            entry.set("discountmode", DiscountModeEnum.PERUNIT.getValue());
            // Per-unit discount including tax: a discount of 11.3 over quantity 2 × (1 + 0.13) =
            // 2.26 gives 5 at scale 10. Quantity is read back from the row, so a defaulted 1 or -1
            // is used when the invoice gave none.
            BigDecimal discountrate = discountAmt.divide(entry.getBigDecimal("quantity").multiply(BigDecimal.ONE.add(item.getTaxRate())), 10, RoundingMode.HALF_UP);
            entry.set("discountrate", discountrate);
        } else {
            entry.set("discountmode", DiscountModeEnum.NULL.getValue());
        }

        // Row price-tax total is amount plus tax after any discount merge, for example 90 + 11.7 =
        // 101.7.
        BigDecimal pricetaxtotal = amount.add(tax);
        entry.set("e_pricetaxtotal", pricetaxtotal);
        entry.set("e_unrelatedamt", pricetaxtotal);
        // 填写本位币
        if (exchangerate != null) {
            if ("0".equals(quotation)) {
                entry.set("e_pricetaxtotalbase", pricetaxtotal.multiply(exchangerate).setScale(precision, RoundingMode.HALF_UP));
                entry.set("e_amountbase", amount.multiply(exchangerate).setScale(precision, RoundingMode.HALF_UP));
            } else {
                entry.set("e_pricetaxtotalbase", pricetaxtotal.divide(exchangerate, precision, RoundingMode.HALF_UP));
                entry.set("e_amountbase", amount.divide(exchangerate, precision, RoundingMode.HALF_UP));
            }
        }


        // The tax classification is found by matching the goods code against
        // er_taxclasscode.mergecode. No match leaves it empty.
        DynamicObject taxclass = BusinessDataServiceHelper.loadSingleFromCache("er_taxclasscode",
                "id, number, name", new QFilter[]{new QFilter("mergecode", "=", item.getGoodsCode())});
        if (!ObjectUtils.isEmpty(taxclass)) {
            entry.set("e_taxclass", taxclass);
        }
        return entry;
    }

    /**
     * 合并被折扣行与其后的折扣行，过滤单据明细
     *
     * @param items 发票明细
     * @return 合并后的明细
     */
    private List<InvoiceItemVO> getMergeItems(List<InvoiceItemVO> items) {
        List<InvoiceItemVO> mergeItems = new ArrayList<>();
        // Null lists and lists of zero or one line are returned as given without filtering, so a
        // lone discount line passes through unchanged.
        if (items != null && items.size() > 1) {
            int count = items.size();
            for (int i = 0; i < count; i++) {
                InvoiceItemVO current = items.get(i);
                String discountType = current.getDiscountType();
                // 被折扣行
                if ("2".equals(discountType)) {
                    int j = i + 1;
                    if (j < count) {
                        InvoiceItemVO next = items.get(j);
                        InvoiceItemVO merge = buildMergeItem(current, next);
                        if (merge != null) {
                            mergeItems.add(merge);
                            i += 1;
                        } else {
                            // If the next line is not a matching discount line, the discounted
                            // line is kept on its own and the next line is examined in the
                            // following pass.
                            mergeItems.add(current);
                        }
                    }
                    // 正常行
                } else if (discountType == null || "0".equals(discountType)) {
                    // Lines of any other discount type, such as a discount line not preceded by
                    // its discounted line, are left out.
                    mergeItems.add(current);
                }
            }
        } else {
            mergeItems = items;
        }
        return mergeItems;
    }

    /**
     * Returns the current item itself, changed in place, or null when next is not a type 1
     * discount line with the same goods code.
     */
    private InvoiceItemVO buildMergeItem(InvoiceItemVO current, InvoiceItemVO next) {
        InvoiceItemVO merge = null;
        // 商品编号一致和折扣行的时候计算金额和税额
        if ("1".equals(next.getDiscountType()) && current.getGoodsCode().equals(next.getGoodsCode())) {
            merge = current;
            merge.setDetailAmount(merge.getDetailAmount().add(next.getDetailAmount()));
            merge.setTaxAmount(merge.getTaxAmount().add(next.getTaxAmount()));
            // Example: a discounted line with amount 100 and tax 13, plus a discount line with -10
            // and -1.3, gives a merged amount of 90, tax of 11.7 and a discount amount of |-10 +
            // -1.3| = 11.3.
            merge.setDiscountAmt(next.getDetailAmount().add(next.getTaxAmount()).abs());
        }
        return merge;
    }


    /**
     * 创建单据头信息
     *
     * @param vo  发票信息
     * @param inv 动态对象
     * @param org 组织信息
     */
    private void buildHeader(InvoiceVO vo, DynamicObject inv, DynamicObject org) {
        inv.set("serialno", vo.getSerialNo());
        inv.set("invoicestatus", vo.getInvoiceStatus());
        inv.set("checkstatus", vo.getCheckStatus());
        inv.set("invoicecode", vo.getInvoiceCode());
        inv.set("invoiceno", vo.getInvoiceNo());
        // 开票日期取发票日期，接收日期取当前日期
        Date invoiceDate = vo.getInvoiceDate();
        inv.set("issuedate", invoiceDate);
        // receivedate is a new Date for each document, unlike createtime, which uses the instance
        // timestamp.
        inv.set("receivedate", new Date());
        // 业务类型
        inv.set("biztype", bizType);
        // 发票类型
        String invoiceType = StringUtils.defaultIfEmpty(InvoiceType.getValue(vo.getInvoiceType()), vo.getInvoiceType());
        inv.set("invoicetype", invoiceType);
        // invoicetypef7 is resolved from the raw VO code, not from the mapped value.
        inv.set("invoicetypef7", InvoiceTypeHelper.getInvoiceTypePK(vo.getInvoiceType()));
        // 单据状态直接为保存
        inv.set("billstatus", BillStatusEnum.SAVE.getValue());
        // 备注去除首尾空格
        inv.set("remark", StringUtils.trim(vo.getRemark()));

        // 境外销售备注处理逻辑：境外销售发票默认是不含税
        if (InvoiceType.OVERSEAS.getValue().equals(invoiceType)) {
            inv.set("isincludetax", false);
        }
        // 购方信息
        String buyerName = vo.getBuyerName();
        QFilter qfilter = new QFilter("name", "=", buyerName);
        // The buyer organization is found by exact name, and with several matches the first one in
        // the map is used. No match leaves buyer empty, though the raw name is still stored.
        Map<Object, DynamicObject> buyerMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id, number, name", new QFilter[]{qfilter});
        if (!ObjectUtils.isEmpty(buyerMap)) {
            inv.set("buyer", buyerMap.values().toArray(new DynamicObject[0])[0]);
        }
        inv.set("buyername", vo.getBuyerName());
        inv.set("buyertin", vo.getBuyerTaxNo());
        String buyerAddressPhone = vo.getBuyerAddressPhone();
        // Splits after the last character that is neither a digit nor a dash; the first character
        // is never tested. For abc123-456 the split index is 2, giving address abc and phone
        // 123-456. With no such character the whole text becomes the phone.
        int max = getNumberMaxPosition(buyerAddressPhone, "-");
        if (max == -1) {
            inv.set("buyertel", buyerAddressPhone);
        } else {
            inv.set("buyeraddr", StringUtils.substring(buyerAddressPhone, 0, max + 1));
            inv.set("buyertel", StringUtils.substring(buyerAddressPhone, max + 1));
        }
        String buyerAccount = vo.getBuyerAccount();
        // Bank and account are split the same way, but only digits count here, so Bank12345 splits
        // at index 3 into bank Bank and account 12345.
        int max2 = getNumberMaxPosition(buyerAccount, null);
        if (max2 == -1) {
            inv.set("buyeracct", buyerAccount);
        } else {
            inv.set("buyerbank", StringUtils.substring(buyerAccount, 0, max2 + 1));
            inv.set("buyeracct", StringUtils.substring(buyerAccount, max2 + 1));
        }
        // 销售信息
        String salerTaxNo = vo.getSalerTaxNo();
        String salerName = vo.getSalerName();

        // A null result means no counterparty was found, and the header then gets only the
        // supplier type with no counterparty.
        Map<String, Object> asstMap = getAsstact(salerTaxNo, salerName, invoiceType);
        if (asstMap != null) {
            inv.set("asstacttype", asstMap.get("asstActType"));
            inv.set("asstact", asstMap.get("asstAct"));
            // The counterparty id also fills receivablessupp, and the account chosen in getAsstact
            // fills receivablesacct.
            inv.set("receivablessupp", asstMap.get("asstAct"));
            inv.set("receivablesacct", asstMap.get("acctBank"));

        } else {
            inv.set("asstacttype", "bd_supplier");
        }

        inv.set("asstactname", salerName);
        inv.set("sellertin", salerTaxNo);
        String salerAddressPhone = vo.getSalerAddressPhone();
        int s_max = getNumberMaxPosition(salerAddressPhone, "-");
        if (s_max == -1) {
            inv.set("sellertel", salerAddressPhone);
        } else {
            inv.set("selleraddr", StringUtils.substring(salerAddressPhone, 0, s_max + 1));
            inv.set("sellertel", StringUtils.substring(salerAddressPhone, s_max + 1));
        }
        String salerAccount = vo.getSalerAccount();
        int s_max2 = getNumberMaxPosition(salerAccount, null);
        if (s_max2 == -1) {
            inv.set("selleracct", salerAccount);
        } else {
            inv.set("sellerbank", StringUtils.substring(salerAccount, 0, s_max2 + 1));
            inv.set("selleracct", StringUtils.substring(salerAccount, s_max2 + 1));
        }

        // 本位币
        InitHelper init = new InitHelper(orgPk, "ap_init");
        DynamicObject basecurrency = init.getStandardCurrency();
        inv.set("basecurrency", basecurrency);
        DynamicObject exratetable = init.getExrateTable();
        inv.set("exratetable", exratetable);
        inv.set("exratedate", invoiceDate);
        DynamicObject currency = inv.getDynamicObject("currency");
        long srcCurrencyId = (long) currency.getPkValue();
        long destCurrencyId = (long) basecurrency.getPkValue();
        BigDecimal exchangeRate = BigDecimal.ONE;
        boolean isIndirect = BaseDataServiceHelper.getRateConversionConfig(srcCurrencyId, destCurrencyId, invoiceDate);
        String quotation = isIndirect ? "1" : "0";
        // 获取汇率：单据币别不等于本位币时取汇率表汇率，否则汇率为1
        if (!currency.getPkValue().equals(basecurrency.getPkValue())) {
            exchangeRate = BaseDataHelper.getExchangeRate(Long.valueOf(init.getExrateTable().getPkValue().toString()),
                    srcCurrencyId, destCurrencyId, quotation, invoiceDate);
        }
        // The stored rate and quotation are read later by calculatorEntryAmt.
        inv.set("exchangerate", exchangeRate);
        inv.set("quotation", quotation);
        // The header amount falls back further than the single-row case does: invoice amount, then
        // invoice money, then amount, then total amount.
        BigDecimal amount = vo.getInvoiceAmount() != null ? vo.getInvoiceAmount() :
                vo.getInvoiceMoney() != null ? vo.getInvoiceMoney() : vo.getAmount() != null ? vo.getAmount() : vo.getTotalAmount();

        int amtPrecision = basecurrency.getInt("amtprecision");
        inv.set("amount", amount);
        // Header tax is taken from the VO as given, not derived from totals.
        inv.set("tax", vo.getTaxAmount() != null ? vo.getTaxAmount() : vo.getTotalTaxAmount());
        inv.set("pricetaxtotal", vo.getTotalAmount());
        inv.set("unrelatedamt", vo.getTotalAmount());
        // Header base amounts are rounded to the base-currency precision, using the same
        // multiply-or-divide rule as the rows.
        if (exchangeRate != null) {
            if ("0".equals(quotation)) {
                inv.set("amountbase", amount.multiply(exchangeRate).setScale(amtPrecision, RoundingMode.HALF_UP));
                inv.set("pricetaxtotalbase", vo.getTotalAmount().multiply(exchangeRate).setScale(amtPrecision, RoundingMode.HALF_UP));
            } else {
                inv.set("amountbase", amount.divide(exchangeRate, amtPrecision, RoundingMode.HALF_UP));
                inv.set("pricetaxtotalbase", vo.getTotalAmount().divide(exchangeRate, amtPrecision, RoundingMode.HALF_UP));
            }
        }

        inv.set("payorg", org);
        // 结算方式取默认值
        ComboProp paymentTypeProp = (ComboProp) dt.getAllFields().get("paymenttype");
        // Settlement type gets the combo default defined in the ap_invoice metadata.
        inv.set("paymenttype", paymentTypeProp.getDefValue());
        // 采购组织默认主组织
        inv.set("purorg", org);
        inv.set("lastpaydate", vo.getDueDate());
        inv.set("payee", vo.getPayee());
        inv.set("checker", vo.getReviewer());
        inv.set("drawer", vo.getDrawer());
        inv.set("originalgraphurl", vo.getOriginalGraphUrl());
        // The document is deductible when either the can-be-deduction flag or the deduction flag
        // equals 1. The second flag is consulted only when the first is not 1.
        inv.set("istaxdeduction", "1".equals(vo.getCanBeDeduction()) ? true : false);
        if (!inv.getBoolean("istaxdeduction")) {
            inv.set("istaxdeduction", "1".equals(vo.getDeductionFlag()) ? true : false);
        }
        // 同步状态默认未同步
        inv.set("synstatus", "notsynchro");
        // 是否协同发票
        inv.set("isreffin", isSrcCollect);
        // 自定义字段赋值
        Map<String, Object> extFields = vo.getExtFields();
        // Only header-level property names are collected, so extension keys that name entry fields
        // are ignored.
        List<String> fields = inv.getDynamicObjectType().getProperties().stream().map(IMetadata::getName).collect(Collectors.toList());
        if (EmptyUtils.isNotEmpty(extFields)) {
            for (Map.Entry<String, Object> entry : extFields.entrySet()) {
                if (!fields.contains(entry.getKey())) {
                    continue;
                }
                // Extension values are applied last, so a key such as remark overrides the value
                // set earlier.
                inv.set(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * 处理辅助核算对象、收款银行和辅助核算对象类型
     * @param taxNo 供应商纳税人识别号
     * @param salerName 供应商名称
     * @param invoiceType 发票类型
     * @return 辅助核算信息，未匹配时为null
     */
    private Map<String, Object> getAsstact(String taxNo, String salerName, String invoiceType) {

        Map<String, Object> assMap = null;
        String asstActType = null;
        Long asstAct = null;
        String acctBank = null;

        // 已人工选择关联往来户时，不需要根据税号处理辅助核算
        if (this.asstActType != null && this.asstAct != null) {
            // Only the id of the stored object is used.
            asstActType = this.asstActType;
            asstAct = this.asstAct.getLong("id");
        } else if (InvoiceType.OVERSEAS.getValue().equals(invoiceType)) {
            if (salerName != null && !"".equals(salerName)) {
                QFilter qfilter = new QFilter("enable", "=", Boolean.TRUE);
                qfilter.and("status", "=", "C");
                qfilter.and(new QFilter("name", "=", salerName));
                DynamicObjectCollection suppliers = BaseDataServiceHelper.queryBaseData(
                        "bd_supplier", orgPk, qfilter, "id, number, name, entry_bank.bankaccount");
                if (ObjectUtils.isEmpty(suppliers)) {
                    QFilter qfilter_2 = new QFilter("enable", "=", Boolean.TRUE);
                    qfilter_2.and("status", "=", "C");
                    qfilter_2.and(new QFilter("name", "ftlike", salerName));

                    suppliers = BaseDataServiceHelper.queryBaseData("bd_supplier", orgPk, qfilter_2, "id, number, name, entry_bank.bankaccount");
                }
                if (!ObjectUtils.isEmpty(suppliers)) {
                    asstActType = "bd_supplier";
                    asstAct = suppliers.toArray(new DynamicObject[0])[0].getLong("id");
                }

            }

        } else {
            // On the domestic path, a missing tax number returns null at once, skipping even the
            // ap_seller fallback.
            if (EmptyUtils.isEmpty(taxNo)) {
                return assMap;
            }
            QFilter qfilter = new QFilter("enable", "=", Boolean.TRUE);
            qfilter.and("status", "=", "C");
            qfilter.and(new QFilter("tx_register_no", "=", taxNo));

            // 按社会信用代码匹配
            QFilter qfilter_2 = new QFilter("enable", "=", Boolean.TRUE);
            qfilter_2.and("status", "=", "C");
            // The second filter matches the social credit code only on records whose tax register
            // number is empty, so a record with a different register number is never matched
            // through its credit code.
            qfilter_2.and(new QFilter("societycreditcode", "=", taxNo));
            qfilter_2.and(new QFilter("tx_register_no", "=", ""));

            // PUR searches suppliers only. Other business types search suppliers first and, if
            // neither filter matches, customers.
            if ("PUR".equals(bizType)) {
                DynamicObjectCollection suppliers = BaseDataServiceHelper.queryBaseData(
                        "bd_supplier", orgPk, qfilter, "id, number, name, entry_bank.bankaccount");
                if (ObjectUtils.isEmpty(suppliers)) {
                    suppliers = BaseDataServiceHelper.queryBaseData("bd_supplier", orgPk, qfilter_2, "id, number, name, entry_bank.bankaccount");
                }
                if (!ObjectUtils.isEmpty(suppliers)) {
                    asstActType = "bd_supplier";
                    asstAct = suppliers.toArray(new DynamicObject[0])[0].getLong("id");
                }
            } else {
                DynamicObjectCollection suppliers = BaseDataServiceHelper.queryBaseData(
                        "bd_supplier", orgPk, qfilter, "id, number, name, entry_bank.bankaccount");
                if (ObjectUtils.isEmpty(suppliers)) {
                    suppliers = BaseDataServiceHelper.queryBaseData("bd_supplier", orgPk, qfilter_2, "id, number, name, entry_bank.bankaccount");
                }
                if (!ObjectUtils.isEmpty(suppliers)) {
                    asstActType = "bd_supplier";
                    asstAct = suppliers.toArray(new DynamicObject[0])[0].getLong("id");
                } else {
                    //根据税号的方式可以筛选出客户
                    DynamicObjectCollection customers = BaseDataServiceHelper.queryBaseData(
                            "bd_customer", orgPk, qfilter, "id, number, name, entry_bank.bankaccount");
                    if (ObjectUtils.isEmpty(customers)) {
                        customers = BaseDataServiceHelper.queryBaseData("bd_customer", orgPk, qfilter_2, "id, number, name, entry_bank.bankaccount");
                    }
                    if (!ObjectUtils.isEmpty(customers)) {
                        asstActType = "bd_customer";
                        asstAct = customers.toArray(new DynamicObject[0])[0].getLong("id");
                    }
                }
            }
            // Last resort: an ap_seller record whose number equals the tax number and whose
            // counterparty is enabled with status C supplies both the type and the id.
            if (asstAct == null) {
                QFilter filter5 = new QFilter("number", "=", taxNo);
                filter5.and("asstact.status", "=", "C");
                filter5.and("asstact.enable", "=", Boolean.TRUE);
                Map<Object, DynamicObject> sellerMap = BusinessDataServiceHelper.loadFromCache("ap_seller", "id, asstacttype, asstact", new QFilter[]{filter5});
                if (!ObjectUtils.isEmpty(sellerMap)) {
                    DynamicObject seller = sellerMap.values().toArray(new DynamicObject[0])[0];
                    asstActType = seller.getString("asstacttype");
                    asstAct = seller.getLong("asstact.id");
                }
            }
        }

        if (asstActType != null || asstAct != null) {
            assMap = new HashMap<>();
            // For bos_user counterparties no bank account is looked up, and the map has no
            // acctBank key.
            if (!"bos_user".equals(asstActType)) {
                if (asstAct != null) {
                    DynamicObject asst = BusinessDataServiceHelper.loadSingleFromCache(asstAct, asstActType);
                    // The counterparty is reloaded by id and type to read its entry_bank rows.
                    DynamicObjectCollection bankColls = asst.getDynamicObjectCollection("entry_bank");
                    if (bankColls != null && bankColls.size() > 0) {
                        // Among several bank rows, the one flagged isdefault_bank wins, and
                        // without a flagged row the first row's account is used. Example: rows A
                        // and B with B flagged give B; unflagged rows A and B give A. A single row
                        // is used whatever its flag.
                        if (bankColls.size() != 1) {
                            for (int i = 0; i < bankColls.size(); i++) {
                                DynamicObject bankInfo = bankColls.get(i);
                                if (bankInfo.getBoolean("isdefault_bank")) {
                                    acctBank = bankInfo
                                            .getString("bankaccount");
                                    break;
                                } else if (i == 0) {
                                    acctBank = bankInfo
                                            .getString("bankaccount");
                                }
                            }
                        } else {
                            DynamicObject bankInfo = bankColls.get(0);
                            acctBank = bankInfo.getString("bankaccount");
                        }
                    }
                }
                // acctBank stays null when the counterparty has no bank rows.
                assMap.put("acctBank", acctBank);
            }
            assMap.put("asstActType", asstActType);
            assMap.put("asstAct", asstAct);
        }
        return assMap;
    }

    /**
     * 获取字符串中最后一个非数字字符（不含首字符及containStr）的位置
     * @param txt 字符串
     * @param containStr 视同数字的字符
     * @return 位置，没有则为-1
     */
    public static int getNumberMaxPosition (String txt, String containStr) {
        // Scans from the last character down to index 1, so index 0 is never tested. Because the
        // scan runs downward, the first non-matching index found is also the highest.
        int max = -1;
        if (EmptyUtils.isNotEmpty(txt)) {
            for (int i = txt.length()-1; i > 0; i--) {
                String s = String.valueOf(txt.charAt(i));
                boolean flag;
                // With an empty containStr only digits pass; otherwise a character equal to
                // containStr also counts as a digit.
                if (StringUtils.isEmpty(containStr)) {
                    flag = isNumber(s);
                }else {
                    flag = isNumber(s) || StringUtils.equals(containStr, s);
                }
                if (!flag) {
                    if (i > max) {
                        max = i;
                    }
                }
            }
        }
        return max;
    }


    /**
     * 判断字符串是否为数字
     * @param str 字符串
     * @return 是否为数字
     */
    public static boolean isNumber(String str) {
        // Matches only when the whole string is one or more digits, so an empty string fails. It
        // is called here with single characters, so it acts as a digit test.
        Pattern pattern = Pattern.compile("\\d+");
        return pattern.matcher(str).matches();
    }


    /**
     * 发票的保存操作, 根据流水号更新发票云的发票状态信息
     */
    @Deprecated
    public static void updteInv(OperationResult operationResult, BeginOperationTransactionArgs e) {
        // Only entities with a non-empty serial number are passed to CallCloudHelper by id. An
        // empty selection makes no call.
        List<Long> invoiceIds = Arrays.stream(e.getDataEntities()).filter(inv -> !ObjectUtils.isEmpty(inv.getString("serialno")))
                .map(inv -> inv.getLong("id")).collect(Collectors.toList());
        if (!ObjectUtils.isEmpty(invoiceIds)) {
            CallCloudHelper.updateInvoiceCloud(invoiceIds);
        }
    }

    // 释放发票云上的发票
    @Deprecated
    public static void deleteInvRelation(OperationResult operationResult,
                                         BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Same selection as updteInv: ids of entities with a serial number are released on the
        // invoice cloud, and an empty selection makes no call.
        List<Long> needReleaseInvIds = Arrays.stream(dataEntities).filter(inv -> !ObjectUtils.isEmpty(inv.getString("serialno")))
                .map(inv -> inv.getLong("id")).collect(Collectors.toList());
        if (!ObjectUtils.isEmpty(needReleaseInvIds)) {
            CallCloudHelper.releaseInvoice(needReleaseInvIds);
        }
    }

    // 根据销项发票的匹配关系，将收票单关联到内部交易的应付单发票明细
    public static void genFinInvEntry(DynamicObject inv) {
        //sim单据id
        Set<Long> simBillIds = new HashSet<>(2);
        //sim匹配关系分录id
        Set<Long> sdetailIds = new HashSet<>(2);
        // Each match vo pairs one sales-invoice item with one source bill row and collects further
        // values in later steps.
        List<InvoiceMatchVo> invoiceMatchVos = new ArrayList<>(2);
        // 销项发票分录
        DynamicObjectCollection invoices = QueryServiceHelper.query("sim_vatinvoice",
                "id,items.id,items.seq,items.taxamount",
                new QFilter[]{new QFilter("invoicecode", "=", inv.getString("invoicecode")),
                        new QFilter("invoiceno", "=", inv.getString("invoiceno"))});

        // Each query row is one item of the sales invoices sharing inv's code and number. The item
        // id is kept with its seq so it can be matched against e_inventryseq later.
        List<Long> invEntryIds = new ArrayList<>(2);
        Map<Long,Integer> invEntryIdToSeqMap = new HashMap<>(2);
        for (DynamicObject invoice : invoices) {
            Long invEntryId = invoice.getLong("items.id");
            int invEntrySeq = invoice.getInt("items.seq");
            invEntryIdToSeqMap.put(invEntryId,invEntrySeq);
            invEntryIds.add(invEntryId);
        }
        // With no matching sales-invoice items there is nothing to link, and inv is left
        // unchanged.
        if (invEntryIds.size() == 0) {
            return;
        }

        DynamicObjectCollection invRelations = QueryServiceHelper.query("sim_bill_inv_relation",
                "tdetailid,sdetailid,sbillid,amount,tax",
                new QFilter[]{new QFilter("tdetailid", "in", invEntryIds)});
        for (DynamicObject relation : invRelations) {
            Long invEntryId = relation.getLong("tdetailid");
            Long simBillId = relation.getLong("sbillid");
            Long sdetailId = relation.getLong("sdetailid");
            InvoiceMatchVo vo = new InvoiceMatchVo();
            vo.setSdetailid(sdetailId);
            vo.setInvoiceId(invEntryId);
            // The matched price-tax total is the relation's amount plus tax, for example 100 + 13
            // = 113.
            BigDecimal taxAmount = relation.getBigDecimal("amount").add(relation.getBigDecimal("tax"));
            vo.setPricetaxtatol(taxAmount);
            int seq = invEntryIdToSeqMap.get(invEntryId);
            vo.setSeq(seq);
            invoiceMatchVos.add(vo);
            simBillIds.add(simBillId);
            sdetailIds.add(sdetailId);
        }
        logger.info("第一次vo是" + invoiceMatchVos);
        //根据sim单据分录行id获取对应的应收单分录行id
        Set<Long> finArEntryIds = new HashSet<>(2);
        // Maps each sim_original_bill row id to the ar_finarbill row generated from it. Rows with
        // no generated receivable row stay unmapped and are skipped below.
        Map<Long, Long> simEntryIdTofinArEntryIds = BOTPHelper.loadSourceRowIdsMap("sim_original_bill", "",
                simBillIds.toArray(new Long[simBillIds.size()])
                , sdetailIds.toArray(new Long[sdetailIds.size()])
                , "ar_finarbill");

        // 记录对应的应收单分录id
        for (InvoiceMatchVo vo : invoiceMatchVos) {
            Long sdetailId = vo.getSdetailid();
            Long finArEntryId = simEntryIdTofinArEntryIds.get(sdetailId);
            if (finArEntryId != null) {
                finArEntryIds.add(finArEntryId);
                vo.setFinArEntryId(finArEntryId);
            }
        }


        Set<Long> finArBillIds = new HashSet<>(2);
        DynamicObjectCollection finArBills = QueryServiceHelper.query("ar_finarbill",
                "id,relationpay,entry.id,entry.e_corebilltype,entry.e_corebillno,entry.e_corebillentryseq",
                new QFilter[]{new QFilter("entry.id", "in", finArEntryIds)});
        for (DynamicObject finArBill : finArBills) {
            // Only receivable rows whose bill has relationpay set take part. Other vos get no
            // receivable bill id, so their amounts count toward no payable bill.
            boolean isBizpartner = finArBill.getBoolean("relationpay");
            if (isBizpartner) {
                // 应收单分录id
                Long finArEntryId = finArBill.getLong("entry.id");
                //应收单表头id
                Long finId = finArBill.getLong("id");
                //应收单核心单据类型
                String coreBillType = finArBill.getString("entry.e_corebilltype");
                //应收单核心单据编号
                String coreBillNo = finArBill.getString("entry.e_corebillno");
                //应收单核心单据行号
                int coreBillEntrySeq = finArBill.getInt("entry.e_corebillentryseq");
                finArBillIds.add(finId);
                for (InvoiceMatchVo vo : invoiceMatchVos) {
                    Long voFinArEntryId = vo.getFinArEntryId();
                    logger.info("应收单分录id为：" + finArEntryId + "vo的应收单分录id为：" + voFinArEntryId);
                    // Every vo pointing to this receivable row receives the bill id and the
                    // core-bill data.
                    if (finArEntryId.equals(voFinArEntryId)) {
                        vo.setFinArBillId(finId);
                        if (coreBillType != null) {
                            vo.setCorebilltype(coreBillType);
                        }
                        if (coreBillNo != null) {
                            vo.setCoreBillNo(coreBillNo);
                        }
                        // A core row number of zero is treated as absent and is not copied.
                        if (coreBillEntrySeq != 0) {
                            vo.setCoreBillEntrySeq(coreBillEntrySeq);
                        }
                    }
                }
            }
        }
        // 回写收票单分录的核心单据信息
        DynamicObjectCollection invoiceEntrys = inv.getDynamicObjectCollection("entry");
        // Core-bill fields are written onto inv's rows by line number: each row collects the vos
        // whose sales-invoice seq equals its e_inventryseq.
        for (DynamicObject entry : invoiceEntrys) {
            int invEntrySeq = entry.getInt("e_inventryseq");
            Set<String> coreBillNos = new HashSet<>(2);
            Set<Integer> coreBillSeqs = new HashSet<>(2);
            for (InvoiceMatchVo vo : invoiceMatchVos) {
                logger.info("收票单上的发票分录行号是" + invEntrySeq + "-销项池上的发票分录行是" + vo.getSeq());
                if (invEntrySeq == vo.getSeq()) {
                    String coreBillType = vo.getCorebilltype();
                    String coreBillNo = vo.getCoreBillNo();
                    coreBillNos.add(coreBillNo);
                    int coreBillEntrySeq = vo.getCoreBillEntrySeq();
                    coreBillSeqs.add(coreBillEntrySeq);
                    if (coreBillType != null) {
                        entry.set("corebilltype", coreBillType);
                    }
                }
            }
            // corebillno is written only when exactly one distinct number matched, and
            // corebillentryseq only when exactly one distinct row number also matched.
            // corebilltype takes the last non-null value seen.
            if (coreBillNos.size() == 1) {
                entry.set("corebillno", coreBillNos.iterator().next());
                if (coreBillSeqs.size() == 1) {
                    entry.set("corebillentryseq", coreBillSeqs.iterator().next());
                }
            }
        }


        // Loads, with the fields listed in selectors, the payable bills generated from the
        // collected receivable bills that have relationpay set.
        DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill", selectors, new QFilter[]{
                new QFilter("sourcebillid", "in", finArBillIds),
                new QFilter("relationpay", "=", true)});


        // The deduction update and the save run for every loaded bill even when buildInvEntry
        // added no rows. inv itself is not saved by this method.
        if (finApBills.length > 0) {
            buildInvEntry(finApBills, inv, invoiceMatchVos);
            InvoiceHelper.updateFinTaxDeductionLogic(finApBills, false);
            SaveServiceHelper.save(finApBills);
        }

    }

    private static void buildInvEntry(DynamicObject[] finApBills, DynamicObject inv, List<InvoiceMatchVo> invoiceMatchVos) {
        // 存在已审核的应付单则跳过
        List<DynamicObject> auditedFins = Arrays.stream(finApBills).filter(v -> "C".equals(v.getString("billstatus"))).collect(Collectors.toList());
        if (auditedFins.size() > 0) {
            return ;
        }
        // Row type of the inventry entry, taken from the first bill and reused for all bills.
        DynamicObjectType dataEntityType = finApBills[0].getDataEntityType();
        DynamicObjectType detailEntryType = ((EntryProp) dataEntityType.getProperty("inventry")).getDynamicCollectionItemPropertyType();

        // receivablessupp is taken from the first bill's counterparty, and isreffin marks inv as
        // linked.
        inv.set("receivablessupp", finApBills[0].getDynamicObject("asstact"));
        inv.set("isreffin", true);
        for (DynamicObject finApBill : finApBills) {
            // Sums the matched totals of the vos whose receivable bill is this bill's source, so
            // vos of 50 and 30 give 80.
            BigDecimal canUseAmt = BigDecimal.ZERO;
            // 金额暂不分摊，直接按第一次匹配关系金额进行取值
            Long finArBillId = finApBill.getLong("sourcebillid");
            for (InvoiceMatchVo vo : invoiceMatchVos) {
                if (finArBillId.equals(vo.getFinArBillId())) {
                    canUseAmt = canUseAmt.add(vo.getPricetaxtatol());
                }
            }
            // 应付明细表单据体
            DynamicObjectCollection detailEntries = finApBill.getDynamicObjectCollection("inventry");
            DynamicObject detailEntry = new DynamicObject(detailEntryType);
            // 获取发票单的信息生成一条单据体
            detailEntry.set("invid", inv.getPkValue());
            detailEntry.set("i_billno", inv.getString("billno"));
            detailEntry.set("i_invoicetype", inv.getString("invoicetype"));
            detailEntry.set("i_invoicetypef7", inv.get("invoicetypef7"));
            detailEntry.set("i_invoicecode", inv.getString("invoicecode"));
            detailEntry.set("i_invoiceno", inv.getString("invoiceno"));
            detailEntry.set("i_invoicedate", inv.getDate("issuedate"));
            detailEntry.set("i_pricetaxtotal", inv.getBigDecimal("pricetaxtotal"));
            // The tax rate is computed by InvoiceCollectHelper from inv rather than copied from a
            // row.
            detailEntry.set("i_taxrate", InvoiceCollectHelper.calculateTaxRate(inv));
            detailEntry.set("i_tax", inv.getBigDecimal("tax"));
            detailEntry.set("i_amount", inv.getBigDecimal("amount"));
            detailEntry.set("i_asstactname", inv.getString("asstactname"));
            detailEntry.set("i_buyername", inv.getString("buyername"));
            detailEntry.set("i_istaxdeduction", inv.getBoolean("istaxdeduction"));
            detailEntry.set("i_remark", inv.getString("remark"));
            // Rows made here are marked as coordinated invoices and as not supplementary.
            detailEntry.set("i_srctype", InvoiceSrcTypeEnum.COORDINATEINVOICE.getValue());
            detailEntry.set("i_issupplement", "0");
            detailEntry.set("i_serialno", inv.getString("serialno"));
            detailEntry.set("i_canuseamt", canUseAmt);
            detailEntry.set("i_currency", inv.getDynamicObject("currency"));
            detailEntries.add(detailEntry);
        }
    }

    /**
     * Field list used to load ap_finapbill in genFinInvEntry. billstatus, sourcebillid and asstact
     * are read by buildInvEntry, and the inventry fields are the ones it fills.
     */
    public static String selectors = "id,billstatus,sourcebillid,asstact,inventry.invid,inventry.i_usedamt,inventry.i_billno," +
            "inventry.i_invoicetype,inventry.i_invoicetypef7,inventry.i_invoicecode,inventry.i_invoiceno,inventry.i_invoicedate," +
            "inventry.i_pricetaxtotal,inventry.i_taxrate,inventry.i_tax,inventry.i_amount,inventry.i_asstactname,inventry.i_buyername," +
            "inventry.i_istaxdeduction,inventry.i_remark,inventry.i_srctype,inventry.i_issupplement,inventry.i_serialno,inventry.i_canuseamt," +
            "inventry.i_currency,inventry.i_invoicestatus,org,invoicebiztype,istaxdeduction,iswrittenoff,ispremium,istanspay,e_amountbase,"
            + "taxrate,e_farmproducts,e_pricetaxtotalbase,deductiblerate,basecurrency,curdeductibleamt,intercostamt";

}
