/*
 * Renders an app widget with Jetpack Glance that shows steps and calories against their targets,
 * each as a value pair and a rounded progress bar. parseData turns four integers from
 * SharedPreferences into a SportIndicatorEntry, and the small or medium layout draws from that
 * entry. The small layout stacks both metrics in one tappable card. The medium layout puts them in
 * two side-by-side cards, each with its own tap intent. Both layouts derive bar widths from a mode
 * width and the given padding, scale the fill by a clamped ratio, and show zero values as dashes
 * through getShowString.
 */
package com.calnevo.remotewidget

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.Text
import com.calnevo.ringconn.R

/**
 * The type parameter makes parseData's return type the same as the data parameter of both layout
 * overrides.
 */
class SportIndicatorsWidget: BaseAppWidget<SportIndicatorsWidget.SportIndicatorEntry>() {
    /**
     * All four values are plain Ints with no unit conversion. A target of 0 is allowed, and the
     * progress code handles it.
     */
    data class SportIndicatorEntry(val liveSteps: Int, val targetSteps: Int,
        val liveCalorie: Int, val targetCalorie: Int): DataEntryInterface
    /**
     * Each key falls back to 0 when it is absent, so an empty preferences file yields an entry
     * that renders every value as "--" with empty bars.
     */
    override fun parseData(homeData: SharedPreferences): SportIndicatorEntry {
        return SportIndicatorEntry(
            liveSteps = homeData.getInt("liveSteps", 0),
            targetSteps = homeData.getInt("targetSteps", 0),
            liveCalorie = homeData.getInt("liveCalorie", 0),
            targetCalorie = homeData.getInt("targetCalorie", 0)
        )
    }

