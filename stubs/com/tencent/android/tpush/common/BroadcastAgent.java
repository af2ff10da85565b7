// Stand-in for the Tencent push SDK's broadcast helper, which no registry here serves: hands on to
// the Context. A null intent, which PushClientResponHandler.sendRequest allows, sends nothing.
package com.tencent.android.tpush.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class BroadcastAgent {
    private BroadcastAgent() {}

    public static void sendBroadcast(Context context, Intent intent) {
        if (intent != null) {
            context.sendBroadcast(intent);
        }
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        context.registerReceiver(receiver, filter, flags);
    }
}
