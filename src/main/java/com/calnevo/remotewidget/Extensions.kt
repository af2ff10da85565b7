/*
 * Top-level helpers for the widgets: finding a placed HomeAppWidget's id, turning counts into
 * display text or drawable names, comparing sizes and picking corner radii by platform version.
 */
package com.calnevo.remotewidget

import android.content.Context
import android.os.Build
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.cornerRadius

/**
 * Asks GlanceAppWidgetManager for every placed HomeAppWidget and returns the first id, or null
 * when none is placed.
 */
suspend fun Context.getGlanceId(): GlanceId? {
    val glanceAppWidgetManager = GlanceAppWidgetManager(this)
    val glanceIds = glanceAppWidgetManager.getGlanceIds(HomeAppWidget::class.java)
    return glanceIds.firstOrNull()
}

fun Int.convertString(): String {
    return if (this == 0) "--" else "$this"
}

fun Int.imgName(prefix: String, intervals: Int = 5): String {
    // Divides rounding up, so 12 with intervals 5 gives 2 plus 1 for the remainder, i.e. prefix +
    // "3", while 10 gives prefix + "2".
    return if (this == 0) prefix + "0"
    else "$prefix${(this / intervals) + if ((this % intervals) > 0) 1 else 0}"
}

fun Dp.isNear(other: Dp):Boolean{
    return kotlin.math.abs(this.value-other.value)<=1f
}

fun DpSize.isSmallerThan(other:DpSize):Boolean{
    // A size wider but shorter than other counts as neither smaller nor larger.
    return width<=other.width&&height<=other.height
}

fun DpSize.isLargerThan(other:DpSize):Boolean{
    return width>=other.width&&height>=other.height
}

fun GlanceModifier.appWidgetBackgroundCornerRadius():GlanceModifier{
    // On API 31 and up the radii come from system dimens; earlier versions fall back to fixed 16dp
    // and 8dp.
    return if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
        cornerRadius(android.R.dimen.system_app_widget_background_radius)
    }else cornerRadius(16.dp)
}

fun GlanceModifier.appWidgetInnerCornerRadius():GlanceModifier{
    return if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
        cornerRadius(android.R.dimen.system_app_widget_inner_radius)
    }else cornerRadius(8.dp)
}
