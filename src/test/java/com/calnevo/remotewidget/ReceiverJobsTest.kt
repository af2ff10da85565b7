/*
 * Checks what the widget receivers do beyond drawing. The tests cover the enable and disable flags
 * in the home widget store and the request for fresh data that an update makes when the app is in
 * the background. They also cover a redraw after a resize and the end of a widget's Glance work on
 * delete. Each broadcast goes through WidgetHost.deliver, which waits until the receiver's async
 * work ends.
 */
package com.calnevo.remotewidget

import android.app.ActivityManager
import android.appwidget.AppWidgetManager
import android.os.Build
import android.os.Bundle
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import es.antonborri.home_widget.HomeWidgetPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ReceiverJobsTest {
    private val app = WidgetHost.app
    private val store get() = HomeWidgetPlugin.getData(app)

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    @Test
    fun enablingAndDisablingStoresEachReceiversOwnFlag() {
        WidgetHost.enable(SportIndicatorsWidgetReceiver())
        WidgetHost.enable(MediumHomeAppWidgetReceiver())
        // Defaults of false here and of true in the disable checks make each assert prove a stored
        // value rather than an absent key.
        assertTrue(store.getBoolean("SportIndicatorsWidgetEnabled", false))
        assertTrue(store.getBoolean("MediumWidgetEnabled", false))
        WidgetHost.disable(SportIndicatorsWidgetReceiver())
        assertFalse(store.getBoolean("SportIndicatorsWidgetEnabled", true))
        // Disabling one receiver leaves the other receiver's flag set.
        assertTrue(store.getBoolean("MediumWidgetEnabled", false))
        WidgetHost.disable(MediumHomeAppWidgetReceiver())
        assertFalse(store.getBoolean("MediumWidgetEnabled", true))
    }

    private fun setImportance(importance: Int) {
        // Robolectric's ActivityManager then reports a single running process, the app's own, with
        // this importance.
        val process = ActivityManager.RunningAppProcessInfo(app.packageName, 1, arrayOf(app.packageName))
        process.importance = importance
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
    }

    @Test
    fun updateInTheBackgroundAsksTheAppForFreshData() {
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED)
        val before = System.currentTimeMillis()
        val id = WidgetHost.place(HomeAppWidgetReceiver::class.java)
        WidgetHost.update(HomeAppWidgetReceiver(), id)
        assertTrue(store.getBoolean("sendBroadcastFlag", false))
        // The send time must lie between the moments before and after the update.
        assertTrue(store.getLong("lastSendTime", 0) in before..System.currentTimeMillis())
        WidgetHost.awaitDrawn(id)
    }

    @Test
    fun updateInTheForegroundRecordsNothing() {
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
        val id = WidgetHost.place(HomeAppWidgetReceiver::class.java)
        WidgetHost.update(HomeAppWidgetReceiver(), id)
        WidgetHost.awaitDrawn(id)
        // contains checks that neither key was written at all, not just that it is false or 0.
        assertFalse(store.contains("sendBroadcastFlag") || store.contains("lastSendTime"))
    }

    @Test
    fun resizeReachesGlanceAndDrawsTheWidget() {
        store.edit().putInt("liveSteps", 4200).putInt("targetSteps", 8000).commit()
        val id = WidgetHost.place(SportIndicatorsLargeWidgetReceiver::class.java)
        // Glance re-lays out on resize up to Android 12 (API 31); later hosts hold every size.
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static field, so it is set through reflection and put back in finally for
        // the tests that run after.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S)
        try {
            // Only the minimum width is given; 276 is the medium width that the other tests use.
            val options = Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 276) }
            WidgetHost.resize(SportIndicatorsLargeWidgetReceiver(), id, options)
            assertEquals("4200", WidgetHost.texts(WidgetHost.awaitDrawn(id))[1])
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun deleteClosesTheWidgetsGlanceSession() {
        val id = WidgetHost.show(DataIndicatorsLargeWidgetReceiver())
        // single() requires exactly one work under the unique name appWidget-<id>; the lambda
        // reads its state afresh on each call.
        val closed = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("appWidget-$id").get().single().state.isFinished }
        assertFalse(closed())
        WidgetHost.delete(DataIndicatorsLargeWidgetReceiver(), id)
        WidgetHost.waitFor(closed)
    }
}
