/*
 * Base activity for the app's screens, driven by overridable hooks. onCreate calls the subclass's
 * setContentView and then sets up the support action bar: it is hidden when isToolbarEnabled
 * returns false, and the Up arrow shows for detail screens or when a parent is reachable.
 * onOptionsItemSelected handles Up in one of two ways. It either brings back the first class from
 * getParentClassNamesArray and then finishes, or it only finishes. With every hook at its default,
 * a screen has a visible toolbar, no Up arrow and no parents.
 */
package net.fentedor.mlheroringtones;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * The base of the app's screens: sets their content and action bar, and takes Up to their parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Tells which theme the app runs with.
     */
    public static class ActivityHelper {
        /**
         * Whether the app's theme is named after the given theme ("material" in
         * "AppTheme.Material").
         */
        public boolean hasTheme(Context context, String name) {
            // A theme of 0 means the application declares none, and false is returned before any
            // resource name is looked up. Both sides are lower-cased with Locale.US, so the match
            // does not depend on the device language.
            int theme = context.getApplicationInfo().theme;
            return theme != 0 && context.getResources().getResourceEntryName(theme).toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the action bar is read, so the subclass's layout is already set when the bar
        // is configured.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the window has no action bar, and then every bar
        // setting below is skipped.
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Told the toolbar's background and text colours once known; -1 for none.
     */
    protected void onToolbarSwatchReady(int colorNormal, int colorHot) {
    }

    /**
     * Whether the screen colours the window itself.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The class names of the screen's parents; Up goes to the first.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * A detail screen goes Up by going back to whichever screen opened it.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /**
     * The screens' menu hook, after they inflate their own menu; the flag asks for the base's
     * own items, and this base has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String[] parents = getParentClassNamesArray();
            // Only a non-detail screen with a reachable parent and at least one parent name starts
            // that parent. CLEAR_TOP with SINGLE_TOP brings back an existing instance instead of
            // stacking a new one. A detail screen, or a screen with an empty parent array, only
            // finishes and returns to whatever opened it.
            if (!isDetailActivity() && isParentReachable() && parents.length > 0) {
                startActivity(new Intent().setClassName(this, parents[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            // Reached in both branches, so Up always closes this screen and always reports the
            // item as handled.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
