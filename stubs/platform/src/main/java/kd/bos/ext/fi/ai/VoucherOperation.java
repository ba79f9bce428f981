// Stand-in for the voucher operations that the platform's finance extension reports to write-backs.
package kd.bos.ext.fi.ai;

public enum VoucherOperation {
    Create("create"), Delete("delete");

    private final String value;

    VoucherOperation(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
