/*
 * Stand-in for the Baidu auto-update SDK, which is not rebuilt here: the silent update check
 * finds no update and does nothing.
 */
package com.baidu.autoupdatesdk;

import android.content.Context;

public class BDAutoUpdateSDK {
    public static void silenceUpdateAction(Context context) {
    }
}
