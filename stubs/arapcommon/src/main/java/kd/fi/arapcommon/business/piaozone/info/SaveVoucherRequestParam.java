// Stand-in for the AR/AP module's invoice-cloud voucher request (星瀚 flavour): bill ids, invoice serial numbers and one voucher.
package kd.fi.arapcommon.business.piaozone.info;

import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

/** The getters give fastjson the request body. */
public class SaveVoucherRequestParam {

    private List<String> expenseIdArray;
    private List<String> serialNoArray;
    private VoucherInfo voucherInfo;

    public List<String> getExpenseIdArray() {
        return expenseIdArray;
    }

    public void setExpenseIdArray(List<String> expenseIdArray) {
        this.expenseIdArray = expenseIdArray;
    }

    public List<String> getSerialNoArray() {
        return serialNoArray;
    }

    public void setSerialNoArray(List<String> serialNoArray) {
        this.serialNoArray = serialNoArray;
    }

    public VoucherInfo getVoucherInfo() {
        return voucherInfo;
    }

    public void setVoucherInfo(VoucherInfo voucherInfo) {
        this.voucherInfo = voucherInfo;
    }

    public static class VoucherInfo {

        private String vouchId;
        private String vouchNo;
        private String period;
        private Date businessDate;
        private Date accountDate;

        public String getVouchId() {
            return vouchId;
        }

        public void setVouchId(String vouchId) {
            this.vouchId = vouchId;
        }

        public String getVouchNo() {
            return vouchNo;
        }

        public void setVouchNo(String vouchNo) {
            this.vouchNo = vouchNo;
        }

        public String getPeriod() {
            return period;
        }

        public void setPeriod(String period) {
            this.period = period;
        }

        @JSONField(format = "yyyy-MM-dd")
        public Date getBusinessDate() {
            return businessDate;
        }

        public void setBusinessDate(Date businessDate) {
            this.businessDate = businessDate;
        }

        @JSONField(format = "yyyy-MM-dd")
        public Date getAccountDate() {
            return accountDate;
        }

        public void setAccountDate(Date accountDate) {
            this.accountDate = accountDate;
        }
    }
}
