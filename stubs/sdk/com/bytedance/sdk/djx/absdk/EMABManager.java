package com.bytedance.sdk.djx.absdk;

/** Stand-in for the drama (DJX) SDK, which can't be had here: see com.bytedance.sdk.djx.stub. */
public class EMABManager {
}
