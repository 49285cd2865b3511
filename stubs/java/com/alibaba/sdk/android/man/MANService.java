/*
 * Stand-in for the Alibaba MAN analytics SDK, which is not rebuilt here: user account updates
 * record nothing.
 */
package com.alibaba.sdk.android.man;

public class MANService {
    private final MANAnalytics mAnalytics = new MANAnalytics();

    public MANAnalytics getMANAnalytics() {
        return mAnalytics;
    }

    public static class MANAnalytics {
        public void updateUserAccount(String userNick, String userId) {
        }
    }
}
