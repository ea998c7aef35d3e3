/** Stand-in for the drama (DJX) SDK, which can't be had here: see com.bytedance.sdk.djx.stub. */
package com.bytedance.sdk.djx;

public interface IDJXPrivacyController {
    boolean isCanUseAndroidId();

    boolean isCanUseOAID();

    boolean isCanUseOperatorInfo();
}
