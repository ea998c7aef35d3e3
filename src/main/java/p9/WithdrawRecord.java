/*
 * Holds one withdrawal row as read by RecordDatabase.getWithdrawRecords, with the account and
 * payee name already masked when the row was inserted. statusLabel turns the stored status string
 * into display text.
 */
package p9;

public class WithdrawRecord {
    public long id;
    public String alipayAccount;
    public int amount;
    public String status;
    public String createdAt;
    public String payeeName;
    public String payeeChannel;
    public String getAlipayAccount() {
        return alipayAccount;
    }

    public int getAmount() {
        return amount;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public long getId() {
        return id;
    }

    public String getPayeeName() {
        return payeeName;
    }

    public String getStatus() {
        return status;
    }

    public void setAlipayAccount(String alipayAccount) {
        this.alipayAccount = alipayAccount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPayeeChannel(String payeeChannel) {
        this.payeeChannel = payeeChannel;
    }

    public void setPayeeName(String payeeName) {
        this.payeeName = payeeName;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Maps "approved" and "rejected" to their own labels. Null or any other status falls back to
     * the pending-review label, so a new status value shows as pending.
     */
    public static String statusLabel(String status) {
        if ("approved".equals(status)) return "已通过·待打款";
        if ("rejected".equals(status)) return "驳回";
        return "待审核";
    }
}
