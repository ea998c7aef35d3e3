/*
 * Plain data holder for one team member row: public fields with getters and setters, filled by
 * whatever reads the team list. Only getLevelText derives a value, turning the level number into a
 * display label.
 */
package com.ralretec.db;

/**
 * Holds one row from getTeamMembers: a downline member and its level (1, 2 or 3).
 */
public class TeamMember {
    /**
     * id and level have setters but no getters, so they are read through the public fields.
     */
    public long id;
    public String memberId;
    public String inviteCode;
    public int level;
    public String name;
    public String boundAt;
    public int contributionCoins;

    public String getMemberId() {
        return memberId;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public String getName() {
        return name;
    }

    public String getBoundAt() {
        return boundAt;
    }

    public int getContributionCoins() {
        return contributionCoins;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBoundAt(String boundAt) {
        this.boundAt = boundAt;
    }

    public void setContributionCoins(int contributionCoins) {
        this.contributionCoins = contributionCoins;
    }

    /** 层级文字：1 一级，2 二级，3 三级。 */
    public String getLevelText() {
        // Levels 1 to 3 get fixed labels. Any other value, including 0 or a negative, falls back
        // to the number followed by 级, so 4 gives "4级".
        if (level == 1) return "一级";
        if (level == 2) return "二级";
        if (level == 3) return "三级";
        return level + "级";
    }
}
