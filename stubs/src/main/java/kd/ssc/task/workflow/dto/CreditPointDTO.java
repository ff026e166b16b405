// Stand-in for the host platform (another module of its maker): the credit points of an audited bill.
package kd.ssc.task.workflow.dto;

public class CreditPointDTO {
    private final String billId;
    private final String billNumber;
    private final long creatorId;
    private String billNo;

    public CreditPointDTO(String billId, String billNumber, long creatorId) {
        this.billId = billId;
        this.billNumber = billNumber;
        this.creatorId = creatorId;
    }

    public String getBillId() {
        return billId;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public long getCreatorId() {
        return creatorId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
