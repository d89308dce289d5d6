// Stand-in for the host platform: status a bill form is opened in.
package kd.bos.bill;

public enum BillOperationStatus {
    EDIT,
    VIEW
}
