/*
 * Turns seven stored integers into three vital-sign readings and a refresh time, then draws them
 * as a Glance home-screen widget. parseData reads SharedPreferences into a DataIndicatorEntry, and
 * the composable layouts take that entry as their data. Zero means "no data" everywhere: a zero
 * timestamp shows "--:--" and a zero reading shows "--". Every clickable area opens an activity
 * through getHomeIntent, passing a scene string and a size label. The medium layout shows latest
 * and day-average values in three tiles, while the small and oneHeightTwo layouts show only the
 * latest values.
 */
package com.calnevo.remotewidget

import android.content.Context
import android.content.SharedPreferences
import android.text.format.DateUtils
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.action.clickable
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.layout.wrapContentSize
import androidx.glance.text.Text

import com.calnevo.ringconn.R

class DataIndicatorsWidget : BaseAppWidget<DataIndicatorsWidget.DataIndicatorEntry>() {
    /**
     * Holds the latest and average value for heart rate, SpO2 and HRV, plus refreshTimestamp in
     * epoch seconds, since the layouts multiply it by 1000 before formatting.
     */
    data class DataIndicatorEntry(
        val lastlyHr: Int,
        val avgHr: Int,

        val lastlySpo: Int,
        val lAvgSpo: Int,

        val lastlyHrv: Int,
        val avgHrv: Int,

        val refreshTimestamp: Int
    ) : DataEntryInterface

    /**
     * Any missing key reads as 0, so a fresh install draws every placeholder rather than failing.
     */
    override fun parseData(homeData: SharedPreferences): DataIndicatorEntry {
        return DataIndicatorEntry(
            homeData.getInt("keyLastlyHr", 0),
            homeData.getInt("keyAvgHr", 0),

            homeData.getInt("keyLastlySpo", 0),
            homeData.getInt("keyLAvgSpo", 0),

            homeData.getInt("keyLastlyHrv", 0),
            homeData.getInt("keyAvgHrv", 0),

            homeData.getInt("keyRefreshTimestamp", 0),
        )
    }

    @Composable
    override fun MediumWidget(
        modifier: GlanceModifier,
        horizontalPadding: Dp,
        verticalPadding: Dp,
        data: DataIndicatorEntry,
        isLarge: Boolean,
        isWide: Boolean
    ) {
        val context = LocalContext.current

        // The 1000L makes the product a Long. For example, 1_700_000_000 seconds becomes
        // 1_700_000_000_000 ms, which would overflow as an Int multiplication. FORMAT_SHOW_TIME
        // prints only the clock time in the device locale.
        val refreshTimeStr = if (data.refreshTimestamp == 0) {
            "--:--"
        } else {
            DateUtils.formatDateTime(
                context, data.refreshTimestamp * 1000L,
                DateUtils.FORMAT_SHOW_TIME
            )
        }

        // End alignment pushes the refresh time to the right edge, and the row below stretches to
        // full width anyway.
        Column(modifier, horizontalAlignment = Alignment.End) {
            Text(refreshTimeStr, style = HomeStyle.mediumSubtitle)

            // The three tiles share the width equally through defaultWeight, separated by
            // horizontalPadding-wide spacers.
            Row(GlanceModifier.fillMaxWidth()) {
                DataItemLite(
                    GlanceModifier.defaultWeight(),
                    context,
                    R.drawable.icon_heart_rate, context.getString(R.string.keyHrTitle),
                    "vitalsignsshr",
                    data.lastlyHr, data.avgHr, context.getString(R.string.keyHrUnit),
                    isLarge
                )

                Spacer(GlanceModifier.size(horizontalPadding, verticalPadding))

                DataItemLite(
                    GlanceModifier.defaultWeight(),
                    context,
                    R.drawable.icon_spo, context.getString(R.string.keySpoTitle),
                    "vitalsignsspo",
                    data.lastlySpo, data.lAvgSpo, "%",
                    isLarge
                )

                Spacer(GlanceModifier.size(horizontalPadding, verticalPadding))

                DataItemLite(
                    GlanceModifier.defaultWeight(),
                    context,
                    R.drawable.icon_hrv, context.getString(R.string.keyHrvTitle),
                    "vitalsignshrv",
                    data.lastlyHrv, data.avgHrv, context.getString(R.string.keyHrvUnit),
                    isLarge
                )
            }
        }
    }

