// Stand-in for the AR/AP module's invoice-cloud action that tells the cloud the vouchers booked for an invoice's expense.
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import java.util.Map;

/**
 * The parameters go to the cloud as they are: expenseId, invoiceData (serialNo and deductionFlag
 * per invoice) and, when there are vouchers, voucherInfo.
 */
public class GenVoucherAction extends CloudAction {

    private final String taxRegNum;
    private final Map<String, Object> param;

    public GenVoucherAction(String taxRegNum, Map<String, Object> param) {
        this.taxRegNum = taxRegNum;
        this.param = param;
    }

    public String getTaxRegNum() {
        return taxRegNum;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String desc() {
        return "发票云生成凭证";
    }

    @Override
    protected String taxRegNum() {
        return taxRegNum;
    }

    @Override
    protected String path() {
        return "/voucher/gen";
    }

    @Override
    protected Object body() {
        return param;
    }
}
