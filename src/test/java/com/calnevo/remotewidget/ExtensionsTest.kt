/*
 * Checks the size and image helpers. imgName turns a number into an image name: 7 and 10 give
 * ring_2, 11 gives ring_3, and intervals = 3 moves 10 to ring_4. Dp values 1 apart are near, but
 * values 1.5 apart are not. A size equal on both sides counts as both smaller and larger.
 */
package com.calnevo.remotewidget

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ExtensionsTest {
    @Test
    fun imageNamesSizesAndNearness() {
        assertEquals("ring_0", 0.imgName("ring_"))
        assertEquals("ring_2", 7.imgName("ring_"))
        assertEquals("ring_2", 10.imgName("ring_"))
        assertEquals("ring_3", 11.imgName("ring_"))
        assertEquals("ring_4", 10.imgName("ring_", intervals = 3))

        assertTrue(10.dp.isNear(11.dp))
        assertFalse(10.dp.isNear(11.5.dp))

        val size = DpSize(130.dp, 65.dp)
        assertTrue(size.isSmallerThan(size) && size.isLargerThan(size))
        val crossed = DpSize(140.dp, 60.dp)
        assertFalse(crossed.isSmallerThan(size) || crossed.isLargerThan(size))
        assertTrue(DpSize(120.dp, 60.dp).isSmallerThan(size))
        assertTrue(DpSize(140.dp, 70.dp).isLargerThan(size))
    }
}
