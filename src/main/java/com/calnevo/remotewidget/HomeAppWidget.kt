/*
 * Builds a home-screen widget that shows four tiles: sleep, activity and stress scores and the
 * ring's battery level. parseData reads these values from SharedPreferences into a ScoreEntry.
 * SmallWidget or MediumWidget then lays that entry out as a 2x2 grid, and each tile is built by
 * SmallItemView, SmallElectricItemView or MediumItemView. WidgetItemType gives each tile its
 * title, formatted score, score-bucket image, icon and host string. Every tile is clickable and
 * starts the activity from getHomeIntent, tagged "small" or "medium" by the layout that drew it.
 */
package com.calnevo.remotewidget

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.background
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.wrapContentSize
import androidx.glance.text.Text
import com.calnevo.ringconn.R

/**
 * The type argument ties the base widget to ScoreEntry, so parseData's result is the data handed
 * to SmallWidget and MediumWidget.
 */
class HomeAppWidget : BaseAppWidget<HomeAppWidget.ScoreEntry>() {

    /**
     * Every int read defaults to 0, so a missing key looks the same as a stored score of zero.
     */
    override fun parseData(homeData: SharedPreferences): ScoreEntry {
        val sleepScore = homeData.getInt("sleepScore", 0)
        val activityScore = homeData.getInt("activityScore", 0)
        val stressScore = homeData.getInt("stressScore", 0)
        val electricQuantity = homeData.getInt("electric", 0)

        // When all four numbers are 0, the entry counts as "no data". The stored isCharge and
        // isConnected flags are then ignored and forced to false. Example: all scores 0 with
        // isConnected=true stored gives isConnected=false, so the battery tile shows "--".
        val isEmpty = sleepScore == 0 && activityScore == 0 && stressScore == 0 && electricQuantity == 0

        val isCharge = if (isEmpty) {
            false
        } else {
            homeData.getBoolean("isCharge", false)
        }
        // Only the battery tiles read isConnected. Forcing it false on empty data makes the medium
        // battery tile show the bluetooth-off image instead of an empty battery.
        val isConnected = if (isEmpty) {
            false
        } else {
            homeData.getBoolean("isConnected", false)
        }

        // The arguments are positional and must follow ScoreEntry's field order: sleep, activity,
        // stress, electric, then isCharge, then isConnected. Swapping two ints would compile but
        // show the wrong scores.
        return ScoreEntry(
            sleepScore,
            activityScore,
            stressScore,
            electricQuantity,
            isCharge,
            isConnected
        )
    }

    /**
     * Lays the tiles out as two columns: Sleep above Stress, and Activity above Battery. One
     * padding value sets both the gap between the rows and the gap between the columns.
     */
    @Composable
    override fun SmallWidget(modifier: GlanceModifier, padding: Dp, isThin: Boolean, data: ScoreEntry) {
        Row(
            modifier
        ){
            Column {
                SmallItemView(WidgetItemType.Sleep, data.sleepScore)
                Spacer(GlanceModifier.size(padding))
                SmallItemView(WidgetItemType.Stress, data.stressScore)
            }
            Spacer(GlanceModifier.size(padding))

            Column {
                SmallItemView(WidgetItemType.Activity, data.activityScore)
                Spacer(GlanceModifier.size(padding))
                // The small battery tile gets isConnected but not isCharge, so it always shows the
                // fixed battery icon and never a charge-level image.
                SmallElectricItemView(
                    WidgetItemType.Battery,
                    data.electricQuantity,
                    data.isConnected
                )
            }
        }
    }

