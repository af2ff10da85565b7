/*
 * Checks how the push client matches requests and answers. sendRequest broadcasts a request that
 * carries a bcRequestId. An answer broadcast with that id must reach the callback's onResult once
 * and cancel its timeout, while an unanswered request times out after 180 seconds. Delayed
 * callbacks must run on a service start broadcast unless their key was timed out first.
 */
package com.tencent.android.tpush.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushClientResponHandlerTest {
    private static final String REGISTER_RESULT = "com.tencent.android.xg.vip.action.REGISTER.RESULT.V4";
    private static final String SERVICE_START = "com.tencent.android.xg.vip.action.SERVICE_START.V4";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Counts what reaches a callback. */
    static class Calls implements PushClientResponHandler.ResultCallback {
        int results;
        int timeouts;

        @Override
        public void onResult(Context context, Intent responseIntent) {
            results++;
        }

        @Override
        public void onTimeout(Context context, Intent requestIntent) {
            timeouts++;
        }
    }

    @Before
    public void setUp() {
        // A fresh handler for each test, so no request or callback from an earlier test carries
        // over.
        PushClientResponHandler.Holder.instance = new PushClientResponHandler();
    }

    /** Lets the main looper deliver broadcasts and the push worker thread run what is due. */
    private void settle(Duration elapsed) {
        // Advancing the main looper delivers broadcasts and moves its clock. The worker thread's
        // looper is idled next, then the main looper once more, so results the worker posts are
        // delivered.
        shadowOf(Looper.getMainLooper()).idleFor(elapsed);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("CommonWorkingThread")) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long sendRequest(Calls calls) {
        PushClientResponHandler.getInstance().sendRequest(app, new Intent("com.tencent.android.xg.vip.action.REGISTER.V4"), calls);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The id is read from the last broadcast sent, or is -1 when that broadcast has none.
        return sent.get(sent.size() - 1).getLongExtra("bcRequestId", -1);
    }

    @Test
    public void answerWithTheRequestIdReachesOnResultOnceAndCancelsTheTimeout() {
        Calls calls = new Calls();
        long id = sendRequest(calls);
        app.sendBroadcast(new Intent(REGISTER_RESULT).putExtra("bcRequestId", id));
        // The same answer sent twice must still give only one onResult.
        app.sendBroadcast(new Intent(REGISTER_RESULT).putExtra("bcRequestId", id));
        settle(Duration.ZERO);
        // 181 s later no timeout fires, so the answer cancelled it.
        settle(Duration.ofSeconds(181));
        assertEquals(1, calls.results);
        assertEquals(0, calls.timeouts);
    }

    @Test
    public void noAnswerTimesOutAfter180Seconds() {
        Calls calls = new Calls();
        sendRequest(calls);
        // 179 s gives no timeout yet; one more second reaches 180 s and fires it once.
        settle(Duration.ofSeconds(179));
        assertEquals(0, calls.timeouts);
        settle(Duration.ofSeconds(1));
        assertEquals(0, calls.results);
        assertEquals(1, calls.timeouts);
    }

    @Test
    public void answerWithoutIdReachesNobody() {
        Calls calls = new Calls();
        sendRequest(calls);
        // An answer without bcRequestId matches no request.
        app.sendBroadcast(new Intent(REGISTER_RESULT));
        settle(Duration.ZERO);
        assertEquals(0, calls.results);
    }

    @Test
    public void serviceStartRunsEachDelayedCallbackOnceAndForgottenOnesNever() {
        Calls kept = new Calls();
        Calls forgotten = new Calls();
        Object keptKey = new Object();
        Object forgottenKey = new Object();
        PushClientResponHandler handler = PushClientResponHandler.getInstance();
        sendRequest(new Calls());
        handler.addDelaySendRequest(keptKey, kept);
        handler.addDelaySendRequest(forgottenKey, forgotten);
        // Timing out forgottenKey before the service start is what keeps forgotten from ever
        // getting a result; the second SERVICE_START must not run kept again.
        handler.onDelayRequestTimeOut(forgottenKey);
        app.sendBroadcast(new Intent(SERVICE_START));
        app.sendBroadcast(new Intent(SERVICE_START));
        settle(Duration.ZERO);
        assertEquals(1, kept.results);
        assertEquals(0, forgotten.results);
    }
}
