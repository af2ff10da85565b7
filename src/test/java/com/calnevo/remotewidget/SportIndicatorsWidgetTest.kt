/*
 * Checks the sports widget: steps and calories against their targets at the smallest size and at
 * 276x200 dp, dashes for zero steps, and the widths of its progress bars.
 */
package com.calnevo.remotewidget

import android.view.View
import android.view.ViewGroup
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
        return WidgetHost.show(SportIndicatorsWidgetReceiver())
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
        // Only the steps value turns into --; the targets and the calories still show.
        assertEquals(listOf("Steps", "--", " /", "8000", "Calories(kcal)", "300", " /", "500"),
            WidgetHost.texts(WidgetHost.awaitDrawn(drawn(0))))
    }

    @Test
    fun progressBarsFillByTheRatioAndStopAtFull() {
        val id = drawn(16000)
        // 16000 of 8000 steps fills the whole 122 track. 300 of 500 kcal gives 0.6 × 122 = 73.2,
        // shown as 73, and at the medium size 0.6 × 108 = 64.8, shown as 65.
        assertEquals(listOf(122 to 122, 122 to 73), bars(WidgetHost.awaitDrawn(id)))
        assertEquals(listOf(108 to 108, 108 to 65), bars(WidgetHost.viewAt(id, 276f, 200f)))
    }

    /** Track and fill widths of each progress bar: the groups whose children all have a fixed width. */
    private fun bars(view: View): List<Pair<Int, Int>> = when {
        view !is ViewGroup -> emptyList()
        // MATCH_PARENT and WRAP_CONTENT are negative, so only children with a fixed width pass;
        // the first child is read as the track and the second as the fill.
        view.childCount >= 2 && (0 until view.childCount).all { view.getChildAt(it).layoutParams.width > 0 } ->
            listOf(view.getChildAt(0).layoutParams.width to view.getChildAt(1).layoutParams.width)
        else -> (0 until view.childCount).flatMap { bars(view.getChildAt(it)) }
    }
}
