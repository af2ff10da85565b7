package com.calnevo.remotewidget

import android.content.ComponentName
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.calnevo.ringconn.MainActivity
import es.antonborri.home_widget.HomeWidgetPlugin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeAppWidgetTest {
    private val app = WidgetHost.app

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    private fun drawn(connected: Boolean = true, scores: Boolean = true): Int {
        if (scores) {
            HomeWidgetPlugin.getData(app).edit().putInt("sleepScore", 80).putInt("activityScore", 55)
                .putInt("stressScore", 30).putInt("electric", 90).putBoolean("isConnected", connected).commit()
        }
        return WidgetHost.show(HomeAppWidgetReceiver())
    }

    @Test
    fun showsScoresAndBatteryOnSmallAndMediumSizes() {
        val id = drawn()
        assertEquals(listOf("80", "Sleep", "30", "Stress", "55", "Activity", "90%", "Battery"),
            WidgetHost.texts(WidgetHost.awaitDrawn(id)))
        assertEquals(listOf("Sleep", "80", "Stress", "30", "Activity", "55", "Battery", "90%"),
            WidgetHost.texts(WidgetHost.viewAt(id, 276f, 200f)))
    }

    @Test
    fun notConnectedShowsDashesForTheBattery() {
        val id = drawn(connected = false)
        assertEquals(listOf("80", "Sleep", "30", "Stress", "55", "Activity", "--", "Battery"),
            WidgetHost.texts(WidgetHost.awaitDrawn(id)))
        assertEquals("--", WidgetHost.texts(WidgetHost.viewAt(id, 276f, 200f)).last())
    }

    @Test
    fun emptyStoreShowsDashesForEveryScore() {
        val id = drawn(scores = false)
        assertEquals(listOf("--", "Sleep", "--", "Stress", "--", "Activity", "--", "Battery"),
            WidgetHost.texts(WidgetHost.awaitDrawn(id)))
    }

    @Test
    fun tappingTheSleepTileOpensSleep() {
        val intent = WidgetHost.tap(WidgetHost.awaitDrawn(drawn()), "Sleep")!!
        assertEquals(ComponentName(app, MainActivity::class.java), intent.component)
        assertEquals("es.antonborri.home_widget.action.LAUNCH", intent.action)
        assertEquals("ringWidget://sleep?size=small&homeWidget=true", intent.dataString)
    }

    @Test
    fun glanceIdIsTheFirstPlacedHomeWidget() = runBlocking {
        assertNull(app.getGlanceId())
        val id = drawn()
        assertEquals(id, GlanceAppWidgetManager(app).getAppWidgetId(app.getGlanceId()!!))
    }
}
