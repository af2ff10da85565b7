/*
 * Checks that the package's launch intent names MainActivity and that the activity, built from
 * that intent and taken through setup, ends up resumed.
 */
package com.calnevo.ringconn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchIntentStartsMainActivity() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertTrue(Robolectric.buildActivity(MainActivity::class.java, launch).setup().get().isResumed)
    }
}
