// Stand-in for the Tencent push SDK's worker, which no registry here serves: runs tasks, now or
// after a delay, on one background HandlerThread.
package com.tencent.tpns.baseapi.base.util;

import android.os.Handler;
import android.os.HandlerThread;

public final class CommonWorkingThread {
    private static final CommonWorkingThread INSTANCE = new CommonWorkingThread();

    private final Handler handler;

    private CommonWorkingThread() {
        HandlerThread thread = new HandlerThread("CommonWorkingThread");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static CommonWorkingThread getInstance() {
        return INSTANCE;
    }

    public boolean execute(TTask task) {
        return handler.post(task);
    }

    public boolean execute(TTask task, long delayMillis) {
        return handler.postDelayed(task, delayMillis);
    }

    public void remove(TTask task) {
        handler.removeCallbacks(task);
    }
}
