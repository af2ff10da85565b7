/*
 * Hosts the same HomeAppWidget as the small receiver but records enable and disable under
 * MediumWidgetEnabled via widgetEnable, before the base handler, so both sizes are tracked apart.
 */
package com.calnevo.remotewidget

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget

class MediumHomeAppWidgetReceiver : BaseAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = HomeAppWidget()

    override fun onEnabled(context: Context) {
        widgetEnable(context,"MediumWidgetEnabled",true)
        super.onEnabled(context)
    }

    override fun onDisabled(context: Context) {
        widgetEnable(context,"MediumWidgetEnabled",false)
        super.onDisabled(context)
    }
}
