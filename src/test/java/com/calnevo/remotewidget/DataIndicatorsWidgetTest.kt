/*
 * Checks the data indicators widget as a launcher would show it. Each test writes heart rate, SpO2
 * and HRV readings plus a refresh time into the home widget store, lets WidgetHost place and draw
 * the widget, then reads its texts in order at 276x200 dp and at 130x65 dp. setUp must start the
 * test WorkManager before any widget is drawn.
 */
package com.calnevo.remotewidget

import android.text.format.DateUtils
import androidx.work.testing.WorkManagerTestInitHelper
import es.antonborri.home_widget.HomeWidgetPlugin
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataIndicatorsWidgetTest {
    private val app = WidgetHost.app
    private val refreshed = 1_700_000_000
    /**
     * Seconds times 1000L, as a Long: 1_700_000_000 × 1000 would overflow an Int. The time is
     * formatted on each read with the app's locale settings.
     */
    private val time get() = DateUtils.formatDateTime(app, refreshed * 1000L, DateUtils.FORMAT_SHOW_TIME)

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    private fun drawn(store: Boolean = true): Int {
        if (store) {
            HomeWidgetPlugin.getData(app).edit().putInt("keyLastlyHr", 72).putInt("keyAvgHr", 65)
                .putInt("keyLastlySpo", 98).putInt("keyLAvgSpo", 97).putInt("keyLastlyHrv", 45)
                .putInt("keyAvgHrv", 50).putInt("keyRefreshTimestamp", refreshed).commit()
        }
        return WidgetHost.show(DataIndicatorsWidgetReceiver())
    }

    @Test
    fun showsLatestAndDayAverageWithUnitsAndRefreshTime() {
        assertEquals(listOf(time,
            "Heart rate", "72", "bpm", "Latest", "65", "bpm", "Day average",
            "SpO2", "98", "%", "Latest", "97", "%", "Day average",
            "HRV", "45", "ms", "Latest", "50", "ms", "Day average"),
            WidgetHost.texts(WidgetHost.viewAt(drawn(), 276f, 200f)))
    }

    @Test
    fun zeroShowsDashesAndNoRefreshTimeShowsEmptyClock() {
        val texts = WidgetHost.texts(WidgetHost.viewAt(drawn(store = false), 276f, 200f))
        assertEquals("--:--", texts[0])
        // With nothing stored, the clock reads --:-- and each of the six values reads --.
        assertEquals(6, texts.count { it == "--" })
    }

    @Test
    fun oneByTwoSizeDrawsTheSmallLayout() {
        assertEquals(listOf(time, "72", "bpm", "98", "%", "45", "ms"),
            WidgetHost.texts(WidgetHost.viewAt(drawn(), 130f, 65f)))
    }

    @Test
    fun tappingAnItemOpensThatItem() {
        val id = drawn()
        // Each title maps to the route its tap must open.
        for ((title, item) in listOf("Heart rate" to "vitalsignsshr", "SpO2" to "vitalsignsspo", "HRV" to "vitalsignshrv")) {
            val intent = WidgetHost.tap(WidgetHost.viewAt(id, 276f, 200f), title)!!
            assertEquals("es.antonborri.home_widget.action.LAUNCH", intent.action)
            assertEquals("ringWidget://$item?size=medium&homeWidget=true", intent.dataString)
        }
    }
}
