/*
 * Matches request broadcasts sent to the push service with the response broadcasts that come back.
 * sendRequest registers the shared receiver once, tags the outgoing intent with a nanoTime id,
 * stores the callback, and schedules a timeout task under that id. onReceive copies the incoming
 * intent and then, on the worker thread, delivers the matching callback and cancels its timeout.
 * The response removes the callback before delivering it, and the timeout task fires only if the
 * callback is still stored. A service-start broadcast instead runs and clears every callback
 * queued through addDelaySendRequest.
 */
package com.tencent.android.tpush.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;
import com.tencent.tpns.baseapi.base.util.CommonWorkingThread;
import com.tencent.tpns.baseapi.base.util.Logger;
import com.tencent.tpns.baseapi.base.util.TTask;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Used as the single instance from Holder; the maps are concurrent because callers of sendRequest
 * write them and tasks on the worker thread read and remove from them.
 */
public class PushClientResponHandler extends BroadcastReceiver {

    /**
     * Pending callbacks keyed by the bcRequestId placed on the request intent; an entry stays
     * until its response or its timeout removes it.
     */
    private Map<Long, ResultCallback> resultCallbacks = new ConcurrentHashMap<>();
    /**
     * Callbacks keyed by the caller's own object; a service-start broadcast invokes and drops them
     * all, and onDelayRequestTimeOut drops one without invoking it.
     */
    private Map<Object, ResultCallback> delayedRequests = new ConcurrentHashMap<>();

    /**
     * Scheduled timeout tasks by request id, kept so that an arriving response can cancel its
     * pending timeout.
     */
    private Map<Long, TTask> timeoutTasks = new ConcurrentHashMap<>();

    /**
     * The nested holder creates the instance when getInstance first touches it, under class
     * initialization rules.
     */
    public static class Holder {
        public static PushClientResponHandler instance = new PushClientResponHandler();
    }

    /**
     * onResult receives the response intent, while onTimeout receives the original request intent.
     */
    public interface ResultCallback {
        void onResult(Context context, Intent responseIntent);
        void onTimeout(Context context, Intent requestIntent);
    }


    @Override
    public void onReceive(Context context, final Intent intent) {
        PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
        // The task works on its own copy of the Intent and its extras Bundle; if copying the
        // extras throws, the failure is ignored and the copy keeps what the Intent copy
        // constructor gave it.
        final Intent intentCopy = new Intent(intent);
        try {
            if (intent.getExtras() != null) {
                intentCopy.replaceExtras(new Bundle(intent.getExtras()));
            }
        } catch (Throwable e) {
        }
        final Context appContext = context.getApplicationContext();
        CommonWorkingThread.getInstance().execute(new TTask() {
            @Override
            public void TRun() {
                Logger.d("PushClientResponHandler", "onReceive, intentCopy:" + intentCopy);
                // Service start is not a reply to a single request, so it flushes the delayed
                // queue rather than doing an id lookup.
                if ("com.tencent.android.xg.vip.action.SERVICE_START.V4".equals(intentCopy.getAction())) {
                    safeReSendDelayRequest(appContext, intentCopy);
                } else {
                    // -1 means the extra is absent, as for a result broadcast that was not started
                    // through sendRequest.
                    long requestId = intentCopy.getLongExtra("bcRequestId", -1);
                    if (requestId == -1) {
                        Logger.w("PushClientResponHandler", "onReceive requestId was invalid, intent:" + intentCopy);
                        return;
                    }
                    ResultCallback callback = resultCallbacks.get(requestId);
                    if (callback != null) {
                        // Removing the callback before calling it means a timeout task that runs
                        // later finds nothing and only logs.
                        resultCallbacks.remove(requestId);
                        callback.onResult(appContext, intentCopy);
                        
                        // 任务执行完成或响应到达，移除超时Task
                        TTask timeoutTask = timeoutTasks.get(requestId);
                        if (timeoutTask != null) {
                            Logger.d("PushClientResponHandler", "Removing timeoutTask for requestId: " + requestId);
                            CommonWorkingThread.getInstance().remove(timeoutTask);
                            timeoutTasks.remove(requestId);
                        } else {
                            Logger.w("PushClientResponHandler", "No timeoutTask found for requestId: " + requestId);
                        }
                    } else {
                        Logger.w("PushClientResponHandler", "onReceive resultReceiverCallBack was null, intent:" + intentCopy);
                    }
                }
            }
        });

    }

    public static PushClientResponHandler getInstance() {
        return Holder.instance;
    }

    /**
     * Null until registration succeeds; it stays null after a failure, so the next sendRequest
     * tries again.
     */
    private volatile Boolean registered;

