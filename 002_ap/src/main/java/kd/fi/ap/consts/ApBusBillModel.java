/*
 * Holds property keys for a business payable bill, whose rows live under "entry" rather than the
 * "detailentry" used by ApBaseBillModel. Most row keys carry an "e_" prefix: material, for
 * example, is "e_material" here but "material" there. ENTRY_TAXRATEID is an exception and is
 * "taxrateid" in both models. Amounts come in pairs with a base-currency twin, such as amount and
 * localamt, tax and taxlocamt, or pricetaxtotal and pricetaxtotalbase. Invoicing is tracked as
 * invoiced, uninvoiced and not-applicable amounts at header and row level, and the "p_" and "plan"
 * keys form a separate set of row amounts.
 */
package kd.fi.ap.consts;

/**
 * Declared independently rather than extending ApBaseBillModel, so same-named fields are unrelated
 * and can hold different strings. ENTRY_MATERIAL is "e_material" here and "material" in the base
 * model, so always reference the class that matches the bill being read.
 */
public class ApBusBillModel {

    // region 应付单头常量

    /**
     * 单据日期 --> bizdate
     */
    public static final String HEAD_BIZDATE = "bizdate";
    /**
     * 到期日 --> duedate
     */
    public static final String HEAD_DUEDATE = "duedate";
    /**
     * 应付组织HEAD_ORG
     */
    public static final String HEAD_ORG = "org";
    /**
     * 付款组织HEAD_PAYMENTORG
     */
    public static final String HEAD_PAYMENTORG = "payorg";
    /**
     * 付款条件paycond
     */
    public static final String HEAD_PAYCOND = "paycond";
    /**
     * 核算对象类型HEAD_ASSTACTTYPE
     */
    public static final String HEAD_ASSTACTTYPE = "asstacttype";
    /**
     * 核算对象HEAD_ASSTACT
     */
    public static final String HEAD_ASSTACT = "asstact";
    /**
     * 备注HEAD_REMARK
     */
    public static final String HEAD_REMARK = "remark";
    /**
     * 采购类型HEAD_PROCURETYPE
     */
    public static final String HEAD_PROCURETYPE = "purmode";

    /**
     * Same strings as ApBaseBillModel's procure-type codes, repeated here because this class
     * inherits nothing. A value checked against either class's constant compares equal, and
     * HEAD_PROCURETYPE here is also "purmode".
     */
    public static final String ENUM_PROCURETYPE_CASH = "CASH";
    /**
     * Case-sensitive code value: "credit" in lower case would not equal it.
     */
    public static final String ENUM_PROCURETYPE_CREDIT = "CREDIT";
    // 单据类型
    public static final String HEAD_BILLTYPE = "billtype";

    /**
     * Key "billno", the same string as HEAD_NUMBER in ApBaseBillModel and ApApplyPayBillModel, so
     * the bill number is read by the same property on each of these bills.
     */
    public static final String HEAD_NUMBER = "billno";

    /**
     * Key "billstatus", shared with the other models. Unlike ApBaseBillModel, this class declares
     * no creator, modifier or audit keys.
     */
    public static final String HEAD_STATUS = "billstatus";

    /**
     * 是否有来源单据被调整过 --> isadjust
     */
    public static final String HEAD_ISADJUST = "isadjust";

    /**
     * 金额合计 --> amount
     */
    public static final String HEAD_AMOUNT = "amount";
    /**
     * 本位币金额合计 --> localamt
     */
    public static final String HEAD_LOCALAMOUNT = "localamt";
    /**
     * 价税合计 --> pricetaxtotal
     */
    public static final String HEAD_TOTALPRICETAX = "pricetaxtotal";

    /**
     * 价税合计本位币 --> pricetaxtotalbase
     */
    public static final String HEAD_TOTALPRICETAXBASE = "pricetaxtotalbase";

    /** 单据币别 --> currency
     */
    public static final String HEAD_CURRENCY = "currency";

    /**
     * 本位币 --> basecurrency
     */
    public static final String HEAD_BASECURRENCY = "basecurrency";

    /** 汇率表 --> exratetable
     */
    public static final String HEAD_EXRATEABLE = "exratetable";
    /** 汇率日期 --> exratedate
     */
    public static final String HEAD_EXRATEDATE = "exratedate";
    /** 汇率 --> exchangerate
     */
    public static final String HEAD_EXCHANGERATE = "exchangerate";

