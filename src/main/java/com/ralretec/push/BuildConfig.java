package com.ralretec.push;

/**
 * 推送通道的构建期凭据。此构建未配置 vivo 推送凭据，留空时 VivoPushManager 跳过 vivo 通道。
 */
public final class BuildConfig {
    public static final String VIVO_PUSH_APP_ID = "";
    public static final String VIVO_PUSH_API_KEY = "";

    private BuildConfig() {
    }
}
