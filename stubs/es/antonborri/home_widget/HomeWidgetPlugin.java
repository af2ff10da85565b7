// Stand-in for the home_widget Flutter plug-in, which no registry here serves: only getData, the
// widget store that the app's Flutter side writes and the widgets read.
package es.antonborri.home_widget;

import android.content.Context;
import android.content.SharedPreferences;

public final class HomeWidgetPlugin {
    private HomeWidgetPlugin() {}

    /** The app's widget SharedPreferences. */
    public static SharedPreferences getData(Context context) {
        return context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
    }
}
