package net.fentedor.mlheroringtones;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens call: no ad is shown. The ad space stays empty and
 * hidden, and refreshing does nothing.
 */
public final class AdManager {
    public static void showBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
