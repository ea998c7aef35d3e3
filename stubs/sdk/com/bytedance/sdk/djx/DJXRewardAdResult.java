/** Stand-in for the drama (DJX) SDK, which can't be had here: see com.bytedance.sdk.djx.stub. */
package com.bytedance.sdk.djx;

import java.util.Map;

public class DJXRewardAdResult {
    private final boolean success;

    public DJXRewardAdResult(boolean success, Map<String, Object> extra) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
