// Stand-in for the platform's status of an opened bill screen: a new bill, a bill being edited, or one only viewed.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
