/*
 * Stand-in for the Alibaba MAN analytics SDK, which is not rebuilt here: hands out the one
 * stand-in service.
 */
package com.alibaba.sdk.android.man;

public class MANServiceProvider {
    private static final MANService sService = new MANService();

    public static MANService getService() {
        return sService;
    }
}
