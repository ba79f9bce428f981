/*
 * Holds the property keys for a payable bill's header, its "detailentry" rows and its
 * invoice-information fields, plus a few stored code values. Callers pass these strings to
 * property access on bill data, so a key must match the property name exactly. Several names share
 * one string: ENTRY_PRICE and ENTRY_AMOUNT are both "e_amount", ENTRY_PRICETAX and
 * ENTRY_UNITTAXPRICE are both "pricetax", and HEAD_PROCURETYPE and HEAD_PAY_MODE are both
 * "purmode". ApOthBillModel extends this class, and some of its names hide fields declared here.
 */
package kd.fi.ap.consts;

/**
 * Fields are static, so a subclass that redeclares one hides it rather than overriding it. The
 * class named in the reference decides which string is used.
 */
public class ApBaseBillModel {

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
     * Code value kept beside HEAD_PROCURETYPE. Comparison is case-sensitive, so stored data must
     * hold "CASH" exactly.
     */
    public static final String ENUM_PROCURETYPE_CASH = "CASH";
    /**
     * ApBusBillModel declares the same two strings under the same names, so values compare equal
     * whichever class supplies them.
     */
    public static final String ENUM_PROCURETYPE_CREDIT = "CREDIT";
    /**
     * 是否含税ISINCLUDETAX
     */
    public static final String ISINCLUDETAX = "isincludetax";

    // 折算汇率表
    public static final String HEAD_EXRATEABLE = "exratetable";
    // 折算汇率日期
    public static final String HEAD_EXRATEDATE = "exratedate";

    // endregion

    // region 应付单头 - 金额页签

    /**
     * 金额总额HEAD_TOTALPRICE
     */
    public static final String HEAD_TOTALPRICE = "amount";
    /**
     * 价税合计HEAD_TOTALPRICETAX
     */
    public static final String HEAD_TOTALPRICETAX = "pricetaxtotal";
    /**
     * 原币币别HEAD_CURRENCY
     */
    public static final String HEAD_CURRENCY = "currency";

    /**
     * 汇率 --> exchangerate
     */
    public static final String HEAD_EXCHANGERATE = "exchangerate";

    /**
     * 汇率类型 --> quotation
     */
    public static final String HEAD_QUOTATION = "quotation";

    /**
     * 税额HEAD_TOTALTAX
     */
    public static final String HEAD_TOTALTAX = "tax";
    /**
     * 未开票金额HEAD_NOTICKETAMOUNT
     */
    public static final String HEAD_NOTICKETAMOUNT = "noninvamount";
    /**
     * 收票方 receivingsupplierid
     */
    public static final String HEAD_RECESUPPLIERID = "receivingsupplierid";

    public static final String HEAD_SPLITSCHEME = "splitscheme";
    // endregion

    /**
     * 应付信息录入分录单据体标识
     */
    public static final String ENTRYENTITY = "detailentry";
    /**
     * 分录-费用项目EXPENSEITEM
     */
    public static final String ENTRY_EXPENSEITEM = "expenseitem";
    /**
     * 分录-金额PRICE
     */
    public static final String ENTRY_PRICE = "e_amount";
    /**
     * 分录-税率TAXRATE
     */
    public static final String ENTRY_TAXRATE = "taxrate";
    /**
     * 分录-税率id TAXRATEID
     */
    public static final String ENTRY_TAXRATEID = "taxrateid";
    /**
     * 分录-税额TAX
     */
    public static final String ENTRY_TAX = "e_tax";
    /**
     * 分录-含税单价PRICETAX
     */
    public static final String ENTRY_PRICETAX = "pricetax";
    /**
     * 分录-价税合计PRICETAXTOTAL
     */
    public static final String ENTRY_PRICETAXTOTAL = "e_pricetaxtotal";
    /**
     * 分录-未税单价UNITPRICE
     */
    public static final String ENTRY_UNITPRICE = "price";

    /**
     * 分录-计价单位MEASUREUNIT
     */
    public static final String ENTRY_MEASUREUNIT = "measureunit";
    /**
     * 分录-计价数量QUANTITY
     */
    public static final String ENTRY_QUANTITY = "quantity";
    /**
     * 分录-基本单位E_BASEUNIT
     */
    public static final String ENTRY_BASEUNIT = "e_baseunit";
    /**
     * 分录-换算率E_UNITCONVERTRATE
     */
    public static final String ENTRY_UNITCONVERTRATE = "e_unitconvertrate";
    /**
     * 分录-基本单位数量 E_BASEUNITQTY
     */
    public static final String ENTRY_BASEUNITQTY = "e_baseunitqty";

    /**
     * 分录-开票方 E_INVSUPPLIERID
     */
    public static final String E_INVSUPPLIERID = "e_invoicesupplierid";

    /**
     * 分录-交付方 E_DELIVERSUPPLIERID
     */
    public static final String E_DELIVERSUPPLIERID = "e_deliversupplierid";

    /**
     * 分录-物料 ENTRY_MATERIAL
     */
    public static final String ENTRY_MATERIAL = "material";
    /**
     * 分录-物料版本 ENTRY_MATERIALVERSION
     */
    public static final String ENTRY_MATERIALVERSION = "e_materialversion";
    /**
     * 分录-规格型号 ENTRY_SPECTYPE
     */
    public static final String ENTRY_SPECTYPE = "spectype";

    /**
     * 分录-实际价格 ACTPRICE
     */
    public static final String ENTRY_REALPRICE = "actprice";

