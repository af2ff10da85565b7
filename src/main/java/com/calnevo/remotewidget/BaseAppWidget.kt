/*
 * Builds home-screen widgets with Glance from data that HomeWidgetPlugin stores in
 * SharedPreferences, and leaves the parsing and the real layouts to subclasses. In provideGlance
 * the preferences are read and, inside GlanceTheme, handed to parseData; the resulting T goes to
 * HomeContent. HomeContent compares the current responsive size with the declared breakpoints and
 * calls SmallWidget, MediumWidget or OtherSizeWidget. Each of these wraps its content in
 * SafeContainer, which chooses a modifier based on the API level. The companion keys, HomeStyle
 * and GlanceColorScheme are shared constants for subclasses, and getHomeIntent builds the tap
 * intent that opens MainActivity.
 */
package com.calnevo.remotewidget

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.widget.RemoteViews
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.background
import androidx.glance.appwidget.AndroidRemoteViews
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.color.ColorProvider
import androidx.glance.layout.Box
import androidx.glance.layout.padding
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.wrapContentSize
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import com.calnevo.ringconn.MainActivity
import com.calnevo.ringconn.R
import es.antonborri.home_widget.HomeWidgetPlugin

/**
 * T is bound only to the empty DataEntryInterface, so a subclass picks its own data shape and
 * supplies it through parseData.
 */
abstract class BaseAppWidget<T: BaseAppWidget.DataEntryInterface>: GlanceAppWidget(){

    companion object{
        //共同排序
        const val keyActivityScore = "activityScore"
        /**
         * Some constant names differ from their stored strings (keyActivityScore holds
         * "activityScore", keyAvgHrv holds "keyAvgHrv"), so code that writes these entries must
         * use the string values and not the constant names.
         */
        const val keySleepScore = "sleepScore"
        const val keyStressScore = "stressScore"

        const val keyAvgHrv = "keyAvgHrv"
        const val keyLastlyHrv = "keyLastlyHrv"

        const val keyAvgHr = "keyAvgHr"
        const val keyLastlyHr = "keyLastlyHr"

        const val keyLAvgSpo = "keyLAvgSpo"
        const val keyLastlySpo = "keyLastlySpo"

        const val keyLiveSteps = "liveSteps"
        const val keyLiveCalorie = "liveCalorie"
        const val keyTargetSteps = "targetSteps"
        const val keyTargetCalorie = "targetCalorie"

        const val keyElectric = "electric"
        const val keyCharge = "isCharge"
        const val keyConnected = "isConnected"
        const val keyLastSendTime = "lastSendTime"
        const val keySendBroadcastFlag = "sendBroadcastFlag"
        const val keyRefreshTimestamp = "keyRefreshTimestamp"
        const val keyWidgetDebugRun = "widgetDebugRun"


        val oneHeightTwo = DpSize(130.dp, 65.dp)
        /**
         * These breakpoints are compared by exact equality in HomeContent. That works because, in
         * responsive mode, Glance renders once for each size in the set and LocalSize.current is
         * exactly that size.
         */
        val thinMode = DpSize(130.dp,130.dp)
        val smallMode = DpSize(203.dp, 130.dp)
        val mediumModeSmall = DpSize(276.dp, 170.dp)
        val mediumMode = DpSize(276.dp, 200.dp)
        val largeModeSmall = DpSize(349.dp, 170.dp)
        val largeMode = DpSize(349.dp, 200.dp)


        //以下为不同页面Widget开启

        const val smallWidgetEnabled = "SmallWidgetEnabled"
        /**
         * String flags for enabling the individual widget pages.
         */
        const val mediumWidgetEnabled = "MediumWidgetEnabled"
        const val sportIndicatorsWidgetEnabled = "SportIndicatorsWidgetEnabled"
        const val dataIndicatorsWidgetEnabled = "DataIndicatorsWidgetEnabled"
        //以下为大尺寸Widget开启
        const val sportIndicatorsLargeWidgetEnabled = "SportIndicatorsLargeWidgetEnabled"
        const val dataIndicatorsLargeWidgetEnabled = "DataIndicatorsLargeWidgetEnabled"



        /**
         * Size labels in a form suited to the widgetSize argument of getHomeIntent.
         */
        const val widgetSizeSmall = "small"
        const val widgetSizeMedium = "medium"


    }


    /**
     * Glance lays out each of these six sizes and lets the launcher show the largest one that fits
     * the space. The size in oneHeightTwo is not in this set.
     */
    override val sizeMode: SizeMode = SizeMode.Responsive(
        setOf(
            thinMode,
            smallMode,
            mediumModeSmall,
            mediumMode,
            largeModeSmall,
            largeMode
        )
    )

