/*
 * Shared composable lambdas for the sport indicators widget, each kept as a val so it is built
 * once and reused; two draw a fixed drawable icon and the other eight draw nothing.
 */
package com.calnevo.remotewidget

import androidx.compose.runtime.Composable
import androidx.glance.Image
import androidx.glance.ImageProvider
import com.calnevo.ringconn.R

object ComposableSingletons {
    object SportIndicatorsWidgetSingletons {
        internal val lambda1251294008: @Composable () -> Unit = {}
        internal val lambda1288266097: @Composable () -> Unit = {}
        /**
         * The null content description leaves the step icon without an accessibility label, and
         * the calorie icon below does the same.
         */
        internal val stepIcon: @Composable () -> Unit =
            { Image(ImageProvider(R.drawable.icon_little_step), null) }
        internal val lambda1488682257: @Composable () -> Unit = {}
        internal val lambda1590504314: @Composable () -> Unit = {}
        internal val calorieIcon: @Composable () -> Unit =
            { Image(ImageProvider(R.drawable.icon_little_calorie), null) }
        internal val lambda1072382209: @Composable () -> Unit = {}
        internal val lambda1953280200: @Composable () -> Unit = {}
        internal val lambda164230102: @Composable () -> Unit = {}
        internal val lambda356044961: @Composable () -> Unit = {}
    }
}
