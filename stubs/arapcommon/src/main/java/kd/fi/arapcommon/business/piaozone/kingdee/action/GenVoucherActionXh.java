// Stand-in for the AR/AP module's invoice-cloud action (星瀚 flavour) that tells the cloud the voucher booked for bills and invoices.
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import kd.fi.arapcommon.business.piaozone.info.SaveVoucherRequestParam;

public class GenVoucherActionXh extends CloudAction {

    private final String taxRegNum;
    private final SaveVoucherRequestParam param;

    public GenVoucherActionXh(String taxRegNum, SaveVoucherRequestParam param) {
        this.taxRegNum = taxRegNum;
        this.param = param;
    }

    @Override
    public String desc() {
        return "发票云保存凭证";
    }

    @Override
    protected String taxRegNum() {
        return taxRegNum;
    }

    @Override
    protected String path() {
        return "/xh/voucher/save";
    }

    @Override
    protected Object body() {
        return param;
    }
}