    /**
     * Draws one tile: an icon and title row, then the latest reading with its unit and a "lastly"
     * label, then the day average with its unit and label. The whole column is one click target,
     * opening the scene for this metric with the "medium" size label.
     */
    @Composable
    private fun DataItemLite(
        modifier: GlanceModifier,
        context: Context,
        drawableResource: Int,
        title: String,
        currentScene: String,
        lastlyValue: Int,
        avgValue: Int,
        unitStr: String,
        isLarge: Boolean
    ) {
        Column(modifier.clickable(actionStartActivity(getHomeIntent(currentScene, "medium")))) {
            Row {
                Image(ImageProvider(drawableResource), null)

                // Every gap inside an item uses the same rule: 4dp in the large sizes and 2dp
                // otherwise.
                Spacer(GlanceModifier.width(if (isLarge) 4.dp else 2.dp))

                Text(
                    title,
                    GlanceModifier.padding(top = 4.dp, bottom = 4.dp),
                    style = HomeStyle.middleDataName
                )
            }

            Spacer(GlanceModifier.height(12.dp))

            // This start inset follows the same 4dp/2dp rule as the gaps, so the numbers line up
            // with the spacing after the icon.
            Column(GlanceModifier.padding(start = if (isLarge) 4.dp else 2.dp)) {
                Row {
                    Text(getShowString(lastlyValue), style = HomeStyle.bigValueContent)

                    Spacer(GlanceModifier.width(if (isLarge) 4.dp else 2.dp))

                    Text(unitStr, style = HomeStyle.bigUnitContent)
                }

                Text(context.getString(R.string.keyLastly), style = HomeStyle.bigUnitContent)

                Spacer(GlanceModifier.height(12.dp))

                Row {
                    Text(getShowString(avgValue), style = HomeStyle.bigValueContent)

                    Spacer(GlanceModifier.width(if (isLarge) 4.dp else 2.dp))

                    Text(unitStr, style = HomeStyle.bigUnitContent)
                }

                Text(context.getString(R.string.keyDayAverage), style = HomeStyle.bigUnitContent)
            }
        }
    }

    /**
     * Lists only the latest readings, stacked vertically. Unlike the medium layout, all three rows
     * share one click target, so a tap anywhere opens the "vitalsignssmall" scene.
     */
    @Composable
    override fun SmallWidget(
        modifier: GlanceModifier,
        padding: Dp,
        isThin: Boolean,
        data: DataIndicatorEntry
    ) {
        val context = LocalContext.current

        // Only a padding of exactly 6dp is widened to 8dp vertically, and any other value is used
        // as given. For example, the 4dp passed by OtherSizeWidget keeps 4dp gaps.
        val verticalSpace = if (padding == 6.dp) 8.dp else padding

        Column(
            modifier.padding(padding, verticalSpace),
            horizontalAlignment = Alignment.End
        ) {
            val smallIntent = getHomeIntent("vitalsignssmall", "small")

            val refreshTimeStr = if (data.refreshTimestamp == 0) {
                "--:--"
            } else {
                DateUtils.formatDateTime(
                    context, data.refreshTimestamp * 1000L,
                    DateUtils.FORMAT_SHOW_TIME
                )
            }

            Text(refreshTimeStr, style = HomeStyle.smallTitle)

            Column(
                modifier = GlanceModifier.padding(horizontal = padding)
                    .clickable(actionStartActivity(smallIntent))
            ) {
                SmallLastItem(
                    R.drawable.icon_heart_rate, data.lastlyHr,
                    context.getString(R.string.keyHrUnit),
                    isThin
                )

                Spacer(GlanceModifier.height(verticalSpace))

                SmallLastItem(R.drawable.icon_spo, data.lastlySpo, "%", isThin)

                Spacer(GlanceModifier.height(verticalSpace))

                SmallLastItem(
                    R.drawable.icon_hrv, data.lastlyHrv,
                    context.getString(R.string.keyHrvUnit),
                    isThin
                )
            }
        }
    }

    /**
     * Draws one row of icon, value and unit. Thin mode tightens the gaps from 6dp to 4dp after the
     * icon and from 3dp to 2dp before the unit.
     */
    @Composable
    private fun SmallLastItem(
        drawableResource: Int,
        lastlyValue: Int, unitStr: String,
        isThin: Boolean
    ) {
        Row {
            Image(ImageProvider(drawableResource), null)

            Spacer(GlanceModifier.width(if (isThin) 4.dp else 6.dp))

            Text(getShowString(lastlyValue), style = HomeStyle.bigValueContent)

            Spacer(GlanceModifier.width(if (isThin) 2.dp else 3.dp))

            Text(unitStr, style = HomeStyle.smallValueUnitForIndaicators)
        }
    }

    @Composable
    override fun OtherSizeWidget(size: DpSize, data: DataIndicatorEntry) {
        // The oneHeightTwo size reuses the small layout with 4dp padding and the thin spacing,
        // inside its own rounded background. Other sizes fall back to the base handling.
        if (oneHeightTwo == size) {
            // The same base modifier is passed twice: once plain, and once with 12dp corners, the
            // widget-background marker and the primary container color. The lambda's modifier then
            // becomes the small layout's outer modifier.
            val container = GlanceModifier.wrapContentSize().padding(6.dp)

            SafeContainer(
                container,
                container.cornerRadius(12.dp).appWidgetBackground()
                    .background(GlanceColorScheme.primaryContainer)
            ) {
                SmallWidget(it, 4.dp, true, data)
            }
        } else {
            super.OtherSizeWidget(size, data)
        }
    }

    /**
     * Responsive mode composes the content once for each listed size, and the launcher shows the
     * closest fit. A size left out of this set never reaches OtherSizeWidget's oneHeightTwo branch
     * or the small and medium layouts.
     */
    override val sizeMode: SizeMode = SizeMode.Responsive(
        setOf(
            oneHeightTwo, thinMode,
            smallMode, mediumModeSmall, mediumMode,
            largeModeSmall, largeMode
        )
    )

    /**
     * A stored reading of exactly 0 is indistinguishable from a missing one and shows as "--".
     * Every other value, including a negative one, is printed in plain decimal.
     */
    private fun getShowString(value: Int): String {
        return if (value == 0) {
            "--"
        } else {
            value.toString()
        }
    }
}
