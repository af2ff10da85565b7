/*
 * Feeds MonitorInfoUtils.getTotalMemory a chosen PSS through a Robolectric shadow of
 * Debug.getMemoryInfo and checks the megabytes it returns. 204800 kB gives 200 and 2047 kB gives
 * 1, so a partial megabyte is dropped. When the shadow throws, getTotalMemory returns 0.
 */
package com.example.js_flutter_monitor;

import static org.junit.Assert.assertEquals;

import android.os.Debug;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MonitorInfoUtilsTest.ShadowPss.class)
public class MonitorInfoUtilsTest {
    /** Debug as the device gives it: a PSS figure in kB, or a failure to read one. */
    @Implements(Debug.class)
    public static class ShadowPss {
        /**
         * Static and shared by every call, so each test sets it first; null makes getMemoryInfo
         * throw.
         */
        static Integer pssKb;

        @Implementation
        protected static void getMemoryInfo(Debug.MemoryInfo info) {
            if (pssKb == null) throw new IllegalStateException("no memory info");
            // Only otherPss is set.
            info.otherPss = pssKb;
        }
    }

    @Test
    public void totalPssInMegabytes() {
        ShadowPss.pssKb = 204800;
        assertEquals(200, MonitorInfoUtils.getTotalMemory());
        ShadowPss.pssKb = 2047;
        assertEquals(1, MonitorInfoUtils.getTotalMemory());
    }

    @Test
    public void zeroWhenReadingFails() {
        ShadowPss.pssKb = null;
        assertEquals(0, MonitorInfoUtils.getTotalMemory());
    }
}