    @SuppressLint("ResourceType")
    @Composable
    private fun HomeContent(
        data: T
    ) {
        // The size comes from the sizeMode set above, so the branches below match it by value.
        val size = LocalSize.current
        when (size) {
            thinMode, smallMode -> {
                // The thin size (130x130) gets 6dp padding and a 12dp radius, and the small size
                // (203x130) gets 12dp and 22dp. The same padding value is passed on to
                // SmallWidget.
                val padding = (if (size == thinMode) 6 else 12).dp
                val radius = (if (size == thinMode) 12 else 22).dp
                val outerModifier = GlanceModifier.wrapContentSize().padding(padding)
                // The outer modifier carries only size and padding. The full modifier adds the
                // background, corner radius and appWidgetBackground, and SafeContainer uses it
                // only on Android 12 and later.
                val modifier = GlanceModifier.wrapContentSize().padding(padding)
                    .background(GlanceColorScheme.primaryContainer).cornerRadius(radius)
                    .appWidgetBackground()
                SafeContainer(
                    lowLevelModifier = outerModifier,
                    modifier = modifier,
                    content = { safeModifier ->
                        SmallWidget(
                            modifier = safeModifier,
                            padding = padding,
                            isThin = size == thinMode,
                            data = data
                        )
                    }
                )
            }

            mediumModeSmall, largeModeSmall, mediumMode, largeMode -> {
                // isLarge picks the 349dp-wide sizes, and isWide picks the two 170dp-tall
                // variants. For example, 349x170 gives isLarge = true and isWide = true.
                val isLarge = size == largeMode || size == largeModeSmall
                val isWide = size == mediumModeSmall || size == largeModeSmall
                // Within this branch the result is 9dp horizontal and 7dp vertical padding for the
                // two 170dp-tall sizes, and 12dp on both axes for the 200dp-tall ones. The same
                // values are passed to MediumWidget.
                val (hPadding, vPadding) =
                    if (size == thinMode) {
                        if (isWide) 6.dp to 6.dp
                        else 9.dp to 9.dp
                    } else {
                        if (isWide) 9.dp to 7.dp
                        else 12.dp to 12.dp
                    }
                // Medium and large layouts fill the width, whereas the small ones wrap their
                // content.
                val modifier = GlanceModifier.fillMaxWidth()
                    .padding(horizontal = hPadding, vertical = vPadding)

                // Adds the 22dp corners, the widget-background role and the container colour on
                // top of the shared padding, for use on Android 12 and later.
                val highLevelModifier = modifier.cornerRadius(22.dp)
                    .appWidgetBackground()
                    .background(GlanceColorScheme.primaryContainer)
                SafeContainer(
                    lowLevelModifier = modifier,
                    modifier = highLevelModifier,
                    content = { safeModifier ->
                        MediumWidget(
                            modifier = safeModifier,
                            data = data,
                            isLarge = isLarge,
                            isWide = isWide,
                            horizontalPadding = hPadding,
                            verticalPadding = vPadding
                        )
                    }
                )

            }

            else -> {
                // Reached only when the size matches none of the six breakpoints.
                OtherSizeWidget(size = size, data = data)
            }
        }
    }

    /**
     * Open so that subclasses can replace it. The default shows the unmatched DpSize as text with
     * the same API-dependent container.
     */
    @Composable
    open fun OtherSizeWidget(
        size: DpSize,
        data: T
    ) {
        val modifier = GlanceModifier.wrapContentSize().padding(6.dp)
        val highLevelModifier = modifier.cornerRadius(12.dp).appWidgetBackground()
            .background(GlanceColorScheme.primaryContainer)
        SafeContainer(
            lowLevelModifier = modifier,
            modifier = highLevelModifier,
            content = { safeModifier ->
                Box(modifier = safeModifier, content = {
                    Text(
                        text = "Unsupported size: $size",
                        style = HomeStyle.normalContent
                    )
                })
            }
        )

    }

    /**
     * Has no members and serves only as the bound for T.
     */
    interface DataEntryInterface {}

    /**
     * HomeContent always passes a non-null T, parsed by parseData.
     */
    @Composable
    abstract fun MediumWidget(
        modifier: GlanceModifier,
        horizontalPadding: Dp,
        verticalPadding: Dp,
        data: T,
        isLarge: Boolean,
        isWide: Boolean
    )

    /**
     * padding is the outer padding chosen in HomeContent (6dp when isThin, otherwise 12dp), so
     * layouts can size inner elements to match it.
     */
    @Composable
    abstract fun SmallWidget(
        modifier: GlanceModifier,
        padding: Dp,
        isThin: Boolean,
        data: T
    )

    /**
     * Called inside the provideContent lambda, so it runs on every composition and must turn
     * whatever the preferences hold into a T.
     */
    abstract fun parseData(homeData: SharedPreferences): T

