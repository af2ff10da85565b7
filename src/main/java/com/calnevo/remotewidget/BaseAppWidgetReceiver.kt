/*
 * Routes home-screen widget broadcasts through Glance while keeping each broadcast alive in a
 * background coroutine. Each callback first runs Glance's receiver bookkeeping, reached by
 * reflection as updateManager. It then does the per-widget work: a parallel update on onUpdate, a
 * reflected resize when options change, and a reflected delete for each removed id. When the app
 * has no foreground process, onUpdate first writes a background-refresh request into the
 * HomeWidget store. Reflection failures are logged and that step is skipped, so a missing member
 * only produces a log line.
 */
package com.calnevo.remotewidget

import android.app.ActivityManager
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.os.Bundle

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.GlanceAppWidgetReceiver

import es.antonborri.home_widget.HomeWidgetPlugin

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * Subclasses supply glanceAppWidget, and every override here does its work inside goAsync, so the
 * receiver returns at once while the broadcast stays pending.
 */
abstract class BaseAppWidgetReceiver : GlanceAppWidgetReceiver() {

    /**
     * Gates the fallbacks to the GlanceAppWidgetReceiver handlers, which run only while it is
     * false; nothing in this class changes it.
     */
    private var isFixCrash: Boolean = true

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        goAsync {
            // The async followed at once by await runs the request in sequence, not in parallel,
            // so it is stored before any widget is updated.
            if (!isForeground(context)) {
                async { updateInBackground(context) }.await()
            }
            updateManager(context)
            try {
                val manager = GlanceAppWidgetManager(context)
                
                // Update all widgets in parallel
                appWidgetIds.map { appWidgetId ->
                    async {
                        // A per-id catch keeps one unknown id from failing awaitAll and cancelling
                        // its sibling updates; for ids [3, 7] where 7 has no glance id, 3 is still
                        // updated and 7 is only logged.
                        try {
                            glanceAppWidget.update(context, manager.getGlanceIdBy(appWidgetId))
                        } catch (e: IllegalArgumentException) {
                            android.util.Log.e("flutter HomeAppWidgetReceiver", "Failed to get glanceId for appWidgetId: $appWidgetId", e)
                        }
                    }
                }.awaitAll()
                
                // The superclass pass runs only for an empty id list with isFixCrash false.
                if (appWidgetIds.isEmpty() && !isFixCrash) {
                    super.onUpdate(context, appWidgetManager, appWidgetIds)
                }
            } catch (error: Error) {
                // Only Error subclasses stop here; any other exception leaves the block, and
                // goAsync's finally still finishes the broadcast.
                android.util.Log.e("flutter HomeAppWidgetReceiver", "onUpdate exceptionHandler: ", error)
                error.printStackTrace()
            }
        }
    }


    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        // This catch sees only failures thrown while starting goAsync; errors inside the launched
        // block go to resize's own catch or leave the coroutine.
        try {
            goAsync {
                updateManager(context)
                resize(context, appWidgetId, newOptions)
            }
        } catch (e: java.lang.Exception) {
            android.util.Log.e("flutter HomeAppWidgetReceiver", "onAppWidgetOptionsChanged: ", e)
            if (!isFixCrash) {
                try {
                    super.onAppWidgetOptionsChanged(
                        context,
                        appWidgetManager,
                        appWidgetId,
                        newOptions
                    )
                } catch (e1: java.lang.Exception) {
                    android.util.Log.e("flutter HomeAppWidgetReceiver", "super.onAppWidgetOptionsChanged: ", e1)
                }

            }
        }
    }


    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        try {
            goAsync {
                updateManager(context)
                // Removed ids are handled one after another, each waiting for the reflected delete
                // before the next starts.
                appWidgetIds.forEach { appWidgetId ->
                    deleted(context, appWidgetId)
                }
            }
        } catch (e: java.lang.Exception) {
            android.util.Log.e("flutter HomeAppWidgetReceiver", "onDeleted: ", e)
            if (!isFixCrash) {
                try {
                    super.onDeleted(context, appWidgetIds)
                } catch (e1: java.lang.Exception) {
                    android.util.Log.e("flutter HomeAppWidgetReceiver", "super.onDeleted: ", e1)
                }
            }
        }
    }

    // Calls the receiver's private updateManager through reflection
    private fun CoroutineScope.updateManager(context: Context) {
        // A failed lookup leaves method null, so the safe calls below do nothing and only the log
        // remains.
        var method: java.lang.reflect.Method? = null
        try {
            method = GlanceAppWidgetReceiver::class.java.getDeclaredMethod(
                "updateManager",
                CoroutineScope::class.java,
                Context::class.java
            )
        } catch (e: NoSuchMethodException) {
            android.util.Log.e("flutter HomeAppWidgetReceiver", "getDeclaredMethod NoSuchMethodException: ", e)
        } catch (e: SecurityException) {
            android.util.Log.e("flutter HomeAppWidgetReceiver", "getDeclaredMethod SecurityException: ", e)
        }

        // The target is not public, so access checks must be switched off before invoke.
        method?.isAccessible = true

        try {
            // Arguments follow the Java form of a member extension: the receiver object as
            // dispatch receiver, then the scope as extension receiver, then the context.
            method?.invoke(this@BaseAppWidgetReceiver, this, context)
        } catch (exception: java.lang.Exception) {
            android.util.Log.e("flutter HomeAppWidgetReceiver", "updateManager invoke failed: ", exception)
            exception.printStackTrace()
        }
    }

    private suspend fun resize(context: Context, appWidgetId: Int, newOptions: Bundle) {
        var method: java.lang.reflect.Method? = null
        try {
            // Kotlin compiles an internal member under its name plus a module suffix, and a
            // suspend function gets a trailing Continuation parameter; the ${'$'} escape puts a
            // literal dollar sign into the name.
            method = GlanceAppWidget::class.java.getDeclaredMethod(
                "resize${'$'}glance_appwidget_release",
                Context::class.java,
                Int::class.javaPrimitiveType,
                Bundle::class.java,
                kotlin.coroutines.Continuation::class.java
            )
        } catch (e: NoSuchMethodException) {
            android.util.Log.e("flutter HomeAppWidgetReceiver", "getDeclaredMethod NoSuchMethodException: ", e)
        } catch (e: SecurityException) {
            android.util.Log.e("flutter HomeAppWidgetReceiver", "getDeclaredMethod SecurityException: ", e)
        }

        method?.isAccessible = true

        // If the invoked method returns the suspended marker, this coroutine waits until Glance
        // resumes it; any other return value, including null from a missing method, completes the
        // call at once. Exceptions thrown by the target arrive wrapped in
        // InvocationTargetException and are logged.
        try {
            // The reflected suspend function takes the current continuation as its last argument
            suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
                method?.invoke(glanceAppWidget, context, appWidgetId, newOptions, continuation)
            }
        } catch (exception: java.lang.Exception) {
            android.util.Log.e("flutter HomeAppWidgetReceiver", "resize invoke failed: ", exception)
            exception.printStackTrace()
        }
    }

    private suspend fun deleted(context: Context, appWidgetId: Int) {
        var method: java.lang.reflect.Method? = null
        try {
            // Same lookup as in resize, without the Bundle parameter.
            method = GlanceAppWidget::class.java.getDeclaredMethod(
                "deleted${'$'}glance_appwidget_release",
                Context::class.java,
                Int::class.javaPrimitiveType,
                kotlin.coroutines.Continuation::class.java
            )
        } catch (e: NoSuchMethodException) {
            android.util.Log.e("flutter HomeAppWidgetReceiver", "getDeclaredMethod NoSuchMethodException: ", e)
        } catch (e: SecurityException) {
            android.util.Log.e("flutter HomeAppWidgetReceiver", "getDeclaredMethod SecurityException: ", e)
        }

        method?.isAccessible = true

        try {
            // The reflected suspend function takes the current continuation as its last argument
            suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
                method?.invoke(glanceAppWidget, context, appWidgetId, continuation)
            }
        } catch (exception: java.lang.Exception) {
            android.util.Log.e("flutter HomeAppWidgetReceiver", "deleted invoke failed: ", exception)
            exception.printStackTrace()
        }
    }
}

