package com.calnevo.remotewidget

import androidx.work.testing.WorkManagerTestInitHelper
import es.antonborri.home_widget.HomeWidgetPlugin
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SportIndicatorsWidgetTest {
    private val app = WidgetHost.app

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    private fun drawn(steps: Int): Int {
        HomeWidgetPlugin.getData(app).edit().putInt("liveSteps", steps).putInt("targetSteps", 8000)
            .putInt("liveCalorie", 300).putInt("targetCalorie", 500).commit()
        val id = WidgetHost.place(SportIndicatorsWidgetReceiver::class.java)
        WidgetHost.update(SportIndicatorsWidgetReceiver(), id)
        WidgetHost.awaitDrawn(id)
        return id
    }

    @Test
    fun showsStepsAndCaloriesAgainstTargetsOnSmallAndMediumSizes() {
        val id = drawn(4200)
        assertEquals(listOf("Steps", "4200", " /", "8000", "Calories(kcal)", "300", " /", "500"),
            WidgetHost.texts(WidgetHost.awaitDrawn(id)))
        assertEquals(listOf("Steps", "4200", "/8000", "Calories", "300", "kcal", "/500"),
            WidgetHost.texts(WidgetHost.viewAt(id, 276f, 200f)))
    }

    @Test
    fun zeroShowsDashes() {
        assertEquals(listOf("Steps", "--", " /", "8000", "Calories(kcal)", "300", " /", "500"),
            WidgetHost.texts(WidgetHost.awaitDrawn(drawn(0))))
    }
}
