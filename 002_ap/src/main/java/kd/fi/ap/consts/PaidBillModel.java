/*
 * Holds field keys for a paid bill, split into head fields (HEAD_) and entry fields (ENTRY_),
 * along with ENUM_ constants that give the stored values some of those fields take. It extends
 * BillDataModel, so any static constants declared there can also be reached through this class.
 */
package kd.fi.ap.consts;

public class PaidBillModel extends BillDataModel {

    public static final String HEAD_PAYORG = "payorg";
    public static final String HEAD_BIZDATE = "bizdate";

    public static final String HEAD_PAYMENTTYPE = "paymenttype";

    public static final String HEAD_BIZTYPE = "biztype";
    /**
     * Stored values for HEAD_BIZTYPE; they are strings, so compare them with equals rather than as
     * numbers.
     */
    public static final String ENUM_BIZTYPE_CREDIT = "10";
    public static final String ENUM_BIZTYPE_CASH = "20";

    public static final String HEAD_PAYEETYPE = "payeetype";
    /**
     * Stored values for HEAD_PAYEETYPE; each value is an entity key such as "bd_supplier", not a
     * short code.
     */
    public static final String ENUM_PAYEETYPE_CUSTOMER = "bd_customer";
    public static final String ENUM_PAYEETYPE_SUPPLIER = "bd_supplier";
    public static final String ENUM_PAYEETYPE_USER = "bos_user";
    public static final String ENUM_PAYEETYPE_ORG = "bos_org";

    public static final String HEAD_PAYEE = "payee";
    public static final String HEAD_PAYEENAME = "payeename";

    public static final String HEAD_USAGE = "usage";
    public static final String HEAD_ACTPAYAMT = "actpayamt";
    public static final String HEAD_CURRENCY = "currency";
    public static final String HEAD_EXCHANGERATE = "exchangerate";
    public static final String HEAD_LOCALAMT = "localamt";

    public static final String HEAD_SETTLETYPE = "settletype";
    public static final String HEAD_SETTLENUMBER = "settlenumber";
    public static final String HEAD_BASECURRENCY = "basecurrency";


    /**
     * Entry field keys all start with "e_", which keeps them apart from head keys such as
     * "currency".
     */
    public static final String ENTRY_MATERIAL = "e_material";
    public static final String ENTRY_EXPENSEITEM = "e_expenseitem";
    public static final String ENTRY_ACTAMT = "e_actamt";
    public static final String ENTRY_LOCALAMT = "e_localamt";
    public static final String ENTRY_COREBILLTYPE = "e_corebilltype";
    /**
     * The only value listed for ENTRY_COREBILLTYPE; like the payee types, it is an entity key.
     */
    public static final String ENUM_ENTRY_COREBILLTYPE_PO = "pm_purorderbill";
    public static final String ENTRY_COREBILLNO = "e_corebillno";
    public static final String ENTRY_COREBILLENTRYSEQ = "e_corebillentryseq";
    /**
     * Amount keys come in pairs: locked and unlocked, then settled and unsettled.
     */
    public static final String ENTRY_LOCKAMT = "e_lockamt";
    public static final String ENTRY_UNLOCKAMT = "e_unlockamt";
    public static final String ENTRY_SETTLEDAMT = "e_settledamt";
    public static final String ENTRY_UNSETTLEDAMT = "e_unsettledamt";
    public static final String ENTRY_REMARK = "e_remark";

}
