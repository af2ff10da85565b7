/*
 * Plays the launcher's part in tests. place registers a provider with Robolectric's
 * AppWidgetManager and binds a fresh id, and deliver runs a broadcast through a receiver and
 * blocks until its goAsync work is done. show chains place, update and awaitDrawn. awaitDrawn and
 * viewAt then read the drawn views, texts lists their text, and tap clicks a tile. waitFor is the
 * one polling loop, shared by all the waits.
 */
package com.calnevo.remotewidget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult
import java.time.Duration

/**
 * The launcher's part under Robolectric: places widgets, delivers the host's broadcasts to a
 * receiver with the PendingResult that the system gives, and reads what the widgets draw.
 */
object WidgetHost {
    val app: Application get() = RuntimeEnvironment.getApplication()
    private val manager get() = AppWidgetManager.getInstance(app)
    /**
     * Ids start at 1 and only go up, so no two placed widgets share one.
     */
    private var nextId = 1

    fun place(receiver: Class<out BroadcastReceiver>): Int {
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(app, receiver) }
        shadowOf(manager).addInstalledProvider(info)
        // The id is bound before nextId moves on, and that same id is returned.
        return nextId++.also { shadowOf(manager).addBoundWidget(it, info) }
    }

    /** Delivers [intent] to [receiver] and returns once its goAsync work has finished. */
    fun deliver(receiver: BroadcastReceiver, intent: Intent) {
        val result = BroadcastReceiver.PendingResult(
            0, null, null, BroadcastReceiver.PendingResult.TYPE_COMPONENT, false, false, null, 0, 0
        )
        // Set before onReceive, since goAsync inside onReceive takes this result.
        receiver.setPendingResult(result)
        receiver.onReceive(app, intent)
        // As the system does, finish the result when goAsync did not take it.
        receiver.pendingResult?.finish()
        // Robolectric's shadow completes this future when the result is finished, whether by the
        // receiver's async work or by the line above.
        val finished = Shadow.extract<ShadowBroadcastPendingResult>(result).future
        waitFor { finished.isDone }
    }

    fun enable(receiver: BroadcastReceiver) =
        deliver(receiver, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))

    fun disable(receiver: BroadcastReceiver) =
        deliver(receiver, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))

    fun update(receiver: BroadcastReceiver, id: Int) = deliver(
        receiver, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
    )

    fun resize(receiver: BroadcastReceiver, id: Int, options: Bundle) = deliver(
        receiver, Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options)
    )

    fun delete(receiver: BroadcastReceiver, id: Int) = deliver(
        receiver, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
    )

    /** Places a widget for [receiver], updates it and returns its id once it is drawn. */
    fun show(receiver: BroadcastReceiver): Int {
        val id = place(receiver.javaClass)
        update(receiver, id)
        awaitDrawn(id)
        return id
    }

    /** The widget as the host shows it at its smallest size, once Glance has drawn it. */
    fun awaitDrawn(id: Int): View {
        // A view can exist before Glance fills it, so the wait holds out for at least one text.
        waitFor { shadowOf(manager).getViewFor(id)?.let { texts(it).isNotEmpty() } == true }
        return shadowOf(manager).getViewFor(id)
    }

    /** The widget's last RemoteViews applied at [width] x [height] dp. */
    fun viewAt(id: Int, width: Float, height: Float): View {
        // Reads the shadow's private widgetInfos map and the entry's lastRemoteViews by
        // reflection.
        val infos = shadowOf(manager).javaClass.getDeclaredField("widgetInfos")
            .apply { isAccessible = true }.get(shadowOf(manager)) as Map<*, *>
        val info = infos[id]!!
        val views = info.javaClass.getDeclaredField("lastRemoteViews")
            .apply { isAccessible = true }.get(info) as RemoteViews
        // Passing the size makes RemoteViews pick the layout it holds for that size; a new
        // FrameLayout serves as the parent.
        return views.apply(app, FrameLayout(app), null, SizeF(width, height))
    }

    /**
     * Depth first, so the texts come in layout order.
     */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps the tile that holds [text] and returns the intent that the tap started. */
    fun tap(view: View, text: String): Intent? {
        var target: View? = find(view, text)
        // Climbs from the text to the nearest ancestor with a click listener; when none has one,
        // target is null and the !! below throws.
        while (target != null && !target.hasOnClickListeners()) target = target.parent as? View
        target!!.performClick()
        // Idling the main looper lets the click start its activity before the activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedActivity
    }

    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    fun waitFor(done: () -> Boolean) {
        repeat(300) {
            if (done()) return
            // Each round advances the main looper by 100 ms and sleeps 20 ms of real time for
            // background threads. Up to 300 rounds give about 30 s of looper time before check
            // throws "timed out".
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        check(done()) { "timed out" }
    }
}
