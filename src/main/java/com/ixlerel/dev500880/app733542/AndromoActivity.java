/*
 * Abstract screen base. onCreate calls the subclass's setContentView() hook and then sets up the
 * framework action bar: it shows the Up arrow when a parent is reachable, or hides the bar when
 * the toolbar is disabled. Each onStart schedules onDelayedAdLoad one second later on a handler,
 * and onStop cancels it, so a screen stopped within that second loads no ad. Pressing Up starts
 * the first parent class by name with CLEAR_TOP and finishes this screen.
 */
package com.ixlerel.dev500880.app733542;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of both screens: sets the content through the setContentView() hook, runs the
 * framework action bar with Up to the parent screen, and loads the ad once the screen has started.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /** How long after onStart the delayed ad load runs. */
    static final long AD_LOAD_DELAY_MILLIS = 1000L;

    /**
     * Bound to the looper of the thread that constructs the activity, so the delayed load runs on
     * that thread.
     */
    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before the bar is set up. getActionBar() returns null when
        // the theme has no action bar, and that case skips the bar setup entirely.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The bar's colours are known once the theme is applied: the primary colour, with the icon
        // colour left to the screen (-1).
        onToolbarSwatchReady(ThemeUtils.getThemeColor(this, android.R.attr.colorPrimary), -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reposted on every start; onStop removes it, so each started period has at most one
        // pending load.
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onStop() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onStop();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Called once the action bar's background and icon colours are known. */
    protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
    }

    /** Runs after the screen has started, so that an ad does not hold up the first draw. */
    public void onDelayedAdLoad() {
    }

    /**
     * Ignores the inflater and the shared-items flag and defers to the framework's menu creation.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSharedItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles Home only when isParentReachable() is true; in every other case the framework
        // handles the item.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent();
            // Only the first parent class name is used, and setClassName resolves it within this
            // app's package.
            up.setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP reuses a parent already on the back stack and closes the screens above it,
            // instead of stacking a new copy.
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent to go Up to: one of its parent class names is a class of
     * this app other than the screen itself.
     */
    public static class NavigationHelper {
        /**
         * The style argument is not used. Returns false for a screen that is not an
         * AndromoActivity, for a null or empty parent array, and for a first parent naming the
         * screen's own class.
         */
        public boolean isParentReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents == null || parents.length == 0 || activity.getClass().getName().equals(parents[0])) {
                return false;
            }
            try {
                // The first parent must name a loadable Activity subclass; an unknown class name
                // yields false instead of an exception.
                return Activity.class.isAssignableFrom(Class.forName(parents[0]));
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }
}
