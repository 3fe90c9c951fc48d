/*
 * Holds one target's pooled bounty: the target id, a display name, the net reward total, a sponsor
 * count and the last update time in epoch milliseconds.
 */
package dev.lanvevel.modules.pvp;

import java.util.UUID;

public class BountyEntry {
    public final UUID targetUuid;
    public volatile String targetName;
    public volatile double totalReward;
    public volatile int contributors;
    public volatile long updatedAt;

    public BountyEntry(UUID targetUuid, String targetName, double totalReward, int contributors, long updatedAt) {
        this.targetUuid = targetUuid;
        this.targetName = targetName;
        this.totalReward = totalReward;
        this.contributors = contributors;
        this.updatedAt = updatedAt;
    }
}
