// Stand-in for the Tencent push SDK's logger, which no registry here serves: hands on to android.util.Log.
package com.tencent.tpns.baseapi.base.util;

import android.util.Log;

public final class Logger {
    private Logger() {}

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