    /** 汇率类型 --> quotation
     */
    public static final String HEAD_QUOTATION = "quotation";
    /**
     * 税额 --> tax
     */
    public static final String HEAD_TAX = "tax";

    /**
     * 本位币税额 --> taxlocamt
     */
    public static final String HEAD_TAXLOCALAMT = "taxlocamt";

    /**
     * 结算方式 --> settlementtype
     */
    public static final String HEAD_SETTLEMENTTYPE = "settlementtype";

    /**
     * 是否全额开票 -->  isfullinvoice
     */
    public static final String HEAD_ISFULLINVOICE = "isfullinvoice";
    /**
     * 未开票总金额 --> uninvoicedamt
     */
    public static final String HEAD_UNINVOICEDAMT = "uninvoicedamt";
    /**
     * 未开票总本位币金额 --> uninvoicedlocamt
     */
    public static final String HEAD_UNINVOICEDLOCAMT = "uninvoicedlocamt";
    /**
     * 已开票总金额 --> invoicedamt
     */
    public static final String HEAD_INVOICEDAMT = "invoicedamt";
    /**
     * 已开票总本位币金额 --> invoicedlocamt
     */
    public static final String HEAD_INVOICEDLOCAMT = "invoicedlocamt";
    /**
     * 不适用开票总金额 --> noinvoiceamt
     */
    public static final String HEAD_NOINVOICEDAMT = "noinvoiceamt";
    /**
     * 不适用开票本位币总金额 --> noinvoicelocamt
     */
    public static final String HEAD_NOINVOICEDLOCAMT = "noinvoicelocamt";

    /**
     * 开票业务类型 --> invoicebiztype
     */
    public static final String HEAD_INVOICEBIZTYPE = "invoicebiztype";

    // 采购组织
    public static final String HEAD_PURORG = "purorg";
    // 采购部门
    public static final String HEAD_PURDEPT = "purdept";
    // 采购员
    public static final String HEAD_PURCHASER = "purchaser";

    /**
     *源单id
     */
    public static final String HEAD_SOURCEBILLID = "sourcebillid";

    /**
     * 源财务应付单id --> srcfinbillid
     */
    public static final String HEAD_SRCFINBILLID = "srcfinbillid";

    /**
     * 单据分录
     */
    public static final String ENTRYENTITY = "entry";

    /**
     * 物料--> material
     */
    public static final String ENTRY_MATERIAL = "e_material";

    /**
     * 物料版本--> materialversion
     */
    public static final String ENTRY_MATERIALVERSION = "e_materialversion";

    /**
     * 规格型号-->spectype
     */
    public static final String ENTRY_SPECTYPE = "e_spectype";

    /**
     *费用项目-->expenseitem
     */
    public static final String ENTRY_EXPENSEITEM = "e_expenseitem";

    /**
     * 计价单位 -->measureunit
     */
    public static final String ENTRY_MEASUREUNIT = "e_measureunit";

    /**
     * 计价数量 -->quantity
     */
    public static final String ENTRY_QUANTITY = "e_quantity";

    /**
     * 基本单位 -->baseunit
     */
    public static final String ENTRY_BASEUNIT = "e_baseunit";
    /**
     * 换算率 -->unitcoefficient
     */
    public static final String ENTRY_UNITCOEFFICIENT = "e_unitcoefficient";
    /**
     * 基本单位qty --> baseunitqty
     */
    public static final String ENTRY_BASEUNITQTY = "e_baseunitqty";
    /**
     * 赠品行->ispresent
     */
    public static final String ENTRY_ISPRESENT = "e_ispresent";
    /**
     * 是否金额调整行->isamtadjust
     */
    public static final String ENTRY_ISAMTADJUST = "e_isamtadjust";

    /**
     * 单价 -->  unitprice
     */
    public static final String ENTRY_UNITPRICE = "e_unitprice";
    /**
     * 不含税金额 -->  amount
     */
    public static final String ENTRY_AMOUNT = "e_amount";
    /**
     * 本位币金额 --> localamt
     */
    public static final String ENTRY_LOCALAMT = "e_localamt";
    /**
     * 税率id --> taxrateid
     */
    public static final String ENTRY_TAXRATEID = "taxrateid";
    /**
     * 税率 --> taxrate
     */
    public static final String ENTRY_TAXRATE = "e_taxrate";
    /**
     * 含税单价 --> taxunitprice
     */
    public static final String ENTRY_TAXUNITPRICE = "e_taxunitprice";
    /**
     * 税额 --> tax
     */
    public static final String ENTRY_TAX = "e_tax";