    /**
     * Registration comes first so the receiver exists before the request goes out. A null intent
     * is still passed to sendBroadcast and still gets a callback and timeout if one is given.
     */
    public void sendRequest(final Context context, final Intent intent, ResultCallback resultReceiverCallBack) {
        registerReceivers(context);
        // The nanosecond clock value is the id that onReceive later reads back from bcRequestId.
        final long requestId = System.nanoTime();
        if (intent != null) {
            intent.putExtra("bcRequestId", requestId);
        }
        BroadcastAgent.sendBroadcast(context, intent);
        Logger.d("PushClientResponHandler", "sendRequet requestID:" + requestId + " , requestIntent:" + intent);
        // Without a callback nothing is stored, so the matching response is logged and dropped in
        // onReceive.
        if (resultReceiverCallBack != null) {
            resultCallbacks.put(requestId, resultReceiverCallBack);
            final TTask timeoutTask = new TTask() {
                @Override
                public void TRun() {
                    // If the response already took the callback, this only logs.
                    ResultCallback callback = resultCallbacks.get(requestId);
                    if (callback != null) {
                        Logger.d("PushClientResponHandler", "onRequest timeOut requestID:" + requestId + " , requestIntent:" + intent);
                        resultCallbacks.remove(requestId);
                        timeoutTasks.remove(requestId); // Remove from timeoutTasks when triggered
                        callback.onTimeout(context, intent);
                    } else {
                        Logger.d("PushClientResponHandler", "onRequest timeOut check requestID:" + requestId + " , requestIntent:" + intent);
                    }
                }
            };
            timeoutTasks.put(requestId, timeoutTask); // Add to timeoutTasks
            // The delay is 180 * 1000 = 180000.
            CommonWorkingThread.getInstance().execute(timeoutTask, 180 * 1000);
        } else {
            Logger.w("PushClientResponHandler", "sendRequet, resultReceiverCallBack was null");
        }
    }

    /**
     * Both arguments must be non-null; reusing a key replaces the earlier callback.
     */
    public void addDelaySendRequest(Object timeOutRunnable, ResultCallback resultReceiverCallBack) {
        if (timeOutRunnable != null && resultReceiverCallBack != null) {
            delayedRequests.put(timeOutRunnable, resultReceiverCallBack);
        } else {
            Logger.w("PushClientResponHandler", "addDelaySendRequest, timeOutRunnable or resultReceiverCallBack was null");
        }
    }

    /**
     * Drops the queued callback without calling it, so a later service-start broadcast will not
     * fire it; the catch only logs, for example the NullPointerException ConcurrentHashMap throws
     * on a null key.
     */
    public void onDelayRequestTimeOut(Object timeOutRunnable) {
        Logger.d("PushClientResponHandler", "onDelayRequestTimeOut:"+timeOutRunnable);
        try {
            delayedRequests.remove(timeOutRunnable);
        }catch (Throwable e){
            Logger.d("PushClientResponHandler", "onDelayRequestTimeOut:"+timeOutRunnable);
        } 
    }


    /**
     * Calls each queued callback with the service-start intent; the finally block removes every
     * entry even when a callback throws, and one failure does not stop the rest.
     */
    public void safeReSendDelayRequest(final Context context, final Intent intent) {
        try {
            Logger.d("PushClientResponHandler", "safeReSendDelayRequestndRemove start ===" + " delaySendRequestCallbackList.size():" + delayedRequests.size());
            Iterator<Map.Entry<Object, ResultCallback>> iterator = delayedRequests.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Object, ResultCallback> entry = iterator.next();
                try {
                    ResultCallback callback = entry.getValue();
                    Logger.d("PushClientResponHandler", "safeReSendDelayRequestndRemove callback:" + callback);
                    if (callback != null) {
                        callback.onResult(context, intent);
                    }
                } catch (Throwable e) {
                    Logger.e("PushClientResponHandler", "safeExecuteAndRemove execute delay request fail,e: ", e);
                } finally {
                    iterator.remove();
                }
            }
            Logger.d("PushClientResponHandler", "safeReSendDelayRequestndRemove end ======" + "delaySendRequestCallbackList.size():" + delayedRequests.size());
        } catch (Throwable e) {
            Logger.e("PushClientResponHandler", "safeExecuteAndRemove fail, error: ", e);
        }
    }

    /**
     * Runs only while registered is null; once it succeeds, registered becomes TRUE and later
     * calls skip it.
     */
    private void registerReceivers(Context context) {
        if (registered == null) {
            try {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.tencent.android.xg.vip.action.REGISTER.RESULT.V4");
                intentFilter.addAction("com.tencent.android.xg.vip.action.FLUSH.RESULT.V4");
                intentFilter.addAction("com.tencent.android.xg.vip.action.TAG.RESULT.V4");
                intentFilter.addAction("com.tencent.android.xg.vip.action.ACCOUNT.RESULT.V4");
                intentFilter.addAction("com.tencent.android.xg.vip.action.QUERYTAGS.RESULT.V4");
                intentFilter.addAction("com.tencent.android.xg.vip.action.ATTRIBUTE.RESULT.V4");
                intentFilter.addAction("com.tencent.android.xg.vip.action.UNREGISTER.RESULT.V4");
                intentFilter.addAction("com.tencent.android.xg.vip.action.UPDATE.OTHER.TOKEN.RESULT.V4");
                intentFilter.addAction("com.tencent.android.xg.vip.action.SERVICE_START.V4");
                intentFilter.addAction("com.tencent.android.xg.vip.action.CHECK_CONNECT_STATE.RESULT.V4");

                // Registers the Holder instance, which is the object whose maps sendRequest fills
                // when it is reached through getInstance.
                BroadcastAgent.registerReceiver(context, PushClientResponHandler.getInstance(), intentFilter, 4);

                registered = Boolean.TRUE;
            } catch (Throwable e) {
                Logger.e("PushClientResponHandler", "initRegisterReceiver failed, e:", e);
            }
        }
    }


}