    @Composable
    override fun SmallWidget(
        modifier: GlanceModifier,
        padding: Dp,
        isThin: Boolean,
        data: SportIndicatorEntry
    ) {
        val requestCode = "stepcaloriesmall"
        val jumpDest = "small"
        // One intent serves the whole small widget because the clickable modifier sits on the
        // outer Column.
        val intent = getHomeIntent(requestCode, jumpDest)
        // The inner padding is two thirds of the outer one; for example 12dp gives 8dp on every side.
        val paddingDp = padding/3 * 2
        // The bar spans the card's inner width, so padding is taken off both sides. With
        // isThin and 8dp padding that is 130 - 16 = 114dp.
        val progressWidth =  if(isThin) thinMode.width -2 * paddingDp else smallMode.width - 2 * paddingDp
        // The corner radius used with this height is half of it, which rounds the bar into a pill
        // with fully round ends.
        val progressHeight = 11.dp
        val context = LocalContext.current
        // The padding is applied around all the content, matching the doubled padding that is
        // subtracted in progressWidth.
        Box(modifier = modifier.padding(paddingDp)) {
            Column(modifier = GlanceModifier.clickable(actionStartActivity(intent))) {
                // Both metric sections use defaultWeight, so they split the height left after the
                // 12dp spacer equally.
                Column(modifier = GlanceModifier.fillMaxWidth().defaultWeight()) {
                    // The steps label carries no unit, while the calories label below adds its
                    // unit in parentheses.
                    Text(text = context.getString(R.string.keySteps), style = HomeStyle.smallTitle2)
                    Row(modifier = GlanceModifier.padding(top = 2.dp)) {
                        Text(text = getShowString(data.liveSteps), style = HomeStyle.smallValueContent)
                        Text(text = " /", style = HomeStyle.targetContent)
                        Text(text = getShowString(data.targetSteps), style = HomeStyle.targetContent)
                    }
                    // CenterStart stacks the children at the left edge, and later children draw
                    // over earlier ones: first the track, then the fill, then the start dot.
                    Box(modifier = GlanceModifier.padding(top = 5.dp, bottom = 2.dp),
                        contentAlignment = Alignment.CenterStart) {
                        Box(
                            modifier = GlanceModifier.width(progressWidth)
                                .height(progressHeight).cornerRadius(progressHeight/2)
                                .background(GlanceColorScheme.stepBg)
                        ) {}
                        // Both values are promoted to Float, so a zero target does not throw; with
                        // steps above zero the ratio is infinite and the clamp draws a full bar, and
                        // with no steps the bar is empty.
                        val progress = if (data.liveSteps == 0) 0f else minOf(1f, data.liveSteps.toFloat() / data.targetSteps)
                        // The fill width is progressWidth scaled by progress. With 114dp, 4000
                        // steps and a 8000 target it is 114 * 0.5 = 57dp.
                        Box(
                            modifier = GlanceModifier.width(progressWidth * progress)
                                .height(progressHeight).cornerRadius(progressHeight/2)
                                .background(GlanceColorScheme.stepColor)
                        ) {}
                        // This is a circle of progressHeight diameter in the fill colour at the
                        // start edge. It keeps a visible dot when progress is 0 or when the fill
                        // is narrower than its own height.
                        Box(modifier = GlanceModifier.size(progressHeight).cornerRadius(progressHeight/2)
                            .background(GlanceColorScheme.stepColor), contentAlignment = Alignment.Center) {}
                    }
                }
                // The 12dp gap is fixed and is not scaled with padding.
                Spacer(modifier = GlanceModifier.height(12.dp))
                Column(modifier = GlanceModifier.fillMaxWidth().defaultWeight()) {
                    Text(text = context.getString(R.string.keyCalories) + "(" +
                            context.getString(R.string.keyCalorieUnit) + ")",
                        style = HomeStyle.smallTitle2)
                    Row(modifier = GlanceModifier.padding(top = 2.dp)) {
                        Text(text = getShowString(data.liveCalorie), style = HomeStyle.smallValueContent)
                        Text(text = " /", style = HomeStyle.targetContent)
                        Text(text = getShowString(data.targetCalorie), style = HomeStyle.targetContent)
                    }
                    Box(modifier = GlanceModifier.padding(top = 5.dp, bottom = 2.dp),
                        contentAlignment = Alignment.CenterStart) {
                        Box(
                            modifier = GlanceModifier.width(progressWidth).height(progressHeight).cornerRadius(progressHeight/2)
                                .background(GlanceColorScheme.caloriesBg)
                        ) {}
                        // The same clamp as for steps applies. For example, 300 kcal of a 600
                        // target gives 0.5, and 900 of 600 is capped at 1.
                        val progress = if (data.liveCalorie == 0) 0f else minOf(1f, data.liveCalorie.toFloat() / data.targetCalorie)
                        Box(
                            modifier = GlanceModifier.width(progressWidth * progress)
                                .height(progressHeight).cornerRadius(progressHeight/2)
                                .background(GlanceColorScheme.caloriesColor)
                        ) {}
                        Box(modifier = GlanceModifier.size(progressHeight).cornerRadius(progressHeight/2)
                            .background(GlanceColorScheme.caloriesColor), contentAlignment = Alignment.Center) {}
                    }
                }
            }
        }
    }
    @Composable
    override fun MediumWidget(
        modifier: GlanceModifier,
        horizontalPadding: Dp,
        verticalPadding: Dp,
        data: SportIndicatorEntry,
        isLarge: Boolean,
        isWide: Boolean
    ) {
        // The two cards build separate intents from different request code strings but share the
        // same jump destination.
        val requestCodeStep = "stepsmedium"
        val requestCodeCalories = "caloriesmedium"
        val jumpDest = "medium"
        val intentSteps = getHomeIntent(requestCodeStep, jumpDest)
        val intentCalories = getHomeIntent(requestCodeCalories, jumpDest)
        // The item count and total width depend on isLarge. Both feed the bar-width formula
        // below, so change them together.
        val itemNum = if(isLarge) 4 else 5
        val totalWidthDp = if(isLarge) largeMode.width else mediumMode.width
        // width left for each card's progress bar
        val progressWidth = (totalWidthDp - itemNum * horizontalPadding) / 2

        // The worked example is isLarge with horizontalPadding = 40dp: (349 - 4 * 40) / 2 = 94.5dp
        // per bar.
        val progressHeight = 12.dp
        val context = LocalContext.current
        // Both cards take defaultWeight, so they get equal widths on either side of the spacer.
        Row(modifier = modifier) {
            Column(modifier = GlanceModifier.defaultWeight()
                .background(GlanceColorScheme.secondaryContainer).cornerRadius(14.dp)
                .padding(12.dp).clickable(actionStartActivity(intentSteps))) {
                Row() {
                    Image(provider = ImageProvider(R.drawable.icon_medium_step), contentDescription = null)
                    Spacer(modifier = GlanceModifier.size(6.dp))
                    Text(text = context.getString(R.string.keySteps), style = HomeStyle.bigTitle2)
                }
                // isWide switches the live value to a smaller text style. The target below keeps
                // the same style in both cases.
                Text(text= getShowString(data.liveSteps),
                    style = if(isWide) HomeStyle.bigSmallContent else  HomeStyle.bigContent)
                // Unlike the small layout, the target sits on its own line below the live value,
                // with no space after the slash.
                Text(text = "/" + getShowString(data.targetSteps),
                    style = HomeStyle.middleTargetContent
                )
                // No alignment is given, so the track and the fill both start at the top-left. The
                // fill draws over the track, and there is no start dot here.
                Box(modifier = GlanceModifier.padding(top = 5.dp, bottom = 2.dp)) {
                    Box(
                        modifier = GlanceModifier.width(progressWidth)
                            .height(progressHeight).cornerRadius(progressHeight/2)
                            .background(GlanceColorScheme.stepBg)
                    ) {}
                    // For example, 6000 steps of an 8000 target gives 0.75. With the 94.5dp bar
                    // from the worked example, the fill is about 70.9dp wide.
                    val progress = if (data.liveSteps == 0) 0f else minOf(1f, data.liveSteps.toFloat() / data.targetSteps)
                    Box(
                        modifier = GlanceModifier.width(progressWidth * progress)
                            .height(progressHeight).cornerRadius(progressHeight/2)
                            .background(GlanceColorScheme.stepColor)
                    ) {}
                }
            }
            // The gap between the two cards is one horizontal padding wide and one vertical
            // padding tall.
            Spacer(modifier = GlanceModifier.size(horizontalPadding, verticalPadding))
            Column(modifier = GlanceModifier.defaultWeight()
                .background(GlanceColorScheme.secondaryContainer).cornerRadius(14.dp)
                .padding(12.dp).clickable(actionStartActivity(intentCalories))) {
                Row() {
                    Image(provider = ImageProvider(R.drawable.icon_medium_calorie), contentDescription = null)
                    Spacer(modifier = GlanceModifier.size(4.dp))
                    Text(text = context.getString(R.string.keyCalories), style = HomeStyle.bigTitle2)
                }
                // Only the calories card puts a unit next to the live value. The steps card shows
                // the bare number.
                Row() {
                    Text(text= getShowString(data.liveCalorie),
                        style = if(isWide) HomeStyle.bigSmallContent else  HomeStyle.bigContent)

                    Spacer(modifier = GlanceModifier.width(2.dp))
                    Text(
                        text = context.getString(R.string.keyCalorieUnit),
                        style = HomeStyle.unitContent
                    )
                }
                Text(text = "/" + getShowString(data.targetCalorie),
                    style = HomeStyle.middleTargetContent
                )
                Box(modifier = GlanceModifier.padding(top = 5.dp, bottom = 2.dp)) {
                    Box(
                        modifier = GlanceModifier.width(progressWidth).height(progressHeight).cornerRadius(progressHeight/2)
                            .background(GlanceColorScheme.caloriesBg)
                    ) {}
                    // The zero rules match the steps bar: no calories gives an empty fill, and
                    // calories above a zero target give a full bar.
                    val progress = if (data.liveCalorie == 0) 0f else minOf(1f, data.liveCalorie.toFloat() / data.targetCalorie)
                    Box(
                        modifier = GlanceModifier.width(progressWidth * progress)
                            .height(progressHeight).cornerRadius(progressHeight/2)
                            .background(GlanceColorScheme.caloriesColor)
                    ) {}
                }
            }
        }
    }
    /**
     * Zero maps to "--" for both live values and targets, so 0 steps of an 8000 target shows "--
     * /8000" in the small layout. Other values, including negative ones, are printed as plain
     * digits with no grouping.
     */
    private fun getShowString(data: Int) = if(data == 0) "--" else data.toString()
}