    /**
     * Medium layout has the same 2x2 arrangement as the small one. isLarge is passed to every tile
     * as bigSub and isWide as bigContent, so all four tiles always share one text size.
     */
    @Composable
    override fun MediumWidget(
        modifier: GlanceModifier,
        horizontalPadding: Dp,
        verticalPadding: Dp,
        data: ScoreEntry,
        isLarge: Boolean,
        isWide: Boolean,
    ) {
        // The spacers use size(horizontalPadding, verticalPadding). Between the columns, the width
        // sets the horizontal gap; inside a column, the height sets the vertical gap.
        Row(modifier) {
            // Both columns share this weighted full-width modifier, so they split the row's width
            // evenly.
            val sModifier = GlanceModifier.fillMaxWidth().defaultWeight()
            Column(modifier = sModifier) {
                // Each tile also gets defaultWeight, so the two tiles in a column split its height
                // evenly, whatever their content.
                MediumItemView(modifier = GlanceModifier.fillMaxWidth().defaultWeight(), WidgetItemType.Sleep, data.sleepScore,bigSub = isLarge, bigContent = isWide)
                Spacer(GlanceModifier.size(horizontalPadding, verticalPadding))
                MediumItemView(modifier = GlanceModifier.fillMaxWidth().defaultWeight(), WidgetItemType.Stress, data.stressScore,bigSub = isLarge, bigContent = isWide)
            }
            Spacer(GlanceModifier.size(horizontalPadding, verticalPadding))
            Column(sModifier) {
                MediumItemView(modifier = GlanceModifier.fillMaxWidth().defaultWeight(), WidgetItemType.Activity, data.activityScore,bigSub = isLarge,bigContent = isWide)
                Spacer(GlanceModifier.size(horizontalPadding, verticalPadding))
                // Only the battery tile passes isCharge and isConnected. The score tiles leave
                // both null, so their "--" and bluetooth-off branches in MediumItemView never
                // fire.
                MediumItemView(
                    modifier = GlanceModifier.fillMaxWidth().defaultWeight(),
                    WidgetItemType.Battery,
                    data.electricQuantity,
                    bigSub = isLarge,
                    isCharge = data.isCharge,
                    isConnected = data.isConnected,
                    bigContent = isWide
                )
            }
        }
    }

    /**
     * Draws a 60dp square tile. The outer Box stacks its children: the inner full-size Box centers
     * the score image with the score text over it, and the title sits at the bottom center with
     * 5dp of bottom padding.
     */
    @SuppressLint("ResourceAsColor")
    @Composable
    fun SmallItemView(widgetItemType: WidgetItemType, score: Int) {
        val intent = getHomeIntent(widgetItemType, "small")
        Box(
            modifier = GlanceModifier
                .size(60.dp)
                .clickable(actionStartActivity(intent)),
            contentAlignment = Alignment.BottomCenter
        ) {
            Box(
                modifier = GlanceModifier.fillMaxSize(), contentAlignment = Alignment.Center
            ) {

                // processImgName is called with the default isCharge=false. For these score tiles
                // it picks one of 21 bucket images by score.
                Image(
                    provider = ImageProvider(widgetItemType.processImgName(score)),
                    contentDescription = null
                )
                Text(text = widgetItemType.score(score), style = HomeStyle.normalContent)
            }

            Text(
                text = widgetItemType.title(LocalContext.current),
                modifier = GlanceModifier.padding(bottom = 5.dp),
                style = HomeStyle.smallTitle
            )
        }
    }

    /**
     * Draws the small battery tile. Unlike SmallItemView, it uses the fixed item icon rather than
     * a level image, and it stacks the icon above the text in a top-aligned Column instead of
     * overlaying them.
     */
    @SuppressLint("ResourceAsColor")
    @Composable
    fun SmallElectricItemView(widgetItemType: WidgetItemType, score: Int, isConnected: Boolean) {
        val intent = getHomeIntent(widgetItemType, "small")
        Box(
            modifier = GlanceModifier
                .size(60.dp)
                .clickable(actionStartActivity(intent)),
            contentAlignment = Alignment.BottomCenter
        ) {
            Box(
                modifier = GlanceModifier.fillMaxSize(), contentAlignment = Alignment.TopCenter
            ) {
                Column(
                    modifier = GlanceModifier.wrapContentSize(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                        provider = ImageProvider(widgetItemType.itemIconName()),
                        contentDescription = widgetItemType.contentDescription(LocalContext.current, score)
                    )
                    // When disconnected, the text becomes "--" in place of the percentage. The
                    // title below is still drawn.
                    Text(
                        text = if (isConnected) widgetItemType.score(score) else "--",
                        style = HomeStyle.normalContent
                    )
                }
            }

            Text(
                text = widgetItemType.title(LocalContext.current),
                modifier = GlanceModifier.padding(bottom = 5.dp),
                style = HomeStyle.smallTitle
            )
        }
    }

