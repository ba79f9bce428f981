// Stand-in for the platform's bill statuses: saved, submitted, audited.
package kd.bos.entity.validate;

public enum BillStatus {
    A, B, C
}
