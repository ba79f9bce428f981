// Stand-in for the AR/AP module's abnormal bill of a data check: the bill (id, number, entity) that breaks the check's rule and the check's message.
package kd.fi.arapcommon.check.base;

public class AbnormalBillInfo {

    private final long billId;
    private final String billNo;
    private final String entityName;
    private final String message;

    public AbnormalBillInfo(long billId, String billNo, String entityName, String message) {
        this.billId = billId;
        this.billNo = billNo;
        this.entityName = entityName;
        this.message = message;
    }

    public long getBillId() {
        return billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getMessage() {
        return message;
    }
}