    /**
     * 分录-实际价格(含税) ACTUALPRICE
     */
    public static final String ENTRY_ACTUALPRICE = "actpricetax";
    /**
     * 分录-含税单价 UNITTAXPRICE
     */
    public static final String ENTRY_UNITTAXPRICE = "pricetax";
    /**
     * 分录-源头单据类型
     */
    public static final String ENTRY_COREBILLTYPE = "corebilltype";
    /**
     * Code value "PO", kept next to ENTRY_COREBILLTYPE; it only matches an exact, upper-case
     * value.
     */
    public static final String ENUM_ENTRY_COREBILLTYPE_PO = "PO";
    /**
     * 分录-源头单据编号 ENTRY_COREBILLNUMBER
     */
    public static final String ENTRY_COREBILLNUMBER = "corebillno";

    /**
     * Row key "corebillid". Like the other core-bill keys in this class it has no "e_" prefix, and
     * ApBusBillModel declares no key for it.
     */
    public static final String ENTRY_COREBILLID = "corebillid";
    /**
     * 分录-源头单据行ID ENTRY_COREBILLENTRYID
     */
    public static final String ENTRY_COREBILLENTRYID = "corebillentryid";
    /**
     * 分录-源单行号 ENTRY_COREBILLENTRYSEQ
     */
    public static final String ENTRY_COREBILLENTRYSEQ = "corebillentryseq";
    /**
     * 分录-赠品行 ENTRY_ISPRESENT
     */
    public static final String ENTRY_ISPRESENT = "ispresent";

    /**
     * These row keys carry no prefix. The business-bill model names the same fields
     * "e_discountmode" and "e_discountrate", so keys from one model do not fit the other's rows.
     */
    public static final String ENTRY_DISCOUNTTYPE = "discountmode";
    public static final String ENTRY_DISCOUNTRATE = "discountrate";

    /**
     * 分录-未开票金额E_NOTICKETAMOUNT
     */
    public static final String ENTRY_NOTICKETAMOUNT = "e_noninvamount";
    /**
     * 分录-分录备注 ENTRY_EREMARK
     */
    public static final String ENTRY_EREMARK = "e_remark";
    /**
     * 分录-金额 ENTRY_AMOUNT
     */
    public static final String ENTRY_AMOUNT = "e_amount";

    // 采购组织
    public static final String HEAD_PURCHASEORG = "purorg";
    // 采购部门
    public static final String HEAD_PURCHASEDEPT = "purdept";
    // 采购员
    public static final String HEAD_PERSON = "purchaser";

    // 单据通用字段
    public static final String HEAD_NUMBER = "billno";
    /**
     * These strings match the status, creator, modifier and audit keys declared in
     * ApApplyPayBillModel, so the same property names apply on both bills.
     */
    public static final String HEAD_STATUS = "billstatus";
    public static final String HEAD_CREATETIME = "createtime";
    public static final String HEAD_CREATOR = "creator";
    public static final String HEAD_MODIFYTIME = "modifytime";
    public static final String HEAD_MODIFIER = "modifier";
    public static final String HEAD_AUDITTIME = "auditdate";
    public static final String HEAD_AUDITOR = "auditor";
    /**
     * HEAD_BIZTYPE is "billtype", while HEAD_BIZTYPEID is the separate property "billtypeid"; the
     * two are not interchangeable.
     */
    public static final String HEAD_BIZTYPE = "billtype";
    public static final String HEAD_BIZTYPEID = "billtypeid";

    /**
     * Same string as HEAD_BASECURRENCY in ApBusBillModel.
     */
    public static final String HEAD_BASECURRENCY = "basecurrency";

    public static final String HEAD_ISPERIOD = "isperiod";
    public static final String HEAD_ASSTACTNAME = "asstactname";
    public static final String HEAD_BEBANK = "bebank";
    /**
     * Same string as HEAD_PROCURETYPE, so both names address the one "purmode" property.
     */
    public static final String HEAD_PAY_MODE = "purmode";

    // region 开票信息
    public static final String I_TAXRATE = "i_taxrate";
    /**
     * The invoice-information keys carry the "i_" prefix, with INVID below as the only exception.
     */
    public static final String I_PRICETAXTOTAL = "i_pricetaxtotal";
    public static final String I_INVOICENO = "i_invoiceno";
    public static final String I_INVOICEDATE = "i_invoicedate";
    public static final String I_INVOICECODE = "i_invoicecode";
    public static final String I_ASSTACTNAME = "i_asstactname";
    public static final String I_AMOUNT = "i_amount";
    public static final String I_TAX = "i_tax";
    public static final String I_INVOICETYPE = "i_invoicetype";
    public static final String I_INVOICETYPEF7 = "i_invoicetypef7";
    public static final String I_SERIALNO = "i_serialno";
    /**
     * Plain "invid", unlike the i_ keys around it.
     */
    public static final String INVID = "invid";

    public static final String I_BILLNO = "i_billno";
    public static final String I_SRCTYPE = "i_srctype";
    public static final String I_CANUSEAMT = "i_canuseamt";
    public static final String I_USEDAMT = "i_usedamt";
    public static final String I_REMARK = "i_remark";

    public static final String I_ISTAXDEDUCTION = "i_istaxdeduction";
    public static final String I_ISSUPPLEMENT = "i_issupplement";
    public static final String I_BUYERNAME = "i_buyername";
    public static final String I_CURRENCY = "i_currency";
    public static final String I_INVOICESTATUS = "i_invoicestatus";
    //endregion
}
