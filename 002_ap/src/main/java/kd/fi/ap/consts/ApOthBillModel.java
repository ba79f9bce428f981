/*
 * Extends ApBaseBillModel with keys for an other-payable bill: base-currency twins of header and
 * row amounts, verified and unverified amounts, and the "invoicetype" row field with four code
 * values. It also adds the "Otherpay" business-type value and the accounting-object type values
 * "bd_supplier" and "bos_user". Inherited keys stay reachable through this class unless a name is
 * redeclared.
 */
package kd.fi.ap.consts;

/**
 * Redeclared names hide the parent's field. HEAD_DUEDATE and ENTRY_COREBILLTYPE keep the same
 * strings, but ENTRY_COREBILLNUMBER is "corebillnumber" here and "corebillno" in ApBaseBillModel,
 * so the class used in the reference picks the property.
 */
public class ApOthBillModel extends ApBaseBillModel {

    // 业务类型 billtype
    public static final String ENUM_BIZTYPE_OTHERPAY = "Otherpay";
    /**
     * 到期日 HEAD_DUEDATE
     */
    public static final String HEAD_DUEDATE = "duedate";

    // 未认领金额总额TOTALUNVERAMT
    public static final String HEAD_TOTALUNVERAMT = "unverifyamount";

    // 核算对象类型供应商（bd_supplier）
    public static final String ENUM_ASSTACTTYPE_SUPPLIER = "bd_supplier";

    // 核算对象类型用户（bos_user）
    public static final String ENUM_ASSTACTTYPE_USER = "bos_user";

    // 税额__本位币TAXBASE
    public static final String HEAD_TAXBASE = "taxbase";
    // 应付总金额AMOUNT
    public static final String HEAD_AMOUNT = "amount";
    // 应付总金额__本位币PRICETAXBASE
    public static final String HEAD_PRICETAXBASE = "pricetaxtotalbase";
    // 应付总未开票金额__本位币NONIVAMTBASE
    public static final String HEAD_NONIVAMTBASE = "noninvamountbase";
    /**
     * 未认领金额总额__本位币
     */
    public static final String HEAD_UNVERIFYAMTBASE = "unverifyamountbase";
    // 未开票金额__本位币NINVAMOUNTBASE
    public static final String HEAD_NINVAMOUNTBASE = "ninvamountbase";
    // 已认领金额总额__本位币VERIFYAMOUNTBASE
    public static final String HEAD_VERIFYAMOUNTBASE = "verifyamountbase";

    // 未开票金额NINVAMOUNT
    public static final String HEAD_NINVAMOUNT = "ninvamount";

    // 已认领金额总额VERIFYAMOUNT
    public static final String HEAD_VERIFYAMOUNT = "verifyamount";


    // 金额__本位币ENTRY_AMTBASE
    public static final String ENTRY_AMTBASE = "e_amountbase";

    // 税额__本位币ENTRY_TAXBASE
    public static final String ENTRY_TAXBASE = "e_taxbase";

    // 应付总金额__本位币ENTRY_PRICETAXBASE
    public static final String ENTRY_PRICETAXBASE = "e_pricetaxtotalbase";

    // 应付总未开票金额__本位币ENTRY_NONIVAMTBASE
    public static final String ENTRY_NONIVAMTBASE = "e_noninvamountbase";

    // 未认领金额总额__本位币ENTRY_UNVERIFYAMTBASE
    public static final String ENTRY_UNVERIFYAMTBASE = "e_unverifyamountbase";

    // 已认领金额总额__本位币ENTRY_VERIFYAMTBASE
    public static final String ENTRY_VERIFYAMTBASE = "e_verifyamountbase";

    // 未开票总金额__本位币ENTRY_NINVAMTBASE
    public static final String ENTRY_NINVAMTBASE = "e_ninvamountbase";

    // 开票方式INVOICETYPE
    public static final String ENTRY_INVOICETYPE = "invoicetype";
    /**
     * Code values listed with ENTRY_INVOICETYPE. Matching is exact and case-sensitive, so these
     * strings must be used as written.
     */
    public static final String ENUM_EXPSP = "EXPSP";
    public static final String ENUM_EXPGE = "EXPGE";
    public static final String ENUM_PURSP = "PURSP";
    public static final String ENUM_PURGE = "PURGE";

    // 应付总未开票金额ENTRY_NINVAMT
    public static final String ENTRY_NINVAMT = "e_ninvamount";

    // 未认领金额总额ENTRY_UNVEREDAMT
    public static final String ENTRY_UNVEREDAMT = "e_unverifyamount";

    // 已认领金额总额ENTRY_VEREDAMT
    public static final String ENTRY_VEREDAMT = "e_verifyamount";

    //源单类型
    public static final String ENTRY_COREBILLTYPE = "corebilltype";

    /**
     * Hides the parent's "corebillno" key: through this class, ENTRY_COREBILLNUMBER reads
     * "corebillnumber".
     */
    public static final String ENTRY_COREBILLNUMBER = "corebillnumber";

    //源单-未认领总数量
    public static final String ENTRY_UNVERIFYQTY = "unverifyqty";
}