    /**
     * Draws one medium tile as a Row. Title and score sit on the left, and a weighted spacer
     * pushes the image column to the right edge. The nullable isCharge and isConnected let callers
     * leave them unset; the battery tile is the only one that passes them.
     */
    @Composable
    fun MediumItemView(
        modifier: GlanceModifier = GlanceModifier,
        widgetItemType: WidgetItemType,
        score: Int,
        bigSub: Boolean = false,
        isCharge: Boolean? = null,
        isConnected: Boolean? = null,
        bigContent: Boolean = false,
    ) {
        val intent = getHomeIntent(widgetItemType, "medium")
        // Modifier order matters here. Background and cornerRadius come before padding, so the
        // rounded fill covers the 12dp inner padding. Click handling is added last, on the whole
        // tile.
        Row(
            modifier = modifier
                .background(GlanceColorScheme.secondaryContainer)
                .cornerRadius(13.dp)
                .padding(12.dp)
                .clickable(actionStartActivity(intent)),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                verticalAlignment = Alignment.CenterVertically,
                horizontalAlignment = Alignment.Horizontal.Start,
            ) {
                // bigSub only chooses between the two subtitle styles; the title text itself is
                // the same either way.
                Text(
                    text = widgetItemType.title(LocalContext.current),
                    modifier = GlanceModifier.padding(bottom = 5.dp),
                    style = if (bigSub) HomeStyle.bigSubtitle else HomeStyle.mediumSubtitle
                )
                // The explicit comparison with false means null, as on the score tiles, still
                // shows the score. Only a battery tile with isConnected=false shows "--".
                Text(
                    text = if (isConnected == false) "--" else widgetItemType.score(score),
                    style = if (bigContent) {
                        HomeStyle.bigSmallContent
                    } else if (widgetItemType == WidgetItemType.Battery && score == 100) {
                        HomeStyle.bigContent.copy(fontSize = 22.sp)
                    } else HomeStyle.bigContent
                )
            }
            Spacer(GlanceModifier.defaultWeight())
            Column(
                verticalAlignment = Alignment.CenterVertically,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Score tiles get a 4dp top spacer above their image, while the battery tile gets
                // none.
                Spacer(GlanceModifier.size(if (widgetItemType == WidgetItemType.Battery) 0.dp else 4.dp))
                Box(
                    modifier = GlanceModifier.size(60.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // A disconnected tile shows the bluetooth-off drawable. Otherwise it shows the
                    // bucket image, with isCharge null treated as not charging. The battery image
                    // is sized 46dp inside the 60dp box and the others fill it; ContentScale.Fit
                    // keeps the aspect ratio.
                    Image(
                        provider = ImageProvider(
                            if (isConnected == false) R.drawable.icon_bluetooth_off else
                                widgetItemType.processImgName(
                                    scoreNum = score,
                                    isCharge = isCharge ?: false
                                )
                        ),
                        contentDescription = widgetItemType.contentDescription(LocalContext.current, score),
                        modifier = GlanceModifier.size(
                            if (widgetItemType == WidgetItemType.Battery) 46.dp else 60.dp
                        ),
                        contentScale = ContentScale.Fit
                    )
                    // For score tiles, the Box overlays the fixed item icon centered on the score
                    // image. The battery tile draws only its level image.
                    if (widgetItemType != WidgetItemType.Battery) {
                        Image(
                            provider = ImageProvider(widgetItemType.itemIconName()),
                            contentDescription = widgetItemType.contentDescription(LocalContext.current, score)
                        )
                    }
                }
            }
        }
    }

    /**
     * Declares the four tile kinds. Every when over this enum lists all four, so adding a constant
     * means updating each method below.
     */
    enum class WidgetItemType {
        Sleep,
        Activity,
        Stress,
        Battery;

        /**
         * A null context gives an empty title rather than failing, and contentDescription inherits
         * that behavior.
         */
        fun title(context: Context?): String {
            if (context == null) return ""
            return when (this) {
                Sleep -> context.getString(R.string.keySleep)
                Activity -> context.getString(R.string.keyActivity)
                Stress -> context.getString(R.string.keyStress)
                Battery -> context.getString(R.string.keyElectric)
            }
        }

        /**
         * Battery appends a percent sign, so 85 becomes "85%". The three scores go through
         * convertString unchanged by any suffix.
         */
        fun score(scoreNum: Int): String {
            return when (this) {
                Sleep, Activity, Stress -> scoreNum.convertString()

                Battery -> "$scoreNum%"
            }
        }

