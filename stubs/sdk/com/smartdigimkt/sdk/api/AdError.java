/** Stand-in for the Taku ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.smartdigimkt.sdk.api;

public class AdError {
    /** The stand-in's code for a blank placement id. */
    public static final String INVALID_PLACEMENT = "2001";

    private final String code;
    private final String message;

    public AdError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public static AdError invalidPlacement() {
        return new AdError(INVALID_PLACEMENT, "placement id is empty");
    }
}
