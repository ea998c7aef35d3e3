/*
 * Holds one row of the reward table as filled by RecordDatabase.getRewardRecords: id, source, coin
 * amount and time string. The fields are public and also reachable through plain accessors.
 */
package p9;

public class RewardRecord {
    public long id;
    public String source;
    public int amount;
    public String time;

    public int getAmount() {
        return amount;
    }

    public String getSource() {
        return source;
    }

    public String getTime() {
        return time;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