    /**
     * 分录-优惠方式discountmode
     */
    public static final String ENTRY_DISCOUNTMODE = "e_discountmode";
    /**
     * 分录-折扣率discountrate
     */
    public static final String ENTRY_DISCOUNTRATE = "e_discountrate";
    /**
     * 分录-优惠金额discountamount
     */
    public static final String ENTRY_DISCOUNTAMOUNT = "e_discountamount";
    /**
     * 分录-本位币优惠金额 discountlocalamt
     */
    public static final String ENTRY_DISCOUNTLOCALAMT = "e_discountlocalamt";

    /**
     * 分录-优惠单价actunitprice
     */
    public static final String ENTRY_ACTUNITPRICE = "e_actunitprice";
    /**
     * 分录-含税优惠单价acttaxunitprice
     */
    public static final String ENTRY_ACTTAXUNITPRICE = "e_acttaxunitprice";
    /**
     * 分录-含税金额合计 --> pricetaxtotal
     */
    public static final String ENTRY_PRICETAXTOTAL = "e_pricetaxtotal";

    /**
     * 分录-含税本位币金额合计 --> pricetaxtotalbase
     */
    public static final String ENTRY_PRICETAXTOTALBASE = "e_pricetaxtotalbase";
    /**
     * 未开票金额 --> uninvoicedamt
     */
    public static final String ENTRY_UNINVOICEDAMT = "e_uninvoicedamt";
    /**
     * 未开票本位币金额 --> uninvoicedlocamt
     */
    public static final String ENTRY_UNINVOICEDLOCAMT = "e_uninvoicedlocamt";
    /**
     * 已开票金额 --> invoicedamt
     */
    public static final String ENTRY_INVOICEDAMT = "e_invoicedamt";
    /**
     * 已开票本位币金额 --> invoicedlocamt
     */
    public static final String ENTRY_INVOICEDLOCAMT = "e_invoicedlocamt";
    /**
     * 不适用开票金额 --> noinvoiceamt
     */
    public static final String ENTRY_NOINVOICEDAMT = "e_noinvoiceamt";
    /**
     * 不适用开票本位币金额 --> noinvoicelocamt
     */
    public static final String ENTRY_NOINVOICEDLOCAMT = "e_noinvoicelocamt";
    /**
     * 分录-源头单据类型 --> corebilltype
     */
    public static final String ENTRY_COREBILLTYPE = "e_corebilltype";
    /**
     * 分录-源头单据编号 --> corebillno
     */
    public static final String ENTRY_COREBILLNUMBER = "e_corebillno";
    /**
     * 分录-源单行号 ENTRY_COREBILLENTRYSEQ
     */
    public static final String ENTRY_COREBILLENTRYSEQ = "e_corebillentryseq";
    /**
     * 分录备注--> ENTRY_EREMARK
     */
    public static final String ENTRY_EREMARK = "e_remark";

    /**
     * 来源单据分录id --> ENTRY_SRCENTRYID
     */
    public static final String ENTRY_SRCENTRYID = "e_srcentryid";


    /**
     * 是否自开自用--> isselfwoff
     */
    public static final String HEAD_IS_SELFWOFF  = "isselfwoff";

    /**
     * 预估单来源-未开票金额--> uninvoicedamt
     */
    public static final String ENTRY_P_UNINVOICE_AMT = "p_uninvoicedamt";

    /**
     * 预估单来源-含税金额--> pricetax
     */
    public static final String ENTRY_P_PRICE_TAX = "planpricetax";

    /**
     * 预估单来源-未开票本位币金额--> uninvoicedlocamt
     */
    public static final String ENTRY_P_UNINVOICE_LOCAL_AMT = "p_uninvoicedlocamt";

    /**
     * 预估单来源-价税合计本位币--> pricetaxloc
     */
    public static final String ENTRY_P_PRICE_LOCAL_TAX = "planpricetaxloc";
    /**
     * 预估单来源-已开票金额 --> invoicedamt
     */
    public static final String ENTRY_P_INVOICE_AMT = "p_invoicedamt";

    /**
     * 预估单来源-已开票本位币金额 --> invoicedlocamt
     */
    public static final String ENTRY_P_INVOICE_LOCAL_AMT = "p_invoicedlocamt";

}
