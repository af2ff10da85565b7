// Stand-in for the Tencent push SDK's task type, which no registry here serves: a Runnable whose
// run calls TRun.
package com.tencent.tpns.baseapi.base.util;

public abstract class TTask implements Runnable {
    public abstract void TRun();

    @Override
    public void run() {
        TRun();
    }
}