        /**
         * Maps a value to an image resource. For the three scores, 0 gets its own _00 image and
         * 1..100 is split into 20 buckets of five, e.g. 47 falls in 46..50 and gives sleep_10. Any
         * value below 0 or above 100 falls to _00. Stress images come from mipmap and the others
         * from drawable.
         */
        fun processImgName(scoreNum: Int, isCharge: Boolean = false): Int {
            return when (this) {
                Sleep -> {
                    when (scoreNum) {
                        in 0..0 -> {
                            R.drawable.sleep_00
                        }

                        in 1..5 -> {
                            R.drawable.sleep_01
                        }

                        in 6..10 -> {
                            R.drawable.sleep_02
                        }

                        in 11..15 -> {
                            R.drawable.sleep_03
                        }

                        in 16..20 -> {
                            R.drawable.sleep_04
                        }

                        in 21..25 -> {
                            R.drawable.sleep_05
                        }

                        in 26..30 -> {
                            R.drawable.sleep_06
                        }

                        in 31..35 -> {
                            R.drawable.sleep_07
                        }

                        in 36..40 -> {
                            R.drawable.sleep_08
                        }

                        in 41..45 -> {
                            R.drawable.sleep_09
                        }

                        in 46..50 -> {
                            R.drawable.sleep_10
                        }

                        in 51..55 -> {
                            R.drawable.sleep_11
                        }

                        in 56..60 -> {
                            R.drawable.sleep_12
                        }

                        in 61..65 -> {
                            R.drawable.sleep_13
                        }

                        in 66..70 -> {
                            R.drawable.sleep_14
                        }

                        in 71..75 -> {
                            R.drawable.sleep_15
                        }

                        in 76..80 -> {
                            R.drawable.sleep_16
                        }

                        in 81..85 -> {
                            R.drawable.sleep_17
                        }

                        in 86..90 -> {
                            R.drawable.sleep_18
                        }

                        in 91..95 -> {
                            R.drawable.sleep_19
                        }

                        in 96..100 -> {
                            R.drawable.sleep_20
                        }

                        else -> {
                            R.drawable.sleep_00
                        }
                    }
                }

                Activity -> {
                    when (scoreNum) {
                        in 0..0 -> {
                            R.drawable.activity_00
                        }

                        in 1..5 -> {
                            R.drawable.activity_01
                        }

                        in 6..10 -> {
                            R.drawable.activity_02
                        }

                        in 11..15 -> {
                            R.drawable.activity_03
                        }

                        in 16..20 -> {
                            R.drawable.activity_04
                        }

                        in 21..25 -> {
                            R.drawable.activity_05
                        }

                        in 26..30 -> {
                            R.drawable.activity_06
                        }

                        in 31..35 -> {
                            R.drawable.activity_07
                        }

                        in 36..40 -> {
                            R.drawable.activity_08
                        }

                        in 41..45 -> {
                            R.drawable.activity_09
                        }

                        in 46..50 -> {
                            R.drawable.activity_10
                        }

                        in 51..55 -> {
                            R.drawable.activity_11
                        }

                        in 56..60 -> {
                            R.drawable.activity_12
                        }

                        in 61..65 -> {
                            R.drawable.activity_13
                        }

                        in 66..70 -> {
                            R.drawable.activity_14
                        }

                        in 71..75 -> {
                            R.drawable.activity_15
                        }

                        in 76..80 -> {
                            R.drawable.activity_16
                        }

                        in 81..85 -> {
                            R.drawable.activity_17
                        }

                        in 86..90 -> {
                            R.drawable.activity_18
                        }

                        in 91..95 -> {
                            R.drawable.activity_19
                        }

                        in 96..100 -> {
                            R.drawable.activity_20
                        }

                        else -> {
                            R.drawable.activity_00
                        }
                    }
                }

                Stress -> {
                    when (scoreNum) {
                        in 0..0 -> {
                            R.mipmap.stress_00
                        }

                        in 1..5 -> {
                            R.mipmap.stress_01
                        }

                        in 6..10 -> {
                            R.mipmap.stress_02
                        }

                        in 11..15 -> {
                            R.mipmap.stress_03
                        }

                        in 16..20 -> {
                            R.mipmap.stress_04
                        }

                        in 21..25 -> {
                            R.mipmap.stress_05
                        }

                        in 26..30 -> {
                            R.mipmap.stress_06
                        }

                        in 31..35 -> {
                            R.mipmap.stress_07
                        }

                        in 36..40 -> {
                            R.mipmap.stress_08
                        }

                        in 41..45 -> {
                            R.mipmap.stress_09
                        }

                        in 46..50 -> {
                            R.mipmap.stress_10
                        }

                        in 51..55 -> {
                            R.mipmap.stress_11
                        }

                        in 56..60 -> {
                            R.mipmap.stress_12
                        }

                        in 61..65 -> {
                            R.mipmap.stress_13
                        }

                        in 66..70 -> {
                            R.mipmap.stress_14
                        }

                        in 71..75 -> {
                            R.mipmap.stress_15
                        }

                        in 76..80 -> {
                            R.mipmap.stress_16
                        }

                        in 81..85 -> {
                            R.mipmap.stress_17
                        }

                        in 86..90 -> {
                            R.mipmap.stress_18
                        }

                        in 91..95 -> {
                            R.mipmap.stress_19
                        }

                        in 96..100 -> {
                            R.mipmap.stress_20
                        }

                        else -> {
                            R.mipmap.stress_00
                        }
                    }
                }

                // isCharge picks the charge_ or battery_ set. Within a set, 0 is its own image,
                // 1..90 uses buckets of ten, 91..99 shares one image and 100 has its own. Example:
                // 55 while not charging falls in 51..60 and gives battery_06.
                Battery -> {
                    if (isCharge) {
                        when (scoreNum) {
                            in 0..0 -> {
                                R.drawable.charge_00
                            }

                            in 1..10 -> {
                                R.drawable.charge_01
                            }

                            in 11..20 -> {
                                R.drawable.charge_02
                            }

                            in 21..30 -> {
                                R.drawable.charge_03
                            }

                            in 31..40 -> {
                                R.drawable.charge_04
                            }

                            in 41..50 -> {
                                R.drawable.charge_05
                            }

                            in 51..60 -> {
                                R.drawable.charge_06
                            }

                            in 61..70 -> {
                                R.drawable.charge_07
                            }

                            in 71..80 -> {
                                R.drawable.charge_08
                            }

                            in 81..90 -> {
                                R.drawable.charge_09
                            }

                            in 91..99 -> {
                                R.drawable.charge_10
                            }

                            in 100..100 -> {
                                // A full charge gets a separate image from 91..99, so the last
                                // percent is visible in the icon.
                                R.drawable.charge_11
                            }

                            else -> {
                                R.drawable.charge_00
                            }
                        }
                    } else {
                        when (scoreNum) {
                            in 0..0 -> {
                                R.drawable.battery_00
                            }

                            in 1..10 -> {
                                R.drawable.battery_01
                            }

                            in 11..20 -> {
                                R.drawable.battery_02
                            }

                            in 21..30 -> {
                                R.drawable.battery_03
                            }

                            in 31..40 -> {
                                R.drawable.battery_04
                            }

                            in 41..50 -> {
                                R.drawable.battery_05
                            }

                            in 51..60 -> {
                                R.drawable.battery_06
                            }

                            in 61..70 -> {
                                R.drawable.battery_07
                            }

                            in 71..80 -> {
                                R.drawable.battery_08
                            }

                            in 81..90 -> {
                                R.drawable.battery_09
                            }

                            in 91..99 -> {
                                R.drawable.battery_10
                            }

                            in 100..100 -> {
                                // Not charging, a full battery uses battery_full rather than a
                                // numbered image. Values outside 0..100 fall to the else branch
                                // and show the empty image.
                                R.drawable.battery_full
                            }

                            else -> {
                                R.drawable.battery_00
                            }
                        }
                    }
                }
            }
        }

