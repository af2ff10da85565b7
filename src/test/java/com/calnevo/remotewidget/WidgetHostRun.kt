/*
 * Runs in a fixed order: the app's launch activity first, then the data file into the store, then
 * WorkManager through androidx.startup, and only then enable and show for each receiver in turn.
 * For each responsive size of a receiver's Glance widget, it redraws the last RemoteViews at that
 * size, prints the texts joined by |, and taps every clickable tile.
 */
package com.calnevo.remotewidget

import android.view.View
import android.view.ViewGroup
import androidx.glance.appwidget.SizeMode
import androidx.startup.AppInitializer
import androidx.work.WorkManagerInitializer
import com.calnevo.ringconn.MainActivity
import es.antonborri.home_widget.HomeWidgetPlugin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Properties

/**
 * The start: the host's part under Robolectric. Starts the app from its launch intent, puts the
 * widget data file (-Dwidget.data=FILE) into the widget store as the app's Flutter side does,
 * places one widget for each receiver and prints what each shows and what a tap on each tile
 * starts. Not a test: run it by name (see README).
 */
@RunWith(RobolectricTestRunner::class)
class WidgetHostRun {
    @Test
    fun run() {
        val app = WidgetHost.app
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        println("${launch.component!!.shortClassName} resumed: ${activity.isResumed}")

        val data = Properties().apply { File(System.getProperty("widget.data")).reader().use { load(it) } }
        val store = HomeWidgetPlugin.getData(app).edit()
        for (key in data.stringPropertyNames()) {
            // Values are typed by their text: true or false become Booleans, numbers that fit an
            // Int become Ints, and the rest, such as 3000000000 or 4.5, stay Strings.
            val value = data.getProperty(key).trim()
            when {
                value == "true" || value == "false" -> store.putBoolean(key, value.toBoolean())
                value.toIntOrNull() != null -> store.putInt(key, value.toInt())
                else -> store.putString(key, value)
            }
        }
        // commit writes synchronously, so the data is in the store before any widget is drawn.
        store.commit()

        AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java)
        val receivers = listOf(
            HomeAppWidgetReceiver(), MediumHomeAppWidgetReceiver(), DataIndicatorsWidgetReceiver(),
            DataIndicatorsLargeWidgetReceiver(), SportIndicatorsWidgetReceiver(), SportIndicatorsLargeWidgetReceiver()
        )
        for (receiver in receivers) {
            WidgetHost.enable(receiver)
            val id = WidgetHost.show(receiver)
            println("\n${receiver.javaClass.simpleName} (widget $id)")
            // The cast expects SizeMode.Responsive; any other size mode throws ClassCastException.
            for (size in (receiver.glanceAppWidget.sizeMode as SizeMode.Responsive).sizes) {
                val view = WidgetHost.viewAt(id, size.width.value, size.height.value)
                println("  ${size.width.value.toInt()}x${size.height.value.toInt()} dp: " + WidgetHost.texts(view).joinToString(" | "))
                for (tile in clickable(view)) {
                    tile.performClick()
                    // Null when the tap started nothing, and then printed as null.
                    val started = shadowOf(app).nextStartedActivity
                    println("    tap ${WidgetHost.texts(tile).joinToString(" ")} -> ${started?.component?.shortClassName} ${started?.action} ${started?.dataString}")
                }
            }
        }
    }

    private fun clickable(view: View): List<View> = when {
        // A clickable view ends the search, so clickable views inside it are not listed
        // separately.
        view.hasOnClickListeners() -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { clickable(view.getChildAt(it)) }
        else -> emptyList()
    }
}
