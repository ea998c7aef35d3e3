/** Stand-in for the drama (DJX) SDK, which can't be had here: see com.bytedance.sdk.djx.stub. */
package com.bytedance.sdk.djx.model;

public enum DJXDramaUnlockMethod {
    METHOD_AD
}