/**
 * Runs [block] in a coroutine on Dispatchers.Default and keeps the broadcast alive, through the
 * receiver's PendingResult, until the block ends.
 */
fun BroadcastReceiver.goAsync(block: suspend CoroutineScope.() -> Unit) {
    // Inside this extension the bare goAsync call resolves to the platform member, since members
    // win over extensions; the safe call below tolerates a null result.
    val pendingResult = goAsync()
    CoroutineScope(Dispatchers.Default).launch {
        try {
            block()
        } finally {
            // Runs even when block throws or is cancelled, so the broadcast is always finished.
            pendingResult?.finish()
        }
    }
}

/**
 * Stores in the widget store whether the widget behind [key] is placed, so that the app can tell.
 */
fun widgetEnable(context: Context, key: String, enabled: Boolean) {
    // apply writes the flag to disk asynchronously and returns at once.
    HomeWidgetPlugin.getData(context).edit().putBoolean(key, enabled).apply()
}

/**
 * True while one of the app's own processes has foreground importance.
 */
fun isForeground(context: Context): Boolean {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // runningAppProcesses can be null, hence orEmpty; a process named app.example:service is cut
    // at the colon to app.example before it is compared with the package name.
    return activityManager.runningAppProcesses.orEmpty().any {
        it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
            it.processName.substringBefore(':') == context.packageName
    }
}

/**
 * Asks the app for fresh data while it is in the background, by recording the request in the
 * widget store.
 */
fun updateInBackground(context: Context) {
    // commit writes synchronously, so the flag and timestamp are stored before onUpdate goes on to
    // update the widgets.
    HomeWidgetPlugin.getData(context).edit()
        .putBoolean(BaseAppWidget.keySendBroadcastFlag, true)
        .putLong(BaseAppWidget.keyLastSendTime, System.currentTimeMillis())
        .commit()
}
