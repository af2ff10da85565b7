/*
 * Checks the home widget's scores, battery, tap target and images. Each test fills the home widget
 * store and has WidgetHost place and draw the widget. It then reads the smallest layout through
 * awaitDrawn and the medium one at 276x200 dp. The small layout puts each value before its label,
 * and the medium one puts the label first. An absent or disconnected value shows --.
 */
package com.calnevo.remotewidget

import android.content.ComponentName
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.calnevo.ringconn.MainActivity
import com.calnevo.ringconn.R
import es.antonborri.home_widget.HomeWidgetPlugin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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
        // Returns the placed widget's id once its first drawing has text.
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
        // The battery is the last text in the medium layout.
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
        // A tap must start MainActivity with the home widget launch action and the sleep route for
        // the small size.
        assertEquals(ComponentName(app, MainActivity::class.java), intent.component)
        assertEquals("es.antonborri.home_widget.action.LAUNCH", intent.action)
        assertEquals("ringWidget://sleep?size=small&homeWidget=true", intent.dataString)
    }

    @Test
    fun glanceIdIsTheFirstPlacedHomeWidget() = runBlocking {
        // Before any widget is placed there is no GlanceId; after one is placed, the GlanceId maps
        // back to that widget's id.
        assertNull(app.getGlanceId())
        val id = drawn()
        assertEquals(id, GlanceAppWidgetManager(app).getAppWidgetId(app.getGlanceId()!!))
    }

    @Test
    fun mediumTilesPickRingChargeAndBluetoothOffImages() {
        // Sleep 42 with charging at 55 must pick sleep_09 and charge_06; stress, left unstored,
        // picks stress_00.
        HomeWidgetPlugin.getData(app).edit().putInt("sleepScore", 42).putInt("electric", 55)
            .putBoolean("isCharge", true).putBoolean("isConnected", true).commit()
        val id = WidgetHost.show(HomeAppWidgetReceiver())
        val images = images(WidgetHost.viewAt(id, 276f, 200f))
        assertTrue(images.containsAll(listOf(R.drawable.sleep_09, R.mipmap.stress_00, R.drawable.charge_06)))
        // Once disconnected, the Bluetooth-off image replaces the charging one.
        HomeWidgetPlugin.getData(app).edit().putBoolean("isConnected", false).commit()
        val unplugged = images(WidgetHost.viewAt(WidgetHost.show(HomeAppWidgetReceiver()), 276f, 200f))
        assertTrue(R.drawable.icon_bluetooth_off in unplugged && R.drawable.charge_06 !in unplugged)
    }

    /**
     * Collects, depth first, the resource id that each ImageView's drawable was made from, as
     * Robolectric's shadow records it; views without a drawable add nothing.
     */
    private fun images(view: View): List<Int> = when (view) {
        is ImageView -> listOfNotNull(view.drawable?.let { shadowOf(it).createdFromResId })
        is ViewGroup -> (0 until view.childCount).flatMap { images(view.getChildAt(it)) }
        else -> emptyList()
    }
}
