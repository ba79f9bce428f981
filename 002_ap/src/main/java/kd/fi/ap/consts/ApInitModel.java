/*
 * Holds property keys for opening-balance entry. There are header keys for organization, currency,
 * exchange-rate table, dates and an init-finished flag, and row keys under "entryentity" for each
 * accounting object's opening amounts.
 */
package kd.fi.ap.consts;

/**
 * 应付期初录入
 */
public class ApInitModel {

    // 管理组织ORG
    public static final String ORG = "org";

    // 本位币
    public static final String STANDARD_CURENCY = "standardcurrency";

    // 折算汇率表
    public static final String EXCHANGE_TABLE = "exratetable";

    /**
     * A header key like ORG; the row keys below all use the ENTRY_ prefix.
     */
    public static final String START_DATE = "startdate";

    /**
     * Header key "currentdate", a property separate from "startdate".
     */
    public static final String CURRENT_DATE = "currentdate";
    /**
     * 是否完成初始化
     */
    public static final String IS_FINISH_INIT = "isfinishinit";

    // 分录ENTRY
    public static final String ENTRY = "entryentity";

    // 核算对象ENTRY_ASSTACT
    public static final String ENTRY_ASSTACT = "asstact";

    // 核算对象名称ENTRY_ASSTACT_NAME
    public static final String ENTRY_ASSTACT_NAME = "asstactname";

    // 核算对象编码ENTRY_ASSTACT_NUMBER
    public static final String ENTRY_ASSTACT_NUMBER = "asstactnumber";

    // 核算对象类型ENTRY_ASSTACT_TYPE
    public static final String ENTRY_ASSTACT_TYPE = "asstacttype";

    // 币别ENTRY_CURRENCY
    public static final String ENTRY_CURRENCY = "currency";

    // 期初业务商品金额ENTRY_BUSINESS_AMOUNT
    public static final String ENTRY_BUSINESS_AMOUNT = "businessamount";

    // 期初其他款项ENTRY_OTHER_AMOUNT
    public static final String ENTRY_OTHER_AMOUNT = "otheramount";

    // 期初未开票金额ENTRY_INVOICE_AMOUNT
    public static final String ENTRY_INVOICE_AMOUNT = "invoiceamount";

    // 期初已付款金额ENTRY_PAID_AMOUNT
    public static final String ENTRY_PAID_AMOUNT = "paymentamount";

    // 期初未付款金额ENTRY_TOTAL_AMOUNT
    public static final String ENTRY_TOTAL_AMOUNT = "totalamount";
}
