/*
 * One daily task as received from the server. Its number, title, reward, target count and types
 * are final. Progress (curCount) and the finished, claimed and canClaim flags are mutable, so the
 * task can be updated in place after progress or a claim.
 */
package app.ads2;

/**
 * 赚金币页的一条每日任务（服务端下发）。
 */
public class EarnTask {
    public final int taskNo;
    public final String title;
    public final int rewardCoins;
    public int curCount;
    public final int targetCount;
    public boolean finished;
    public boolean claimed;
    public boolean canClaim;
    public final String taskType;
    public final String adType;

    public EarnTask(int taskNo, String title, int rewardCoins, int curCount, int targetCount, boolean finished,
                    boolean claimed, boolean canClaim, String taskType, String adType) {
        this.taskNo = taskNo;
        this.title = title;
        this.rewardCoins = rewardCoins;
        this.curCount = curCount;
        this.targetCount = targetCount;
        this.finished = finished;
        this.claimed = claimed;
        this.canClaim = canClaim;
        this.taskType = taskType;
        this.adType = adType;
    }
}