        /**
         * Returns one fixed icon per kind, whatever the score. Small battery tiles and the overlay
         * on medium score tiles use it.
         */
        fun itemIconName(): Int {
            return when (this) {
                Sleep -> R.drawable.icon_sleep
                Activity -> R.drawable.icon_activity
                Stress -> R.drawable.icon_stress
                Battery -> R.drawable.battery
            }
        }

        /**
         * Joins the title and the formatted score with a space, e.g. a Battery tile at 85 gives
         * its title followed by " 85%". With a null context the title is empty, so the text starts
         * with a space.
         */
        fun contentDescription(context: Context?, scoreNum: Int): String {
            return title(context = context) + " " + score(scoreNum)
        }

        /**
         * This lowercase string is the only thing that tells the click Intents of the four tiles
         * apart. Changing it changes the Intent built by getHomeIntent.
         */
        fun host(): String {
            return when (this) {
                Sleep -> "sleep"
                Activity -> "activity"
                Stress -> "stress"
                Battery -> "battery"
            }
        }
    }

    /**
     * An immutable snapshot of one parseData read. It implements DataEntryInterface so it can
     * serve as the base widget's type argument.
     */
    data class ScoreEntry(
        val sleepScore: Int,
        val activityScore: Int,
        val stressScore: Int,
        val electricQuantity: Int,
        val isCharge: Boolean,
        val isConnected: Boolean,
    ): DataEntryInterface

    @Composable
    fun getHomeIntent(item: WidgetItemType, widgetSize: String): Intent {
        return getHomeIntent(item.host(), widgetSize = widgetSize)
    }
}