    /**
     * Uses [modifier] directly on Android 12+; older versions wrap the content in a
     * RemoteViews container and use [lowLevelModifier] instead.
     */
    @Composable
    fun SafeContainer(
        lowLevelModifier: GlanceModifier,
        modifier: GlanceModifier,
        content: @Composable (GlanceModifier) -> Unit
    ) {
        val context = LocalContext.current
        val packageName = context.packageName
        // VERSION_CODES.S is API 31 (Android 12).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            content(modifier)
        } else {
            // The RemoteViews uses the app's package and a layout resource, and Glance places the
            // composed content into the view with id low_level_widget_container. That id must
            // exist in low_level_widget_layout.
            AndroidRemoteViews(
                remoteViews = RemoteViews(
                    packageName,
                    R.layout.low_level_widget_layout
                ),
                containerViewId = R.id.low_level_widget_container
            ) {
                content(lowLevelModifier)
            }
        }
    }

    /**
     * Shared text styles. Their colours come from GlanceColorScheme, so text follows the day or
     * night setting.
     */
    object HomeStyle {
        val normalContent = TextStyle(
            color = GlanceColorScheme.primary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Medium,
        )

        val bigSmallContent = TextStyle(
            color = GlanceColorScheme.primary,
            fontSize = 24.sp,
            fontWeight = FontWeight.Medium,
        )

        val bigContent = TextStyle(
            color = GlanceColorScheme.primary,
            fontSize = 26.sp,
            fontWeight = FontWeight.Medium,
        )

        val smallTitle = TextStyle(
            color = GlanceColorScheme.secondary,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
        )

        val smallTitle2 = TextStyle(
            color = GlanceColorScheme.primary,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
        )

        // 中尺寸标题
        val mediumSubtitle = TextStyle(
            color = GlanceColorScheme.secondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )

        // 大尺寸标题
        val bigTitle = TextStyle(
            color = GlanceColorScheme.secondary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )

        val bigTitle2 = TextStyle(
            color = GlanceColorScheme.primary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )

        val bigSubtitle = TextStyle(
            color = GlanceColorScheme.secondary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )

        val smallValueContent = TextStyle(
            color = GlanceColorScheme.primary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )

        /**
         * targetContent and middleTargetContent use the grey targetText colour, which is the same
         * in both modes, at 8sp and 14sp.
         */
        val targetContent = TextStyle(
            color = GlanceColorScheme.targetText,
            fontSize = 8.sp,
            fontWeight = FontWeight.Medium,

            )
        val middleTargetContent = TextStyle(
            color = GlanceColorScheme.targetText,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,

            )

        val unitContent = TextStyle(
            color = GlanceColorScheme.primary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
        )

        val bigValueContent = TextStyle(
            color = GlanceColorScheme.primary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )

        val smallValueUnitForIndaicators = TextStyle(
            color = GlanceColorScheme.primary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )

        val bigUnitContent = TextStyle(
            color = GlanceColorScheme.secondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )

        val middleDataName = TextStyle(
            color = GlanceColorScheme.primary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Each ColorProvider gives one colour in light mode and another in dark mode. The leading hex
     * byte is alpha: 0x99 is about 60%, 0x33 about 20% and 0x0D about 5% opacity.
     */
    object GlanceColorScheme {
        val primary = ColorProvider(
            day = Color(0xFF121212),
            night = Color(0xFFFBFBFB)
        )
        val primaryContainer = ColorProvider(
            day = Color(0xFFFFFFFF),
            night = Color(0xFF131313)
        )
        val secondary = ColorProvider(
            day = Color(0x99121212),
            night = Color(0xFFB8B8B8)
        )

        val secondaryContainer = ColorProvider(
            day = Color(0x0D000000),
            night = Color(0xFF333333)
        )

        val targetText = ColorProvider(
            day = Color(0XFF8D8E93),
            night = Color(0XFF8D8E93),
        )

        /**
         * The step and calorie backgrounds are their foreground colours at about 20% opacity.
         */
        val stepBg = ColorProvider(
            day = Color(0x33FFBD16),
            night = Color(0x33FFEC8F)
        )

        val stepColor = ColorProvider(
            day = Color(0XFFFFBD16),
            night = Color(0XFFFFEC8F)
        )

        val caloriesBg = ColorProvider(
            day = Color(0X33FF8642),
            night = Color(0X33FF985F)
        )

        val caloriesColor = ColorProvider(
            day = Color(0XFFFF8642),
            night = Color(0XFFFF985F)
        )

    }

    @SuppressLint("RestrictedApi")
    @Composable
    fun getHomeIntent(item: String, widgetSize: String): Intent {
        val context = LocalContext.current
        return Intent(context, MainActivity::class.java).apply {
            data = Uri.parse("ringWidget://$item?size=$widgetSize&homeWidget=true")
            // This action string is the launch action defined by the home_widget plugin, so the
            // plugin can recognise that the activity was opened from a widget.
            action = "es.antonborri.home_widget.action.LAUNCH"
        }
    }

    /**
     * The preferences are fetched once per provideGlance call, but parseData reads them again on
     * each composition. provideContent keeps the Glance session running rather than returning
     * right away.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val data = HomeWidgetPlugin.getData(context)
        provideContent {
            GlanceTheme {
                HomeContent(parseData(data))
            }
        }
    }

}
