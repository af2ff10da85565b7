/*
 * Open receiver hosting HomeAppWidget under the SmallWidgetEnabled key; on enable and disable it
 * hands that key and true or false to widgetEnable before the base handler runs.
 */
package com.calnevo.remotewidget

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget

open class HomeAppWidgetReceiver : BaseAppWidgetReceiver() {

    override val glanceAppWidget: GlanceAppWidget = HomeAppWidget()

    override fun onEnabled(context: Context) {
        widgetEnable(context,"SmallWidgetEnabled",true)
        super.onEnabled(context)
    }

    override fun onDisabled(context: Context) {
        widgetEnable(context,"SmallWidgetEnabled",false)
        super.onDisabled(context)
    }

}
