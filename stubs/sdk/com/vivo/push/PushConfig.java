/** Stand-in for the vivo push SDK, which can't be had here: no push service is reached; see OpenClientPushMessageReceiver. */
package com.vivo.push;

public class PushConfig {

    public static class Builder {
        public Builder agreePrivacyStatement(boolean agree) {
            return this;
        }

        public PushConfig build() {
            return new PushConfig();
        }
    }
}
