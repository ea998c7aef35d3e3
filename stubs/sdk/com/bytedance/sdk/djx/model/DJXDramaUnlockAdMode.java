package com.bytedance.sdk.djx.model;

/** Stand-in for the drama (DJX) SDK, which can't be had here: see com.bytedance.sdk.djx.stub. */
public enum DJXDramaUnlockAdMode {
    MODE_SPECIFIC
}
