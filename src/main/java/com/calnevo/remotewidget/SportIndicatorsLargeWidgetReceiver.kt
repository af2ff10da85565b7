/*
 * Large variant hosting SportIndicatorsWidget; on enable and disable it gives widgetEnable its own
 * key with true or false before the base handler runs, so it is tracked apart from the regular
 * size.
 */
package com.calnevo.remotewidget

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget

class SportIndicatorsLargeWidgetReceiver : BaseAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = SportIndicatorsWidget()

    override fun onEnabled(context: Context) {
        widgetEnable(context, "SportIndicatorsLargeWidgetEnabled", true)
        super.onEnabled(context)
    }

    override fun onDisabled(context: Context) {
        widgetEnable(context, "SportIndicatorsLargeWidgetEnabled", false)
        super.onDisabled(context)
    }
}
