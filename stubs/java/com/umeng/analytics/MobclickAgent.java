// Plain stand-in for Umeng analytics' com.umeng.analytics.MobclickAgent: the served jar pair
// (com.umeng.sdk:analytics 7.5.3 with common 1.5.3) fails Java 17's class verification, so it cannot run here.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    /**
     * Records nothing, unlike Umeng's onResume, which starts session statistics.
     */
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
